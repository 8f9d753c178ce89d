/*
 * Declares token-free Retrofit calls that list regions, either from provinces/ or from the
 * provinces under one country whose id is placed in the path.
 */
package com.cyletix.vula.webservice.service;

import com.cyletix.vula.model.region.RegionsResponse;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;

/**
 * The interface API service for the regions endpoints.
 */
public interface RegionsApiService {
  @GET("provinces/")
  Call<RegionsResponse> getRegions();

  @GET("countries/{country_id}/provinces/")
  Call<RegionsResponse> getRegionsInCountry(@Path("country_id") long countryId);
}
