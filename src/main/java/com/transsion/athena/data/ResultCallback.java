/*
 * Receives a single result of type T through onResult.
 */
package com.transsion.athena.data;

public interface ResultCallback<T> {
    void onResult(T result);
}
