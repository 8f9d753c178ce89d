package com.cyletix.vula.model;

/**
 * Event posted when a request fails. status is -1 when no HTTP response was received.
 */
public class RequestFailed {

    private int status;
    private String message;
    private String method;

    public RequestFailed() {
    }

    public String getMessage() {
        return message;
    }

    public String getMethod() {
        return method;
    }

    public int getStatus() {
        return status;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
