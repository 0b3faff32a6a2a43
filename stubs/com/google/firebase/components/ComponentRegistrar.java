// Stand-in for Firebase's com.google.firebase.components.ComponentRegistrar (firebase-components
// is not served by any reachable registry).
package com.google.firebase.components;

import java.util.List;

/** Contributes a library's components. */
public interface ComponentRegistrar {
    List<Component<?>> getComponents();
}
