// Stand-in for Login with Amazon: an error that ends a sign-in request.
package com.amazon.identity.auth.device;

public class AuthError extends Exception {
}
