package com.cyletix.vula.webservice.service;

import com.cyletix.vula.model.country.CountriesResponse;
import com.cyletix.vula.model.country.CountryResponse;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * The interface API service for the country endpoints.
 */
public interface CountriesApiService {
  /**
   * Retrieve a list of countries, filtered by the search term.
   */
  @GET("countries/")
  Call<CountriesResponse> getCountries(@Query("search") String search);


  /**
   * Retrieve details of a country matching the provided country code.
   *
   * @param countryCode the ISO country code.
   */
  @GET("countries/country-code/{country_code}/")
  Call<CountryResponse> getCountriesWithCode(@Path("country_code") String countryCode);
}
