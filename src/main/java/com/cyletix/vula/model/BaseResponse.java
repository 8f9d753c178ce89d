package com.cyletix.vula.model;

import com.google.gson.annotations.SerializedName;

/**
 * Common part of every API reply: the status and message the server sends, plus the request tag
 * that handlers switch on.
 */
public class BaseResponse {

    @SerializedName("message")
    private String message;

    @SerializedName("status")
    private int status;

    /**
     * Set locally to the request tag before the response is posted. Transient, so Gson neither
     * reads nor writes it.
     */
    private transient String method;

    public BaseResponse() {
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
