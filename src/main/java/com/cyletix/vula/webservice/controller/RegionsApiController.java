/*
 * Fetches region lists from the server, either all regions or those in one country. Each request
 * is tagged so its result can be told apart when handled. Neither request sends a session id.
 */
package com.cyletix.vula.webservice.controller;

import com.cyletix.vula.webservice.service.RegionsApiService;

import retrofit2.Call;

public class RegionsApiController extends BaseApiController {
    public static final String GET_REGIONS = "GET_REGIONS";
    public static final String GET_REGIONS_IN_COUNTRY = "GET_REGIONS_IN_COUNTRY";

    public static void getRegions() {
        Call<?> call = BaseApiController.createApiService(RegionsApiService.class).getRegions();
        enqueueAndHandleCall(call, GET_REGIONS);
    }

    /**
     * The country id is a primitive long, so a country must always be given.
     */
    public static void getRegionsInCountry(long countryId) {
        Call<?> call = BaseApiController.createApiService(RegionsApiService.class).getRegionsInCountry(countryId);
        enqueueAndHandleCall(call, GET_REGIONS_IN_COUNTRY);
    }
}
