/*
 * Wraps a failure thrown during a call, keeping the original Throwable as its cause.
 */
package com.cyletix.vula.webcache;

public class WebCacheTransportException extends WebCacheException {

    public WebCacheTransportException(String message, Throwable cause) {
        super(message, cause);
    }
}
