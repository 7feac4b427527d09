// Part of the stand-in for the Lightsaber dependency-injection library (io.michaelrocks.lightsaber),
// which no registry serves: the injector that Lightsaber.createInjector builds by reflection.
// Written for this project.
package io.michaelrocks.lightsaber;

import io.michaelrocks.lightsaber.internal.AbstractInjectingProvider;

import java.lang.annotation.Annotation;
import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import javax.inject.Inject;
import javax.inject.Provider;
import javax.inject.Qualifier;
import javax.inject.Singleton;

/**
 * Bindings come from the modules of one component, fixed at creation; classes with an
 * {@code @Inject} constructor are bound on first request. Thread-safe.
 */
final class ReflectiveInjector implements Injector {
    /** Suffix of the synthetic method where Kotlin keeps the annotations of a property. */
    private static final String KOTLIN_PROPERTY_ANNOTATIONS = "$annotations";

    /** Types being made on the current thread, innermost last, to report dependency cycles. */
    private static final ThreadLocal<ArrayDeque<Type>> RESOLVING = new ThreadLocal<ArrayDeque<Type>>() {
        @Override
        protected ArrayDeque<Type> initialValue() {
            return new ArrayDeque<>();
        }
    };

    private final Map<Type, Provider<?>> moduleBindings = new ConcurrentHashMap<>();
    private final ConcurrentMap<Type, Provider<?>> constructorBindings = new ConcurrentHashMap<>();

    private ReflectiveInjector() {
    }

    static Injector create(Object component) {
        if (component == null) {
            throw new NullPointerException("component is null");
        }
        final Class<?> componentClass = component.getClass();
        if (!componentClass.isAnnotationPresent(Component.class)) {
            throw new IllegalArgumentException(componentClass.getName() + " is not annotated with @Component");
        }

        final ReflectiveInjector injector = new ReflectiveInjector();
        injector.bind(Injector.class, new Provider<Object>() {
            @Override
            public Object get() {
                return injector;
            }
        });

        for (ProviderMember member : findProviderMembers(componentClass)) {
            if (member.getParameterTypes().length != 0) {
                throw new IllegalArgumentException("Component member " + member + " must take no parameters");
            }
            final Object module = member.invoke(component, new Object[0]);
            if (module == null) {
                throw new IllegalArgumentException("Component member " + member + " returned null");
            }
            final Class<?> moduleClass = module.getClass();
            if (!moduleClass.isAnnotationPresent(Module.class)
                    && !(member.getType() instanceof Class && ((Class<?>) member.getType()).isAnnotationPresent(Module.class))) {
                throw new IllegalArgumentException("Component member " + member + " returned "
                        + moduleClass.getName() + ", which is not annotated with @Module");
            }
            injector.addModule(module);
        }
        return injector;
    }

