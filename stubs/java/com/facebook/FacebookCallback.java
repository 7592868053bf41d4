/* Stand-in for the Facebook SDK's FacebookCallback (not available here): the result of a Facebook flow. */
package com.facebook;

public interface FacebookCallback<T> {

    void onSuccess(T result);

    void onCancel();

    void onError(FacebookException error);
}
