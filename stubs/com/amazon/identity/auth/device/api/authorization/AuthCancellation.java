// Stand-in for Login with Amazon: tells that the user cancelled a sign-in.
package com.amazon.identity.auth.device.api.authorization;

public class AuthCancellation {
}
