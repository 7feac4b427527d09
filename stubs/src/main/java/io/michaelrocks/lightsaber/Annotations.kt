// Stand-in for the annotations of the Lightsaber dependency-injection library
// (io.michaelrocks.lightsaber), which no registry serves. Written for this project from its callers.
package io.michaelrocks.lightsaber

/**
 * Marks a component: a class whose [Provides] members hand out the modules of an injector
 * (see [Lightsaber.createInjector]).
 */
@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
@MustBeDocumented
annotation class Component

/**
 * Marks a module: a class whose [Provides] members bind the types they return.
 */
@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
@MustBeDocumented
annotation class Module

/**
 * Marks a provider member of a component or a module: a function, a property (with or without a
 * backing field), a property getter or a field. The member's declared type is the bound type; the
 * parameters of a provider function are resolved by the injector.
 */
@Target(
    AnnotationTarget.FUNCTION,
    AnnotationTarget.PROPERTY,
    AnnotationTarget.PROPERTY_GETTER,
    AnnotationTarget.FIELD
)
@Retention(AnnotationRetention.RUNTIME)
@MustBeDocumented
annotation class Provides
