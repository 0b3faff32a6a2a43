package app.session;

import java.util.LinkedHashSet;
import java.util.Set;

public final class WindowSecureState {
    public final boolean baseSecure;
    /**
     * Names of the owners currently asking for secure. Being a set, repeated requests from one
     * owner count once and a single release removes it.
     */
    public final Set owners;

    public WindowSecureState(boolean baseSecure) {
        this.baseSecure = baseSecure;
        this.owners = new LinkedHashSet();
    }

    // Returns whether the window must stay secure: it was secure from the start or some owner still asks for it.
    public final boolean updateOwner(String owner, boolean secure) {
        if (secure) {
            this.owners.add(owner);
        } else {
            this.owners.remove(owner);
        }

        // When baseSecure is true, the flag is never cleared.
        return this.baseSecure || !this.owners.isEmpty();
    }
}
