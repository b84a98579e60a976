/*
 * Base for background tasks that callers poll through progress and isDone. onError keeps only the
 * first error reported, and volatile fields let polling threads read the error state without
 * locking.
 */
package com.galrovio.m68;

public abstract class AsyncOperation {
    public boolean hasError() {
        return hasError;
    }

    public String getErrorInfo() {
        return errorInfo;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public abstract float progress();

    public abstract boolean isDone();

    protected synchronized void onError(int errCode, String errInfo) {
        if (hasError) {
            return;
        }

        errorCode = errCode;
        errorInfo = errInfo;
        hasError = true;
    }

    private volatile boolean hasError;
    private volatile String errorInfo;
    private volatile int errorCode;
}
