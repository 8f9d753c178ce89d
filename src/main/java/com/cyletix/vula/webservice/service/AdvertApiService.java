/*
 * Declares the Retrofit calls that fetch adverts for the signed-in user; each sends the
 * X-Auth-Token header and returns an AdvertResponse.
 */
package com.cyletix.vula.webservice.service;

import com.cyletix.vula.model.advert.AdvertResponse;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Path;

/**
 * The interface API service for the advert endpoints.
 */
public interface AdvertApiService {

  @GET("adverts/me")
  Call<AdvertResponse> getMyAdverts(@Header("X-Auth-Token") String accessToken);

  @GET("adverts/me/{type}/{patientId}")
  Call<AdvertResponse> getAdvertsByType(@Header("X-Auth-Token") String accessToken,
      @Path("type") String type, @Path("patientId") long patientId);

  /**
   * The last path segment is the literal default, so only the type is filled in and no patient id
   * is sent.
   */
  @GET("adverts/me/{type}/default")
  Call<AdvertResponse> getDefaultAdvert(@Header("X-Auth-Token") String accessToken,
      @Path("type") String type);
}
