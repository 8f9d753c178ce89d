package com.cyletix.vula.model;

/**
 * Event posted when a request is sent, carrying the request tag.
 */
public class RequestStarted {

    private String method;

    public RequestStarted(String method) {
        this.method = method;
    }

    public String getMethod() {
        return method;
    }
}
