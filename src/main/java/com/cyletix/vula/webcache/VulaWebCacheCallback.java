/*
 * Receives the result of a web-cache lookup: an optional start notice, then success or failure,
 * with source and timings.
 */
package com.cyletix.vula.webcache;

public abstract class VulaWebCacheCallback<T> {

    public void onStart(boolean isRemote) {}

    public abstract void onSuccess(T result, boolean isRemote, long requestTimeMillis, long responseTimeMillis);

    public abstract void onFailure(Throwable t, boolean isRemote, long requestTimeMillis, long responseTimeMillis);
}
