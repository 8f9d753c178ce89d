/*
 * Exception for an HTTP error in the web cache, carrying the status code and response body, with a
 * factory that picks a subclass by status code. create looks the code up in a static map filled
 * once at class load and builds the mapped subclass by reflection. It falls back to this base
 * class for unmapped codes or when that construction fails.
 */
package com.cyletix.vula.webcache;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;

public class HTTPWebCacheException extends WebCacheException {

    /**
     * Each mapped class needs a public constructor taking (Integer, String, String), because
     * getConstructor looks for exactly that signature.
     */
    protected static Map<Integer,Class> exceptionMap = new HashMap<>();

    static {
        exceptionMap.put(401, HTTPUnauthorisedException.class);
        //Add more exception types
    }

    public HTTPWebCacheException(int code, String message, String body) {
        super(message);
        this.isHTTPError = true;
        this.code = code;
        this.body = body;
    }

    public static HTTPWebCacheException create(int code, String message, String body) {
        // For example, code 401 yields an HTTPUnauthorisedException, while any other code goes
        // straight to the plain exception below.
        Class clazz = exceptionMap.get(code);
        if(clazz != null) {
            try {
                return (HTTPWebCacheException) clazz.getConstructor(
                        Integer.class,
                        String.class,
                        String.class).newInstance(
                        code,
                        message,
                        body);
            } catch (NoSuchMethodException e) {
                // Reflection failures are only logged to stderr. Control then falls through to the
                // base-class return, so create does not return null.
                System.err.println("Missing HTTPWebCacheException constructor: " + e.getMessage());
            } catch (IllegalAccessException e) {
                System.err.println("Illegal access on HTTPWebCacheException constructor: " + e.getMessage());
            } catch (InstantiationException e) {
                System.err.println("Instantiation exception HTTPWebCacheException constructor: " + e.getMessage());
            } catch (InvocationTargetException e) {
                System.err.println("Invocation target exception HTTPWebCacheException constructor: " + e.getMessage());
            }
        }
        return new HTTPWebCacheException(code, message, body);
    }


}
