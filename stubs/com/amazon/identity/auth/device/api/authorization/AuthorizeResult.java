// Stand-in for Login with Amazon: a completed sign-in (the stand-in's user always cancels).
package com.amazon.identity.auth.device.api.authorization;

public abstract class AuthorizeResult {
    public abstract User getUser();

    public abstract String getAccessToken();
}