    @Override
    public <T> T getInstance(Class<T> type) {
        return getProvider(type).get();
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> Provider<T> getProvider(Class<T> type) {
        if (type == null) {
            throw new NullPointerException("type is null");
        }
        return (Provider<T>) findProvider(type);
    }

    @Override
    public String toString() {
        return "Injector" + moduleBindings.keySet();
    }

    private void addModule(Object module) {
        for (ProviderMember member : findProviderMembers(module.getClass())) {
            final Type type = member.getType();
            if (type == void.class || type == Void.class) {
                throw new IllegalArgumentException("Provider member " + member + " returns nothing");
            }
            Provider<?> provider = new MemberProvider(this, module, member);
            provider = new TrackingProvider(type, provider);
            if (member.isSingleton()) {
                provider = new SingletonProvider(provider);
            }
            bind(type, provider);
        }
    }

    private void bind(Type type, Provider<?> provider) {
        if (moduleBindings.put(type, provider) != null) {
            throw new IllegalArgumentException("Type " + type.getTypeName() + " is bound more than once");
        }
    }

    private Provider<?> findProvider(Type type) {
        Provider<?> provider = moduleBindings.get(type);
        if (provider != null) {
            return provider;
        }
        provider = constructorBindings.get(type);
        if (provider != null) {
            return provider;
        }
        if (!(type instanceof Class)) {
            throw new IllegalArgumentException("No binding for " + type.getTypeName());
        }
        provider = createConstructorBinding((Class<?>) type);
        final Provider<?> previous = constructorBindings.putIfAbsent(type, provider);
        return previous != null ? previous : provider;
    }

    /**
     * A Provider&lt;T&gt; parameter gets the provider of T; any other parameter gets an instance.
     */
    private Object resolve(Type type, Annotation[] annotations, Object where) {
        checkNoQualifier(annotations, where);
        if (type instanceof ParameterizedType && ((ParameterizedType) type).getRawType() == Provider.class) {
            return findProvider(((ParameterizedType) type).getActualTypeArguments()[0]);
        }
        if (type == Provider.class) {
            throw new IllegalArgumentException("Provider without a type argument in " + where);
        }
        return findProvider(type).get();
    }

    private Object[] resolveAll(Type[] types, Annotation[][] annotations, Object where) {
        final Object[] values = new Object[types.length];
        for (int i = 0; i < types.length; ++i) {
            values[i] = resolve(types[i], i < annotations.length ? annotations[i] : new Annotation[0], where);
        }
        return values;
    }

    private Provider<?> createConstructorBinding(Class<?> type) {
        if (type.isInterface() || type.isPrimitive() || type.isArray() || Modifier.isAbstract(type.getModifiers())) {
            throw new IllegalArgumentException("No binding for " + type.getName()
                    + ": no module provides it and it can't be constructed");
        }
        if (type.getEnclosingClass() != null && !Modifier.isStatic(type.getModifiers())) {
            throw new IllegalArgumentException("No binding for inner class " + type.getName());
        }
        Constructor<?> injectable = null;
        for (Constructor<?> constructor : type.getDeclaredConstructors()) {
            if (constructor.isAnnotationPresent(Inject.class)) {
                if (injectable != null) {
                    throw new IllegalArgumentException(type.getName() + " has more than one @Inject constructor");
                }
                injectable = constructor;
            }
        }
        if (injectable == null) {
            throw new IllegalArgumentException("No binding for " + type.getName()
                    + ": no module provides it and it has no @Inject constructor");
        }
        makeAccessible(injectable);
        Provider<?> provider = new ConstructorProvider(this, injectable);
        provider = new TrackingProvider(type, provider);
        if (type.isAnnotationPresent(Singleton.class)) {
            provider = new SingletonProvider(provider);
        }
        return provider;
    }

    /**
     * Fields first, then methods, from the topmost superclass down, as javax.inject orders them.
     */
    private void injectMembers(Object instance) {
        final List<Class<?>> hierarchy = new ArrayList<>();
        for (Class<?> k = instance.getClass(); k != null && k != Object.class; k = k.getSuperclass()) {
            hierarchy.add(k);
        }
        Collections.reverse(hierarchy);
        for (Class<?> k : hierarchy) {
            for (Field field : k.getDeclaredFields()) {
                final int modifiers = field.getModifiers();
                if (!field.isAnnotationPresent(Inject.class) || Modifier.isStatic(modifiers) || Modifier.isFinal(modifiers)) {
                    continue;
                }
                makeAccessible(field);
                final Object value = resolve(field.getGenericType(), field.getAnnotations(), field);
                try {
                    field.set(instance, value);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException("Can't inject " + field, e);
                }
            }
            for (Method method : k.getDeclaredMethods()) {
                final int modifiers = method.getModifiers();
                if (!method.isAnnotationPresent(Inject.class) || Modifier.isStatic(modifiers)
                        || Modifier.isAbstract(modifiers) || method.isBridge() || method.isSynthetic()) {
                    continue;
                }
                makeAccessible(method);
                final Object[] args = resolveAll(method.getGenericParameterTypes(), method.getParameterAnnotations(), method);
                call(method, instance, args);
            }
        }
    }

    // ---- reading providers out of components and modules ----

    /**
     * The class's and its superclasses' provider members; an override hides the member it
     * overrides. A Kotlin property annotated @Provides keeps that annotation on a synthetic
     * {@code getName$annotations} method; its value is read through the getter (or the field when
     * there is no getter).
     */
    private static List<ProviderMember> findProviderMembers(Class<?> type) {
        final List<ProviderMember> members = new ArrayList<>();
        final Set<String> seen = new HashSet<>();
        for (Class<?> k = type; k != null && k != Object.class; k = k.getSuperclass()) {
            for (Method method : k.getDeclaredMethods()) {
                if (method.isBridge()) {
                    continue;
                }
                final String name = method.getName();
                if (name.endsWith(KOTLIN_PROPERTY_ANNOTATIONS) && method.getParameterTypes().length == 0) {
                    if (!method.isAnnotationPresent(Provides.class)) {
                        continue;
                    }
                    final String getterName = name.substring(0, name.length() - KOTLIN_PROPERTY_ANNOTATIONS.length());
                    final boolean singleton = method.isAnnotationPresent(Singleton.class);
                    final Method getter = findDeclaredMethod(k, getterName);
                    if (getter != null) {
                        if (seen.add(signature(getter))) {
                            members.add(new MethodMember(getter, singleton || getter.isAnnotationPresent(Singleton.class)));
                        }
                    } else {
                        final Field field = findDeclaredField(k, propertyName(getterName));
                        if (field == null) {
                            throw new IllegalArgumentException("Can't read the @Provides property behind " + method);
                        }
                        if (seen.add(field.getName())) {
                            members.add(new FieldMember(field, singleton || field.isAnnotationPresent(Singleton.class)));
                        }
                    }
                    continue;
                }
                if (method.isSynthetic() || !method.isAnnotationPresent(Provides.class)) {
                    continue;
                }
                if (seen.add(signature(method))) {
                    members.add(new MethodMember(method, method.isAnnotationPresent(Singleton.class)));
                }
            }
            for (Field field : k.getDeclaredFields()) {
                if (field.isSynthetic() || !field.isAnnotationPresent(Provides.class)) {
                    continue;
                }
                if (seen.add(field.getName())) {
                    members.add(new FieldMember(field, field.isAnnotationPresent(Singleton.class)));
                }
            }
        }
        return members;
    }

    private static Method findDeclaredMethod(Class<?> type, String name) {
        for (Method method : type.getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getParameterTypes().length == 0
                    && !method.isBridge() && method.getReturnType() != void.class) {
                return method;
            }
        }
        return null;
    }

