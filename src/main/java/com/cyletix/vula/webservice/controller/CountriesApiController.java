/*
 * Starts country lookups by code through the shared enqueue path. The list lookup and the
 * single-country lookup use different tags, so subscribers can tell their results apart on the
 * event bus.
 */
package com.cyletix.vula.webservice.controller;

import com.cyletix.vula.webservice.service.CountriesApiService;

public class CountriesApiController extends BaseApiController {

    public static final String GET_COUNTRIES = "GET_COUNTRIES";
    public static final String GET_COUNTRY_WITH_CODE = "GET_COUNTRY_WITH_CODE";

    public static void getCountries(String code) {
        CountriesApiService service = createApiService(CountriesApiService.class);
        enqueueAndHandleCall(service.getCountries(code), GET_COUNTRIES);

    }

    public static void getCountryWithCode(String code) {
        CountriesApiService service = createApiService(CountriesApiService.class);
        enqueueAndHandleCall(service.getCountriesWithCode(code), GET_COUNTRY_WITH_CODE);
    }
}
