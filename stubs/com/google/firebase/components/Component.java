// Stand-in for Firebase's com.google.firebase.components.Component (firebase-components is not
// served by any reachable registry). A named or unnamed component with the factory that makes it.
package com.google.firebase.components;

import java.util.Collections;
import java.util.Set;

/** Describes one component: the interface it provides, its optional name and its factory. */
public final class Component<T> {
    private final Set<Class<? super T>> providedInterfaces;
    private final String name;
    private final ComponentFactory<T> factory;

    private Component(Set<Class<? super T>> providedInterfaces, String name, ComponentFactory<T> factory) {
        this.providedInterfaces = providedInterfaces;
        this.name = name;
        this.factory = factory;
    }

    /** Starts a component that provides anInterface; name() is optional. */
    public static <T> Builder<T> builder(Class<T> anInterface) {
        return new Builder<>(anInterface);
    }

    public Set<Class<? super T>> getProvidedInterfaces() {
        return providedInterfaces;
    }

    /** The component's name, or null when it has none. */
    public String getName() {
        return name;
    }

    public ComponentFactory<T> getFactory() {
        return factory;
    }

    /** A copy of this component that is made by the given factory instead. */
    public Component<T> withFactory(ComponentFactory<T> factory) {
        return new Component<>(providedInterfaces, name, factory);
    }

    /** Builds a {@link Component}. */
    public static final class Builder<T> {
        private final Set<Class<? super T>> providedInterfaces;
        private String name;
        private ComponentFactory<T> factory;

        private Builder(Class<T> anInterface) {
            this.providedInterfaces = Collections.<Class<? super T>>singleton(anInterface);
        }

        public Builder<T> name(String name) {
            this.name = name;
            return this;
        }

        public Builder<T> factory(ComponentFactory<T> factory) {
            this.factory = factory;
            return this;
        }

        public Component<T> build() {
            if (factory == null) throw new IllegalStateException("Missing required property: factory.");
            return new Component<>(providedInterfaces, name, factory);
        }
    }
}
