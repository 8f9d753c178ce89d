/*
 * Declares the Retrofit calls for signing in, registering, signing out and requesting a password
 * reset; only logout sends the X-Auth-Token header.
 */
package com.cyletix.vula.webservice.service;

import com.cyletix.vula.model.BaseResponse;
import com.cyletix.vula.model.auth.Login;
import com.cyletix.vula.model.auth.LoginResponse;
import com.cyletix.vula.model.auth.Register;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * The interface API service for the authentication endpoints.
 */
public interface AuthApiService {
  /**
   * The fixed Content-Type header marks the serialized Login body as JSON; register below does the
   * same for its body.
   */
  @Headers("Content-Type: application/json")
  @POST("login")
  Call<LoginResponse> login(@Body Login login);

  @Headers("Content-Type: application/json")
  @POST("register")
  Call<BaseResponse> register(@Body Register register);

  @GET("logout")
  Call<BaseResponse> logout(@Header("X-Auth-Token") String accessToken);

  /**
   * The email is sent as the username query parameter, so it travels in the URL rather than in a
   * request body.
   */
  @GET("forgotpassword")
  Call<BaseResponse> forgotPassword(@Query("username") String email);
}
