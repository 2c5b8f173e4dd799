// Stand-in for Login with Amazon: the scope of the user's profile.
package com.amazon.identity.auth.device.api.authorization;

public final class ProfileScope implements Scope {
    private ProfileScope() {
    }

    public static Scope profile() {
        return new ProfileScope();
    }
}
