/*
 * Login response whose "data" JSON field Gson maps to the user data object, which is exposed
 * read-only.
 */
package com.cyletix.vula.model.auth;

import com.cyletix.vula.model.BaseResponse;
import com.cyletix.vula.model.user.UserData;
import com.google.gson.annotations.SerializedName;

public class LoginResponse extends BaseResponse {

    @SerializedName("data")
    private UserData data;

    public UserData getData() {
        return data;
    }

}
