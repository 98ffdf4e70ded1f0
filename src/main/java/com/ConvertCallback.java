/*
 * Implemented by callers of a conversion; only the progress call carries a value.
 */
package com;

/**
 * Progress and result of one DecodeEngine conversion. Progress is a percentage; onSuccess or onFail
 * follows once the decode has ended.
 */
public interface ConvertCallback {
    void onProgress(int progress);

    void onSuccess();

    void onFail();
}