    private static Field findDeclaredField(Class<?> type, String name) {
        try {
            return type.getDeclaredField(name);
        } catch (NoSuchFieldException e) {
            return null;
        }
    }

    /** "getFooBar" → "fooBar"; "isFoo" stays "isFoo", as Kotlin names that property's field. */
    private static String propertyName(String getterName) {
        if (getterName.startsWith("get") && getterName.length() > 3) {
            return Character.toLowerCase(getterName.charAt(3)) + getterName.substring(4);
        }
        return getterName;
    }

    private static String signature(Method method) {
        final StringBuilder builder = new StringBuilder(method.getName()).append('(');
        for (Class<?> parameter : method.getParameterTypes()) {
            builder.append(parameter.getName()).append(',');
        }
        return builder.append(')').toString();
    }

    private static void checkNoQualifier(Annotation[] annotations, Object where) {
        for (Annotation annotation : annotations) {
            if (annotation.annotationType().isAnnotationPresent(Qualifier.class)) {
                throw new UnsupportedOperationException("Qualifier " + annotation
                        + " on " + where + " is not supported by this injector");
            }
        }
    }

    private static void makeAccessible(AccessibleObject object) {
        final Member member = (Member) object;
        if (!Modifier.isPublic(member.getModifiers()) || !Modifier.isPublic(member.getDeclaringClass().getModifiers())) {
            object.setAccessible(true);
        }
    }

    private static Object call(Method method, Object target, Object[] args) {
        try {
            return method.invoke(Modifier.isStatic(method.getModifiers()) ? null : target, args);
        } catch (InvocationTargetException e) {
            throw rethrow(e.getCause());
        } catch (IllegalAccessException e) {
            throw new IllegalStateException("Can't call " + method, e);
        }
    }

    private static RuntimeException rethrow(Throwable cause) {
        if (cause instanceof RuntimeException) {
            throw (RuntimeException) cause;
        }
        if (cause instanceof Error) {
            throw (Error) cause;
        }
        return new RuntimeException(cause);
    }

    /** A @Provides function, property getter or field. */
    private abstract static class ProviderMember {
        private final boolean singleton;

        ProviderMember(boolean singleton) {
            this.singleton = singleton;
        }

        boolean isSingleton() {
            return singleton;
        }

        abstract Type getType();

        abstract Type[] getParameterTypes();

        abstract Annotation[][] getParameterAnnotations();

        abstract Annotation[] getAnnotations();

        abstract Object invoke(Object owner, Object[] args);
    }

    private static final class MethodMember extends ProviderMember {
        private final Method method;

        MethodMember(Method method, boolean singleton) {
            super(singleton);
            this.method = method;
            makeAccessible(method);
        }

        @Override
        Type getType() {
            return method.getGenericReturnType();
        }

        @Override
        Type[] getParameterTypes() {
            return method.getGenericParameterTypes();
        }

        @Override
        Annotation[][] getParameterAnnotations() {
            return method.getParameterAnnotations();
        }

