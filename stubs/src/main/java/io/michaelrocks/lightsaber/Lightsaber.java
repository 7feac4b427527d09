// Stand-in for the Lightsaber entry point of the Lightsaber dependency-injection library
// (io.michaelrocks.lightsaber), which no registry serves. The library builds its injectors with a
// bytecode plugin; this stand-in builds them by reflection at run time. Written for this project.
package io.michaelrocks.lightsaber;

/**
 * Makes injectors from components: {@code Lightsaber.get().createInjector(new ApplicationComponent())}.
 */
public final class Lightsaber {
    private static final Lightsaber INSTANCE = new Lightsaber();

    public Lightsaber() {
    }

    public static Lightsaber get() {
        return INSTANCE;
    }

    /**
     * Reads the component once: each of its {@link Provides} members (function, property or field)
     * must yield an instance of a {@link Module} class, and each {@link Provides} member of those
     * modules binds its declared type. Types without a module binding are made through their
     * {@code @javax.inject.Inject} constructor. {@code @javax.inject.Singleton} on a provider member
     * or on an injectable class keeps one instance per injector. The injector binds itself as
     * {@link Injector}.
     *
     * @throws IllegalArgumentException when the component is not a {@link Component}, a member
     *                                  yields no module, or a type is bound twice
     */
    public Injector createInjector(Object component) {
        return ReflectiveInjector.create(component);
    }
}
