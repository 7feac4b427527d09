// Stand-in for the Injector interface of the Lightsaber dependency-injection library
// (io.michaelrocks.lightsaber), which no registry serves. Written for this project from its callers.
package io.michaelrocks.lightsaber;

import javax.inject.Provider;

/**
 * Hands out instances of bound types. Made by {@link Lightsaber#createInjector(Object)}.
 */
public interface Injector {
    /**
     * Returns an instance of the type, from a module binding or from the type's
     * {@code @Inject} constructor.
     *
     * @throws IllegalArgumentException when the type can't be provided
     */
    <T> T getInstance(Class<T> type);

    /**
     * Returns a provider that yields instances of the type on each {@code get()}.
     *
     * @throws IllegalArgumentException when the type can't be provided
     */
    <T> Provider<T> getProvider(Class<T> type);
}
