// Stand-in for Firebase's com.google.firebase.components.ComponentFactory (firebase-components is
// not served by any reachable registry).
package com.google.firebase.components;

/** Makes a component's instance, looking up what it depends on in the container. */
public interface ComponentFactory<T> {
    T create(ComponentContainer container);
}
