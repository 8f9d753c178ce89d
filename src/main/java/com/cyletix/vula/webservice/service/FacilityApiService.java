/*
 * Declares the Retrofit calls that list facilities, fetch one facility in detail and list recent
 * facilities; every call except the basic listing sends the X-Auth-Token header. Boxed parameters
 * may be null, and Retrofit then leaves that query parameter out.
 */
package com.cyletix.vula.webservice.service;

import com.cyletix.vula.model.facilities.FacilitiesResponse;
import com.cyletix.vula.model.facilities.FacilityResponse;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * The interface API service for the facility endpoints.
 */
public interface FacilityApiService {
  /**
   * A null provinceId requests plain facilities/ with no province filter.
   */
  @GET("facilities/")
  Call<FacilitiesResponse> getBasicFacilities(@Query("province") Long provinceId);

  @GET("facilities/detailed")
  Call<FacilitiesResponse> getDetailedFacilities(@Header("X-Auth-Token") String accessToken,
      @Query("search") String search);

  @GET("facilities/{id}/detailed")
  Call<FacilityResponse> getDetailedFacility(@Header("X-Auth-Token") String accessToken,
      @Path("id") long id);

  /**
   * Overload hitting the same path as the shorter call above; query parameters are appended in
   * parameter order and nulls are skipped, so search "x", provinceId 3 and the rest null give
   * facilities/detailed?search=x&province=3.
   */
  @GET("facilities/detailed")
  Call<FacilitiesResponse> getDetailedFacilities(@Header("X-Auth-Token") String accessToken,
      @Query("search") String search, @Query("province") Long provinceId,
      @Query("excluded_province") Long excludedProvinceId,
      @Query("national_service") Boolean nationalService, @Query("country") Long countryId,
      @Query("is_referrable") Boolean isReferrable);


  @GET("recent-facilities")
  Call<FacilitiesResponse> getRecentFacilities(@Header("X-Auth-Token") String accessToken);
}
