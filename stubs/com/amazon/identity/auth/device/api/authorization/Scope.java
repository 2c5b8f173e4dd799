// Stand-in for Login with Amazon: a permission that a sign-in asks for.
package com.amazon.identity.auth.device.api.authorization;

public interface Scope {
}
