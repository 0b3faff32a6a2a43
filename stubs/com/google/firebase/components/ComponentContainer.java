// Stand-in for Firebase's com.google.firebase.components.ComponentContainer (firebase-components
// is not served by any reachable registry). The project only passes it through, so it has no members.
package com.google.firebase.components;

/** What a component factory gets its dependencies from. */
public interface ComponentContainer {
}
