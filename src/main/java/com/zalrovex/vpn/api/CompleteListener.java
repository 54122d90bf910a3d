/*
 * Callback for an asynchronous result: a value of T on success, or the failure.
 */
package com.zalrovex.vpn.api;

public interface CompleteListener<T> {
    void onComplete(T result);
    void onError(Throwable throwable);
}
