/*
 * Starts facility lookups on the server. Each method builds a Retrofit call from
 * FacilityApiService and passes it to enqueueAndHandleCall with a tag constant naming the request.
 * The detailed, recent and single-facility requests send the session id, while the basic list by
 * region does not.
 */
package com.cyletix.vula.webservice.controller;

import com.cyletix.vula.webservice.service.FacilityApiService;

import retrofit2.Call;

public class FacilityApiController extends BaseApiController {
    public static final String GET_BASIC_FACILITIES = "GET_BASIC_FACILITIES";
    public static final String GET_DETAILED_FACILITIES = "GET_DETAILED_FACILITIES";
    public static final String GET_DETAILED_FACILITY = "GET_DETAILED_FACILITY";

    public static final String GET_RECENT_FACILITIES = "GET_RECENT_FACILITIES";
    public static final String GET_REFERRAL_FACILITY = "GET_REFERRAL_FACILITY";

    public static void getBasicFacilities(Long regionId) {
        Call<?> call = BaseApiController.createApiService(FacilityApiService.class).getBasicFacilities(regionId);
        enqueueAndHandleCall(call, GET_BASIC_FACILITIES);
    }

    /**
     * Every filter is passed straight through as a boxed value, with no defaults or checks applied
     * here, so any null argument reaches the service method unchanged.
     */
    public static void getDetailedFacilities(String name, Long regionId, Long specialityId, Boolean isOnCall, Long distance, Boolean useDistance) {
        Call<?> call = BaseApiController.createApiService(FacilityApiService.class).getDetailedFacilities(getSessionId(),
                name, regionId, specialityId, isOnCall, distance, useDistance);
        enqueueAndHandleCall(call, GET_DETAILED_FACILITIES);
    }


    /**
     * Uses the GET_DETAILED_FACILITY tag; callers that need to tell apart several detail requests
     * can use the two-argument overload with their own tag.
     */
    public static void getDetailedFacility(long facilityId) {
        getDetailedFacility(facilityId, GET_DETAILED_FACILITY);
    }

    public static void getRecentFacilities() {
        Call<?> call = BaseApiController.createApiService(FacilityApiService.class).getRecentFacilities(getSessionId());
        enqueueAndHandleCall(call, GET_RECENT_FACILITIES);
    }

    /**
     * Only the tag changes between this overload and the one above; the request itself is the same
     * session-scoped lookup by facility id.
     */
    public static void getDetailedFacility(long facilityId, String tag) {
        Call<?> call = BaseApiController.createApiService(FacilityApiService.class).getDetailedFacility(getSessionId(), facilityId);
        enqueueAndHandleCall(call, tag);
    }

}
