/*
 * Declares the Retrofit calls that list specialisations in basic or detailed form; both send the
 * X-Auth-Token header, return a SpecialisationsResponse and differ only in the requested path.
 */
package com.cyletix.vula.webservice.service;

import com.cyletix.vula.model.specialisations.SpecialisationsResponse;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Header;

/**
 * The interface API service for the specialisations endpoints.
 */
public interface SpecialisationApiService {

  @GET("specialisations/")
  Call<SpecialisationsResponse> getBasicSpecialisations(@Header("X-Auth-Token") String accessToken);

  @GET("specialisations/detailed")
  Call<SpecialisationsResponse> getDetailedSpecialisations(
      @Header("X-Auth-Token") String accessToken);
}
