// Stand-in for io.michaelrocks.lightsaber.internal.AbstractInjectingProvider of the Lightsaber
// dependency-injection library, which no registry serves. Non-generic, as the in-tree
// ApplicationConfigurationModule$MethodProvider$N classes extend it. Written from its callers.
package io.michaelrocks.lightsaber.internal;

import io.michaelrocks.lightsaber.Injector;

import javax.inject.Provider;

/**
 * A provider bound to an injector: {@link #get()} hands that injector to
 * {@link #getWithInjector(Injector)}, which makes the value and may resolve its dependencies
 * through it.
 */
public abstract class AbstractInjectingProvider implements Provider<Object> {
    private final Injector injector;

    protected AbstractInjectingProvider(Injector injector) {
        this.injector = injector;
    }

    @Override
    public Object get() {
        return getWithInjector(injector);
    }

    public abstract Object getWithInjector(Injector injector);
}
