// Stand-in for Login with Amazon: receives the outcome of a request that the user takes part in.
package com.amazon.identity.auth.device.interactive;

public interface InteractiveListener<T, C, E> {
    void onSuccess(T result);

    void onError(E error);

    void onCancel(C cancellation);
}
