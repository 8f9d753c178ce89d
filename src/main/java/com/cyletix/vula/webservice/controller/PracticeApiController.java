/*
 * Starts practice lookups on the server. Each method builds a Retrofit call from
 * PracticeApiService and passes it to enqueueAndHandleCall with a tag naming the request. Some
 * lookups send the session id and some do not. Several tags are shared between methods: regional
 * practices and national services both use GET_BASIC_PRACTICES. The detailed practice search
 * reports under GET_PRACTICES_FOR_SPECIALITY.
 */
package com.cyletix.vula.webservice.controller;

import com.cyletix.vula.webservice.service.PracticeApiService;

import retrofit2.Call;

public class PracticeApiController extends BaseApiController {
    public static final String GET_PRACTICES_FORM = "GET_PRACTICES_FORM";
    public static final String GET_DETAILED_PRACTICE = "GET_DETAILED_PRACTICE";
    public static final String GET_CURRENT_PRACTICE = "GET_CURRENT_PRACTICE";

    public static final String GET_BASIC_PRACTICES = "GET_BASIC_PRACTICES";

    public static final String GET_DETAILED_PRACTICES_FOR_FACILITY = "GET_DETAILED_PRACTICES_FOR_FACILITY";
    public static final String GET_PRACTICES_FOR_FACILITY = "GET_PRACTICES_FOR_FACILITY";
    public static final String GET_PRACTICES_FOR_SPECIALITY = "GET_PRACTICES_FOR_SPECIALITY";
    public static final String GET_PRACTICE_ON_CALL = "GET_PRACTICE_ON_CALL";
    public static final String GET_REFERRABLE_PRACTICES_FOR_FACILITY = "GET_REFERRABLE_PRACTICES_FOR_FACILITY";


    public static void getBasicPracticesInRegion(Long regionId) {
        // The second argument is false here, while getBasicNationalServicesInCountry sends true
        // through the same kind of service call. This flag is the only difference in how the two
        // requests are built.
        Call<?> call = BaseApiController.createApiService(PracticeApiService.class).getBasicPracticesInRegion(regionId, false);
        enqueueAndHandleCall(call, GET_BASIC_PRACTICES);
    }

    public static void getDetailedPractice(long practiceId) {
        getDetailedPractice(practiceId, GET_DETAILED_PRACTICE);
    }

    /**
     * Lets the caller choose the tag, so separate detail requests can be told apart when their
     * results are handled.
     */
    public static void getDetailedPractice(long practiceId, String tag) {
        Call<?> call = BaseApiController.createApiService(PracticeApiService.class).getDetailedPractice(getSessionId(), practiceId);
        enqueueAndHandleCall(call, tag);
    }

    public static void getBasicNationalServicesInCountry(Long countryId) {
        // Reports under GET_BASIC_PRACTICES, the same tag as getBasicPracticesInRegion, so results
        // from both requests carry one label.
        Call<?> call = BaseApiController.createApiService(PracticeApiService.class).getBasicNationalServicesInCountry(countryId, true);
        enqueueAndHandleCall(call, GET_BASIC_PRACTICES);
    }

    /**
     * Any of the three filters may be null and is passed through unchanged. Whichever filters are
     * set, the result is tagged GET_PRACTICES_FOR_SPECIALITY.
     */
    public static void getDetailedPractices(Long regionId, Long specialityId, Long facilityId) {
        Call<?> call = BaseApiController.createApiService(PracticeApiService.class).getDetailedPractices(getSessionId(),
                regionId, specialityId, facilityId);
        enqueueAndHandleCall(call, GET_PRACTICES_FOR_SPECIALITY);
    }

    public static void getDetailedPracticesForFacility(long facilityId) {
        // Sends no session id, unlike the other facility-scoped lookups in this class.
        Call<?> call = BaseApiController.createApiService(PracticeApiService.class).getDetailedPracticesForFacility(facilityId);
        enqueueAndHandleCall(call, GET_DETAILED_PRACTICES_FOR_FACILITY);
    }

    public static void getOnCallForPractice(long practiceId) {
        Call<?> call = BaseApiController.createApiService(PracticeApiService.class).getOnCallForPractice(getSessionId(), practiceId);
        enqueueAndHandleCall(call, GET_PRACTICE_ON_CALL);
    }

    public static void getPracticeForm(long practiceId) {
        Call<?> call = BaseApiController.createApiService(PracticeApiService.class).getPracticeForm(getSessionId(), practiceId);
        enqueueAndHandleCall(call, GET_PRACTICES_FORM);
    }

    public static void getPracticesForFacility(Long facilityId, Boolean isOnCall) {
        // Calls the service's on-call-by-facility request, passing isOnCall through, and reports
        // under GET_PRACTICES_FOR_FACILITY.
        Call<?> call = BaseApiController.createApiService(PracticeApiService.class).getOnCallPracticesByFacility(getSessionId(), facilityId, isOnCall);
        enqueueAndHandleCall(call, GET_PRACTICES_FOR_FACILITY);
    }

    public static void getReferrablePracticesForFacility(Long facilityId, Boolean isOnCall) {
        // The second service argument is always null here; only the facility and on-call filters
        // come from the caller.
        Call<?> call = BaseApiController.createApiService(PracticeApiService.class).getReferrablePractices(getSessionId(), null, facilityId, isOnCall);
        enqueueAndHandleCall(call, GET_REFERRABLE_PRACTICES_FOR_FACILITY);
    }
}
