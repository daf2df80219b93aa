/*
 * Reports the outcome of an operation: onSuccess with the result of type T, or onError with the
 * failure.
 */
package com.we.cjwords.base;

public interface FileCallback<T> {
    void onSuccess(T t);

    void onError(Throwable t);
}
