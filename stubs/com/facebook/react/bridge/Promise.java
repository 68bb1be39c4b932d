// Stand-in for React Native's com.facebook.react.bridge.Promise (react-android): how a bridge
// method answers JavaScript. The host that calls the method hands in the implementation.
package com.facebook.react.bridge;

public interface Promise {
    void resolve(Object value);

    void reject(String code, String message);

    void reject(String code, String message, Throwable throwable);

    void reject(Throwable throwable);
}
