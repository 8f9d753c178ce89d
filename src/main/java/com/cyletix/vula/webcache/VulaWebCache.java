/*
 * Fetches patients, practice forms, facilities and referrable practices from the server when the
 * network is reachable, and saves successful results into the Realm database through
 * RealmDatabaseHelper. When the network is not reachable, each getter reads the same kind of data
 * from that database instead. Every public getter follows one sequence: callback.onStart, then one
 * onSuccess or onFailure, each flagged with whether the data came from the server and given
 * request and response timestamps. Remote calls are registered with trackCall before enqueue and
 * untracked on either outcome, and any non-200 status goes through callFailureCallback. Offline
 * reads go through runOnUiThread, so the static runAsynchronously flag controls their timing for
 * every getter.
 */
package com.cyletix.vula.webcache;

import android.os.Handler;
import android.os.Looper;

import com.cyletix.vula.analytics.CrashLogger;
import com.cyletix.vula.app.VulaApplication;
import com.cyletix.vula.db.RealmDatabaseHelper;
import com.cyletix.vula.model.facilities.FacilitiesResponse;
import com.cyletix.vula.model.facilities.Facility;
import com.cyletix.vula.model.patient.Patient;
import com.cyletix.vula.model.patient.PatientsRequest;
import com.cyletix.vula.model.patient.PatientsResponse;
import com.cyletix.vula.model.practice.Practice;
import com.cyletix.vula.model.practice.PracticeFormResponse;
import com.cyletix.vula.model.practice.PracticesResponse;
import com.cyletix.vula.model.specialisations.FormData;
import com.cyletix.vula.util.VulaPreferences;
import com.cyletix.vula.webservice.Reachability;
import com.cyletix.vula.webservice.controller.BaseApiController;
import com.cyletix.vula.webservice.service.FacilityApiService;
import com.cyletix.vula.webservice.service.PatientApiService;
import com.cyletix.vula.webservice.service.PracticeApiService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * WebCache class is an Asynchronous communication interface with the server
 * This class caches the data it fetches over the web in realm
 *
 */

public class VulaWebCache extends BaseApiController {

    /**
     * Shared by all callers. When it is false, offline lookups run on the caller's thread, so the
     * callback has already fired by the time the getter returns.
     */
    private static boolean runAsynchronously = true;
    /**
     * Created lazily on the first queued offline lookup and then reused. It is bound to the main
     * looper, so queued lookups run on the main thread.
     */
    private static Handler UiThreadHandler;
    private static Handler getUIThreadHandler() {
        if (UiThreadHandler == null) {
            UiThreadHandler = new Handler(Looper.getMainLooper());
        }

        return UiThreadHandler;
    }


    /**
     * Looks the helper up through the application context on each use instead of holding a
     * reference in a field.
     */
    private static RealmDatabaseHelper getDBHelperInstance() {
        return RealmDatabaseHelper.getInstance(VulaApplication.getContext());
    }

    private static void runOnUiThread(Runnable runnable) {
        // when asynchronous execution is disabled the runnable runs directly on the calling thread
        if (!runAsynchronously) {
            runnable.run();
        } else {
            // Queued lookups run after the current main-thread work finishes, so the getter
            // returns before onSuccess or onFailure fires.
            getUIThreadHandler().post(runnable);
        }
    }

    public static boolean getRunAsynchronously() {
        return runAsynchronously;
    }

    /**
     * Affects only lookups started after the change; runnables already posted to the handler still
     * run on the main thread.
     */
    public static void setRunAsynchronously(boolean value) {
        runAsynchronously = value;
    }

    /**
     * Turns a non-200 response into a WebCacheException carrying the status code, message and
     * error body, and reports it as a remote failure. If reading the body throws IOException, the
     * empty default is kept so that the failure is still delivered.
     */
    public static <T> void callFailureCallback(final VulaWebCacheCallback<T> callback, Response response, long requestStartTimeMillis, long responseTimeMillis) {
        String errorBody = "";
        try {
            if (response.errorBody() != null) {
                errorBody = response.errorBody().string();
            }
        } catch (IOException ignore) {
        }

        callback.onFailure(WebCacheException.create(response.code(), response.message(), errorBody), true, requestStartTimeMillis, responseTimeMillis);
    }

