/*
 * Fetches the specialisation list from the server in either basic or detailed form. Both requests
 * send the current session id and pass the call to enqueueAndHandleCall. Each form is reported
 * under its own tag.
 */
package com.cyletix.vula.webservice.controller;

import com.cyletix.vula.webservice.service.SpecialisationApiService;

import retrofit2.Call;

public class SpecialisationApiController extends BaseApiController {

    public static final String GET_DETAILED_SPECIALISATIONS = "GET_DETAILED_SPECIALISATIONS";
    public static final String GET_BASIC_SPECIALISATIONS = "GET_BASIC_SPECIALISATIONS";

    public static void getDetailedSpecialisations() {
        Call<?> call = BaseApiController.createApiService(SpecialisationApiService.class).getDetailedSpecialisations(getSessionId());
        enqueueAndHandleCall(call, GET_DETAILED_SPECIALISATIONS);
    }


    /**
     * Differs from getDetailedSpecialisations only in the service method called and the tag used.
     */
    public static void getBasicSpecialisations() {
        Call<?> call = BaseApiController.createApiService(SpecialisationApiService.class).getBasicSpecialisations(getSessionId());
        enqueueAndHandleCall(call, GET_BASIC_SPECIALISATIONS);
    }

}
