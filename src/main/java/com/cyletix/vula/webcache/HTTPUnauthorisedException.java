/*
 * Subclass that create builds for status 401, carrying code, message and body.
 */
package com.cyletix.vula.webcache;

public class HTTPUnauthorisedException extends HTTPWebCacheException {

    public HTTPUnauthorisedException (Integer code, String message, String body) {
        super(code, message, body);
    }

}