    /**
     * Writes the request URL, status code, message and error text to CrashLogger. A response
     * without an error body logs the placeholder text in its place.
     */
    public static void reportAPIResponse(Call call, Response response) {
        String responseErrorBody = "[not reported]";
        try {
            if (response.errorBody() != null) { //response not reported -- http 200
                response.errorBody().source().request(Long.MAX_VALUE);
                // Requesting Long.MAX_VALUE bytes buffers the whole body, and reading a clone of
                // the buffer leaves the source unconsumed. That is why callFailureCallback can
                // still read the body with string() after this logging.
                responseErrorBody = response.errorBody().source().buffer().clone().readUtf8();
            }
        } catch (IOException ignore) {}
        CrashLogger.log("API " + call.request().url().toString() + " status: " + response.code() + " message: " + response.message() + " body: " + responseErrorBody);

    }

    /**
     * Requests one patient by server id. A successful remote result is cached together with any
     * other patients returned, and an offline request falls back to the cached copy with the same
     * id.
     */
    public static void getPatient(final long patientId, final VulaWebCacheCallback<Patient> callback) {
        if (Reachability.isNetworkAvailable()) {
            final long requestStartTimeMillis = onPreApiCall();

            PatientApiService patientApiService = BaseApiController.createApiService(PatientApiService.class);

            PatientsRequest patientsRequest = new PatientsRequest();
            // The patients endpoint takes a list of ids, so the single id is wrapped in a
            // one-element list.
            patientsRequest.setPatientIds(Arrays.asList(patientId));

            final Call<PatientsResponse> patientsCall = patientApiService.getPatients(getSessionId(), 1, patientsRequest);

            // Registered before enqueue so the call is known while it is in flight; both outcomes
            // below remove it with stopTrackingCall.
            trackCall(patientsCall);

            // Fired before enqueue, so it always comes before the asynchronous onSuccess or
            // onFailure.
            callback.onStart(true);
            patientsCall.enqueue(new Callback<PatientsResponse>() {
                @Override
                public void onFailure(Call<PatientsResponse> call, Throwable t) {
                    // The response time is taken first, so it excludes the bookkeeping and
                    // callback work that follows.
                    final long responseTimeMillis = onPostApiCall();

                    stopTrackingCall(call);
                    callback.onFailure(WebCacheException.create(t), true, requestStartTimeMillis, responseTimeMillis);
                }

                @Override
                public void onResponse(Call<PatientsResponse> call, Response<PatientsResponse> response) {
                    final long responseTimeMillis = onPostApiCall();

                    stopTrackingCall(call);
                    // Logged before the status check, so both successful and failed responses
                    // reach the crash log.
                    reportAPIResponse(call, response);

                    // Only exactly 200 counts as success. For example, a 204 is routed to
                    // callFailureCallback like a 500 would be.
                    if (response.code() != 200) {
                        callFailureCallback(callback, response, requestStartTimeMillis, responseTimeMillis);
                        return;
                    }

                    final PatientsResponse patientsResponse = response.body();
                    // A 200 with no body or no list is reported with code 200 and "Empty
                    // response". An empty list is reported as 404 "Not found" instead, so callers
                    // can tell the two cases apart.
                    if (patientsResponse == null || patientsResponse.getPatients() == null) {
                        callback.onFailure(WebCacheException.create(response.code(), "Empty response", ""), true, requestStartTimeMillis, responseTimeMillis);
                    } else if (patientsResponse.getPatients().size() == 0) {
                        callback.onFailure(WebCacheException.create(404, "Not found", ""), true, requestStartTimeMillis, responseTimeMillis);
                    } else {
                        // Every returned patient is cached, although only the first one is passed
                        // to onSuccess.
                        for (Patient patient : patientsResponse.getPatients()) {
                            getDBHelperInstance().addOrUpdatePatient(patient);
                        }

                        callback.onSuccess(patientsResponse.getPatients().get(0), true, requestStartTimeMillis, responseTimeMillis);
                    }
                }
            });
        }
        else {
            // Offline timings use the wall clock directly instead of onPreApiCall and
            // onPostApiCall.
            final long requestStartTimeMillis = System.currentTimeMillis();

            callback.onStart(false);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Looks the patient up by the same server id that the remote request would
                    // send.
                    Patient patient = getDBHelperInstance().getPatientWithRemoteId(patientId);

                    final long responseTimeMillis = System.currentTimeMillis();
                    if (patient != null) {
                        callback.onSuccess(patient, false, requestStartTimeMillis, responseTimeMillis);
                    }
                    else {
                        // Mirrors the remote empty-list case with code 404, but here the error
                        // body also reads "Not found".
                        callback.onFailure(WebCacheException.create(404, "Not found", "Not found"), false, requestStartTimeMillis, responseTimeMillis);
                    }
                }
            });
        }
    }

    /**
     * Fetches the form for one practice, caches it under that practice id, and serves the cached
     * form when offline.
     */
    public static void getPracticeForm(final long practiceId, final VulaWebCacheCallback<FormData> callback) {
        if (Reachability.isNetworkAvailable()) {
            final long requestStartTimeMillis = onPreApiCall();

            PracticeApiService apiService = createApiService(PracticeApiService.class);
            Call<PracticeFormResponse> call = apiService.getPracticeForm(getSessionId(), practiceId);

            trackCall(call);

            callback.onStart(true);
            call.enqueue(new Callback<PracticeFormResponse>() {
                @Override
                public void onFailure(Call<PracticeFormResponse> call, Throwable t) {
                    final long responseTimeMillis = onPostApiCall();

                    stopTrackingCall(call);
                    callback.onFailure(WebCacheException.create(t), true, requestStartTimeMillis, responseTimeMillis);
                }

                @Override
                public void onResponse(Call<PracticeFormResponse> call, Response<PracticeFormResponse> response) {
                    final long responseTimeMillis = onPostApiCall();

                    stopTrackingCall(call);
                    reportAPIResponse(call, response);

                    if (response.code() != 200) {
                        callFailureCallback(callback, response, requestStartTimeMillis, responseTimeMillis);
                        return;
                    }

                    PracticeFormResponse practiceFormResponse = response.body();
                    // A 200 with no body or no data is reported as a failure and nothing is
                    // written to the cache.
                    if (practiceFormResponse == null || practiceFormResponse.getData() == null) {
                        callback.onFailure(WebCacheException.create(response.code(), "Empty response", ""), true, requestStartTimeMillis, responseTimeMillis);
                    } else {
                        // Stored before onSuccess, so the database already holds the new form when
                        // the callback runs.
                        getDBHelperInstance().setPracticeForm(practiceId, practiceFormResponse.getData());
                        callback.onSuccess(practiceFormResponse.getData(), true, requestStartTimeMillis, responseTimeMillis);
                    }
                }
            });
        }
        else {
            final long requestStartTimeMillis = System.currentTimeMillis();

            callback.onStart(false);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    FormData formData = getDBHelperInstance().getPracticeForm(practiceId);

                    final long responseTimeMillis = System.currentTimeMillis();
                    // Offline lookup always reports success and passes on whatever the helper
                    // returns; no not-found failure is produced on this path.
                    callback.onSuccess(formData, false, requestStartTimeMillis, responseTimeMillis);
                }
            });
        }
    }

    /**
     * Asks the server for detailed facilities in a country, passing excludeProvinceId as a filter;
     * the result replaces the cached facilities for that country.
     */
    public static void getReferrableFacilitiesForCountry(final Long countryId, final Long excludeProvinceId, final VulaWebCacheCallback<List<Facility>> callback) {
        if (Reachability.isNetworkAvailable()) {
            final long requestStartTimeMillis = onPreApiCall();

            FacilityApiService apiService = createApiService(FacilityApiService.class);
            // The arguments are positional, so countryId and excludeProvinceId must stay in these
            // slots with the other filters left null.
            Call<FacilitiesResponse> call = apiService.getDetailedFacilities(getSessionId(), null, null,
                    excludeProvinceId, null, countryId, true);

            trackCall(call);

            callback.onStart(true);
            call.enqueue(new Callback<FacilitiesResponse>() {
                @Override
                public void onFailure(Call<FacilitiesResponse> call, Throwable t) {
                    final long responseTimeMillis = onPostApiCall();

                    stopTrackingCall(call);
                    callback.onFailure(WebCacheException.create(t), true, requestStartTimeMillis, responseTimeMillis);
                }

                @Override
                public void onResponse(Call<FacilitiesResponse> call, Response<FacilitiesResponse> response) {
                    final long responseTimeMillis = onPostApiCall();

                    stopTrackingCall(call);
                    reportAPIResponse(call, response);

                    if (response.code() != 200) {
                        callFailureCallback(callback, response, requestStartTimeMillis, responseTimeMillis);
                        return;
                    }

                    FacilitiesResponse facilitiesResponse = response.body();
                    if (facilitiesResponse == null || facilitiesResponse.getData() == null) {
                        callback.onFailure(WebCacheException.create(response.code(), "Empty response", ""), true, requestStartTimeMillis, responseTimeMillis);
                    } else {
                        // With a null countryId, the result is still passed to the callback but is
                        // not cached, because the update is keyed by country.
                        if (countryId != null) {
                            getDBHelperInstance().updateCountryFacilities(countryId, null, excludeProvinceId, facilitiesResponse.getData());
                        }

                        callback.onSuccess(facilitiesResponse.getData(), true, requestStartTimeMillis, responseTimeMillis);
                    }
                }
            });
        }
        else {
            final long requestStartTimeMillis = System.currentTimeMillis();

            callback.onStart(false);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    List<Facility> facilities = getDBHelperInstance().getFacilities(null, excludeProvinceId, null);

                    final long responseTimeMillis = System.currentTimeMillis();
                    callback.onSuccess(facilities, false, requestStartTimeMillis, responseTimeMillis);
                }
            });
        }
    }

    /**
     * Province counterpart of the country lookup: the server filters by provinceId, and the cache
     * update is keyed by the stored current country together with that province.
     */
    public static void getReferrableFacilitiesForProvince(final Long provinceId, final VulaWebCacheCallback<List<Facility>> callback) {
        if (Reachability.isNetworkAvailable()) {
            final long requestStartTimeMillis = onPreApiCall();

            FacilityApiService apiService = createApiService(FacilityApiService.class);
            Call<FacilitiesResponse> call = apiService.getDetailedFacilities(getSessionId(), null,
                    provinceId, null, null, null, true);

            trackCall(call);

            callback.onStart(true);
            call.enqueue(new Callback<FacilitiesResponse>() {
                @Override
                public void onFailure(Call<FacilitiesResponse> call, Throwable t) {
                    final long responseTimeMillis = onPostApiCall();

                    stopTrackingCall(call);
                    callback.onFailure(WebCacheException.create(t), true, requestStartTimeMillis, responseTimeMillis);
                }

                @Override
                public void onResponse(Call<FacilitiesResponse> call, Response<FacilitiesResponse> response) {
                    final long responseTimeMillis = onPostApiCall();

                    stopTrackingCall(call);
                    reportAPIResponse(call, response);

                    if (response.code() != 200) {
                        callFailureCallback(callback, response, requestStartTimeMillis, responseTimeMillis);
                        return;
                    }

                    FacilitiesResponse facilitiesResponse = response.body();
                    if (facilitiesResponse == null || facilitiesResponse.getData() == null) {
                        callback.onFailure(WebCacheException.create(response.code(), "Empty response", ""), true, requestStartTimeMillis, responseTimeMillis);
                    } else {
                        // This method receives only a province, so the country for the cache
                        // update comes from the saved preferences.
                        Long countryId = VulaPreferences.getCurrentCountryId(VulaApplication.getContext());
                        getDBHelperInstance().updateCountryFacilities(countryId, provinceId, null, facilitiesResponse.getData());

                        callback.onSuccess(facilitiesResponse.getData(), true, requestStartTimeMillis, responseTimeMillis);
                    }
                }
            });
        }
        else {
            final long requestStartTimeMillis = System.currentTimeMillis();

            callback.onStart(false);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Offline reads use provinceId as the first filter, matching the slot it fills
                    // in the remote request.
                    List<Facility> facilities = getDBHelperInstance().getFacilities(provinceId, null, null);

                    final long responseTimeMillis = System.currentTimeMillis();
                    callback.onSuccess(facilities, false, requestStartTimeMillis, responseTimeMillis);
                }
            });
        }
    }

    /**
     * Fetches practices that can be referred to for a province, facility and national-service
     * filter. It flags which entries are services, caches them as a partial update, and offline
     * rebuilds the same shape from the database.
     */
    public static void getReferrablePractices(final Long provinceId, final Long facilityId, final Boolean isNationalService, final VulaWebCacheCallback<List<Practice>> callback) {
        if (Reachability.isNetworkAvailable()) {
            final long requestStartTimeMillis = onPreApiCall();

            PracticeApiService practiceApiService = createApiService(PracticeApiService.class);
            Call<PracticesResponse> call = practiceApiService.getReferrablePractices(getSessionId(), provinceId, facilityId, isNationalService);

            trackCall(call);

            callback.onStart(true);
            call.enqueue(new Callback<PracticesResponse>() {
                @Override
                public void onFailure(Call<PracticesResponse> call, Throwable t) {
                    final long responseTimeMillis = onPostApiCall();

                    stopTrackingCall(call);
                    callback.onFailure(WebCacheException.create(t), true, requestStartTimeMillis, responseTimeMillis);
                }

                @Override
                public void onResponse(Call<PracticesResponse> call, Response<PracticesResponse> response) {
                    final long responseTimeMillis = onPostApiCall();

                    stopTrackingCall(call);
                    reportAPIResponse(call, response);

                    if (response.code() != 200) {
                        callFailureCallback(callback, response, requestStartTimeMillis, responseTimeMillis);
                        return;
                    }

                    PracticesResponse practicesResponse = response.body();
                    if (practicesResponse == null || practicesResponse.getData() == null) {
                        callback.onFailure(WebCacheException.create(response.code(), "Empty response", ""), true, requestStartTimeMillis, responseTimeMillis);
                    } else {
                        for (Practice practice : practicesResponse.getData()) {
                            // A positive practiceForServiceId marks the practice itself as a
                            // service. For example, 7 sets the flag, while 0 leaves it unchanged.
                            if (practice.getPracticeForServiceId() > 0) {
                                practice.setService(true);
                            }

                            if (practice.getServices() != null) {
                                // Nested services are always flagged, whatever their own ids are.
                                for (Practice service : practice.getServices()) {
                                    service.setService(true);
                                }
                            }
                        }

                        // Runs after the flags are set, so the cached practices carry them too.
                        getDBHelperInstance().updatePartialPractices(practicesResponse.getData(), facilityId);

                        callback.onSuccess(practicesResponse.getData(), true, requestStartTimeMillis, responseTimeMillis);
                    }
                }
            });
        }
        else {
            final long requestStartTimeMillis = System.currentTimeMillis();

            callback.onStart(false);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Reads the cached practices for the facility using the same national-service
                    // filter as the remote request.
                    List<Practice> practices = getDBHelperInstance().getPractices(facilityId, null, null, false, isNationalService, false);
                    List<Practice> availablePractices = new ArrayList<>();

                    for (Practice practice : practices) {
                        // Cached practices get their services loaded and attached separately. A
                        // practice is kept only if it has an on-call user or at least one service,
                        // so one with neither is dropped from the offline result.
                        List<Practice> services = getDBHelperInstance().getServices(practice.getId());

                        practice.setServices(services);
                        if (practice.getOnCallUser() != null || services.size() > 0) {
                            availablePractices.add(practice);
                        }
                    }

                    // The offline result is always a success, and it can be an empty list when
                    // nothing qualifies.
                    final long responseTimeMillis = System.currentTimeMillis();
                    callback.onSuccess(availablePractices, false, requestStartTimeMillis, responseTimeMillis);
                }
            });
        }
    }
}
