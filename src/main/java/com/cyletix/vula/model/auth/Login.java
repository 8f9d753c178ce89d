package com.cyletix.vula.model.auth;

import com.google.gson.annotations.SerializedName;

/**
 * Request body of the login call. The username is the user's email address.
 */
public class Login {

    @SerializedName("username")
    private String username;

    @SerializedName("password")
    private String password;

    public Login(String username, String password) {
        this.username = username;
        this.password = password;
    }

    public String getUsername() {
        return username;
    }
}
