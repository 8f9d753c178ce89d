/*
 * Starts the account requests (password reset, login, logout and registration) and routes each
 * through the shared enqueue path, which tags results on the event bus. Only login adds its own
 * callback. On success, that callback stores the user id and session id in preferences, tags crash
 * logs with the user, and saves the returned user to the local database. The stored session id is
 * what later requests send through getSessionId.
 */
package com.cyletix.vula.webservice.controller;

import com.cyletix.vula.analytics.CrashLogger;
import com.cyletix.vula.db.RealmDatabaseHelper;
import com.cyletix.vula.model.BaseResponse;
import com.cyletix.vula.model.auth.Login;
import com.cyletix.vula.model.auth.LoginResponse;
import com.cyletix.vula.model.auth.Register;
import com.cyletix.vula.util.VulaPreferences;
import com.cyletix.vula.webservice.service.AuthApiService;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AuthApiController extends BaseApiController {

    public static final String FORGOT_PASSWORD = "FORGOT_PASSWORD";
    public static final String LOGIN = "LOGIN";
    private static final String LOGOUT = "LOGOUT";

    public static final String REGISTER = "REGISTER";

    public static void forgotPassword(String email) {
        AuthApiService service = createApiService(AuthApiService.class);
        Call<BaseResponse> call = service.forgotPassword(email);
        enqueueAndHandleCall(call, FORGOT_PASSWORD);
    }

    public static void login(final Login login) {
        AuthApiService authApiService = createApiService(AuthApiService.class);
        Call<LoginResponse> call = authApiService.login(login);
        enqueueAndHandleCall(call, LOGIN, new Callback<LoginResponse>() {
            @Override
            public void onResponse(Call<LoginResponse> call, Response<LoginResponse> response) {
                LoginResponse loginResponse = response.body();
                //Set the user id and session id when login is successful
                if (response.isSuccessful()) {
                    int userId = loginResponse.getData().getUserId();
                    String sessionId = loginResponse.getData().getSessionId();

                    VulaPreferences.setUserId(getContext(), userId);
                    VulaPreferences.setSessionId(getContext(), sessionId);

                    CrashLogger.setUser(login.getUsername(), userId);

                    RealmDatabaseHelper.getInstance(getContext()).addUser(loginResponse.getData().getUser());
                }
            }

            @Override
            public void onFailure(Call<LoginResponse> call, Throwable t) {

            }
        });
    }

    public static void logout() {
        AuthApiService service = createApiService(AuthApiService.class);
        // The session id is an empty string when none is stored.
        Call<BaseResponse> logout = service.logout(getSessionId());
        enqueueAndHandleCall(logout, LOGOUT);
    }

    public static void register(Register register) {
        AuthApiService service = createApiService(AuthApiService.class);
        Call<BaseResponse> call = service.register(register);
        enqueueAndHandleCall(call, REGISTER);
    }

}