        @Override
        Annotation[] getAnnotations() {
            return method.getAnnotations();
        }

        @Override
        Object invoke(Object owner, Object[] args) {
            return call(method, owner, args);
        }

        @Override
        public String toString() {
            return method.getDeclaringClass().getName() + "." + method.getName();
        }
    }

    private static final class FieldMember extends ProviderMember {
        private final Field field;

        FieldMember(Field field, boolean singleton) {
            super(singleton);
            this.field = field;
            makeAccessible(field);
        }

        @Override
        Type getType() {
            return field.getGenericType();
        }

        @Override
        Type[] getParameterTypes() {
            return new Type[0];
        }

        @Override
        Annotation[][] getParameterAnnotations() {
            return new Annotation[0][];
        }

        @Override
        Annotation[] getAnnotations() {
            return field.getAnnotations();
        }

        @Override
        Object invoke(Object owner, Object[] args) {
            try {
                return field.get(Modifier.isStatic(field.getModifiers()) ? null : owner);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException("Can't read " + field, e);
            }
        }

        @Override
        public String toString() {
            return field.getDeclaringClass().getName() + "." + field.getName();
        }
    }

    // ---- providers ----

    /** Calls a module's provider member with its parameters resolved by the injector. */
    private static final class MemberProvider extends AbstractInjectingProvider {
        private final Object module;
        private final ProviderMember member;

        MemberProvider(ReflectiveInjector injector, Object module, ProviderMember member) {
            super(injector);
            this.module = module;
            this.member = member;
            checkNoQualifier(member.getAnnotations(), member);
        }

        @Override
        public Object getWithInjector(Injector injector) {
            final Object[] args = ((ReflectiveInjector) injector).resolveAll(
                    member.getParameterTypes(), member.getParameterAnnotations(), member);
            final Object value = member.invoke(module, args);
            if (value == null) {
                throw new NullPointerException("Provider member " + member + " returned null");
            }
            return value;
        }
    }

    /** Calls an @Inject constructor, then injects the new instance's @Inject fields and methods. */
    private static final class ConstructorProvider extends AbstractInjectingProvider {
        private final Constructor<?> constructor;

        ConstructorProvider(ReflectiveInjector injector, Constructor<?> constructor) {
            super(injector);
            this.constructor = constructor;
        }

        @Override
        public Object getWithInjector(Injector injector) {
            final ReflectiveInjector reflectiveInjector = (ReflectiveInjector) injector;
            final Object[] args = reflectiveInjector.resolveAll(
                    constructor.getGenericParameterTypes(), constructor.getParameterAnnotations(), constructor);
            final Object instance;
            try {
                instance = constructor.newInstance(args);
            } catch (InvocationTargetException e) {
                throw rethrow(e.getCause());
            } catch (InstantiationException | IllegalAccessException e) {
                throw new IllegalStateException("Can't call " + constructor, e);
            }
            reflectiveInjector.injectMembers(instance);
            return instance;
        }
    }

    /** Reports a type that needs itself, directly or through others, while it is being made. */
    private static final class TrackingProvider implements Provider<Object> {
        private final Type type;
        private final Provider<?> delegate;

        TrackingProvider(Type type, Provider<?> delegate) {
            this.type = type;
            this.delegate = delegate;
        }

        @Override
        public Object get() {
            final ArrayDeque<Type> resolving = RESOLVING.get();
            if (resolving.contains(type)) {
                final StringBuilder path = new StringBuilder();
                boolean inCycle = false;
                for (Iterator<Type> it = resolving.iterator(); it.hasNext(); ) {
                    final Type step = it.next();
                    inCycle |= step.equals(type);
                    if (inCycle) {
                        path.append(step.getTypeName()).append(" -> ");
                    }
                }
                throw new IllegalStateException("Dependency cycle: " + path + type.getTypeName());
            }
            resolving.addLast(type);
            try {
                return delegate.get();
            } finally {
                resolving.removeLast();
            }
        }
    }

    /** Makes the value once per injector. */
    private static final class SingletonProvider implements Provider<Object> {
        private final Provider<?> delegate;
        private volatile Object instance;

        SingletonProvider(Provider<?> delegate) {
            this.delegate = delegate;
        }

        @Override
        public Object get() {
            Object value = instance;
            if (value == null) {
                synchronized (this) {
                    value = instance;
                    if (value == null) {
                        value = delegate.get();
                        instance = value;
                    }
                }
            }
            return value;
        }
    }
}
