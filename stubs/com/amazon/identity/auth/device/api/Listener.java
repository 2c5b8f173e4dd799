// Stand-in for Login with Amazon: receives the outcome of a request.
package com.amazon.identity.auth.device.api;

public interface Listener<T, U> {
    void onSuccess(T result);

    void onError(U error);
}
