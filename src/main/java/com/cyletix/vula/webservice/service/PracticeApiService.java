/*
 * Declares the Retrofit calls for looking up practices: basic lists without a token; detailed,
 * referable and on-call lists with the X-Auth-Token header; single-practice details; and a
 * practice's form. Boxed Long and Boolean filters may be null, and Retrofit then drops that query
 * parameter.
 */
package com.cyletix.vula.webservice.service;

import com.cyletix.vula.model.practice.PracticeFormResponse;
import com.cyletix.vula.model.practice.PracticeResponse;
import com.cyletix.vula.model.practice.PracticesResponse;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * The interface API service for the practice endpoints.
 */
public interface PracticeApiService {

  /**
   * This call and the next use the same practices/ path and differ only in filtering by province
   * or by country.
   */
  @GET("practices/")
  Call<PracticesResponse> getBasicPracticesInRegion(@Query("province") Long provinceId,
      @Query("national_service") Boolean nationalService);

  @GET("practices/")
  Call<PracticesResponse> getBasicNationalServicesInCountry(@Query("country") Long countryId,
      @Query("national_service") Boolean nationalService);

  @GET("practices/detailed")
  Call<PracticesResponse> getDetailedPractices(@Header("X-Auth-Token") String accessToken,
      @Query("facility") Long facilityId, @Query("specialisation") Long specialisationId,
      @Query("country") Long countryId);

  @GET("practices/{practice_id}/detailed")
  Call<PracticeResponse> getDetailedPractice(@Header("X-Auth-Token") String accessToken,
      @Path("practice_id") long id);


  /**
   * Unlike the other detailed calls, this one sends no X-Auth-Token header, and the facility id is
   * a path segment rather than a query filter.
   */
  @GET("facilities/{facility_id}/practices/detailed")
  Call<PracticesResponse> getDetailedPracticesForFacility(
      @Path("facility_id") long facilityId);

  /**
   * With countryId 2 and the other two filters null, this requests practices/referable?country=2.
   */
  @GET("practices/referable")
  Call<PracticesResponse> getReferrablePractices(@Header("X-Auth-Token") String accessToken,
      @Query("country") Long countryId, @Query("facility") Long facilityId,
      @Query("national_service") Boolean nationalService);


  @GET("practices/oncall")
  Call<PracticesResponse> getOnCallPracticesByFacility(@Header("X-Auth-Token") String accessToken,
      @Query("facility") Long facilityId, @Query("national_service") Boolean nationalService);

  @GET("practices/{practice_id}/oncall")
  Call<PracticeResponse> getOnCallForPractice(@Header("X-Auth-Token") String accessToken,
      @Path("practice_id") long practiceId);

  @GET("practices/{practice_id}/form")
  Call<PracticeFormResponse> getPracticeForm(@Header("X-Auth-Token") String accessToken,
      @Path("practice_id") long practiceId);
}
