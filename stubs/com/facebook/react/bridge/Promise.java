// Stand-in for React Native's bridge: the result of an asynchronous module method.
package com.facebook.react.bridge;

public interface Promise {
    void resolve(Object value);

    void reject(String message);

    void reject(String code, String message);

    void reject(String code, String message, Throwable throwable);
}
