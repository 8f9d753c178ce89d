/*
 * Callback base that lets subclasses implement just onFailure(Throwable) and onSuccess(result),
 * dropping the back-off, delay, cache and freshness details the full callbacks receive.
 */
package com.cyletix.vula.webcache;

public abstract class SimpleVulaWebCacheCallback<T> extends VulaWebCacheCallback<T> {
    public abstract void onFailure(Throwable t);

    @Override
    public void onFailure(Throwable t, boolean backedOff, long delay, long notBeforeUTC) {
        onFailure(t);
    }

    public abstract void onSuccess(T result);

    @Override
    public void onSuccess(T result, boolean fromCache, long maxAge, long staleWhileRevalidate) {
        onSuccess(result);
    }

}
