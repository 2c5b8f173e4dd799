// Stand-in for Login with Amazon: the signed-in user's profile.
package com.amazon.identity.auth.device.api.authorization;

public abstract class User {
    public abstract String getUserEmail();

    public abstract String getUserName();
}
