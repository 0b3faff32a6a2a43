// Stand-in for Firebase's com.google.firebase.components.ComponentRegistrarProcessor
// (firebase-components is not served by any reachable registry).
package com.google.firebase.components;

import java.util.List;

/** Turns a registrar's components into the ones that get registered. */
public interface ComponentRegistrarProcessor {
    List<Component<?>> processRegistrar(ComponentRegistrar registrar);
}
