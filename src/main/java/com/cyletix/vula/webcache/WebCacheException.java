/*
 * Base exception for web-cache failures, carrying an HTTP-error flag, status code and error body.
 * Its static create methods choose the concrete type: a thrown Throwable becomes a
 * WebCacheTransportException, and a status failure goes through HTTPWebCacheException.create.
 */
package com.cyletix.vula.webcache;

public class WebCacheException extends Exception {

    /**
     * These stay at false, 0 and empty unless a subclass sets them, which is the case for
     * transport failures.
     */
    protected boolean isHTTPError = false;
    protected int code = 0;
    protected String body = "";

    protected WebCacheException(String message) {
        super(message);
    }

    protected WebCacheException(String message, Throwable cause) {
        super(message, cause);
    }

    public int getCode() {
        return code;
    }

    public String getErrorBody() {
        return body;
    }

    public boolean isHTTPError() {
        return isHTTPError;
    }

    public static WebCacheException create(Throwable cause) {
        return new WebCacheTransportException("An error occurred", cause);
    }

    public static WebCacheException create(int code, String message, String errorBody) {
        return HTTPWebCacheException.create(code, message, errorBody);
    }
}
