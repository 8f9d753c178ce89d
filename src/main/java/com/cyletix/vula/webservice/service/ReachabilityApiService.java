package com.cyletix.vula.webservice.service;

import com.cyletix.vula.model.BaseResponse;

import retrofit2.Call;
import retrofit2.http.GET;

/**
 * The interface API service for the reachability endpoints.
 */
public interface ReachabilityApiService {
  /**
   * No token is sent, so this works before login.
   */
  @GET("ping")
  Call<BaseResponse> ping();
}
