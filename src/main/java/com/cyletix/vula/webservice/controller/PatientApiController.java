/*
 * Sends patient, message and diagnostics requests and keeps the local Realm copy in step with the
 * server. Each public method builds a Retrofit call with the session id and hands it to
 * enqueueAndHandleCall with a tag, sometimes with a callback that acts only on a successful
 * response. Closing, handing over and referring a patient all delete the local record and then
 * reload page one of the patient list. That reload updates Realm and retries image uploads for
 * stored patients that have a server id. Diagnostics are answered from DiagnosticsCache, keyed by
 * request URL, when a readable copy exists; otherwise they are fetched and cached.
 */
package com.cyletix.vula.webservice.controller;

import com.cyletix.vula.db.RealmDatabaseHelper;
import com.cyletix.vula.lib.DiagnosticsCache;
import com.cyletix.vula.model.BaseResponse;
import com.cyletix.vula.model.diagnostic.DiagnosticsResponse;
import com.cyletix.vula.model.messages.ChatMessage;
import com.cyletix.vula.model.messages.MessagesResponse;
import com.cyletix.vula.model.messages.SendMessage;
import com.cyletix.vula.model.patient.AddPatientResponse;
import com.cyletix.vula.model.patient.ClosePatient;
import com.cyletix.vula.model.patient.HandoverPatient;
import com.cyletix.vula.model.patient.HandoverPatientResponse;
import com.cyletix.vula.model.patient.Patient;
import com.cyletix.vula.model.patient.PatientImage;
import com.cyletix.vula.model.patient.PatientsRequest;
import com.cyletix.vula.model.patient.PatientsResponse;
import com.cyletix.vula.model.patient.ReferPatient;
import com.cyletix.vula.model.patient.ReferPatientResponse;
import com.cyletix.vula.model.patient.UpdatePatientInfo;
import com.cyletix.vula.model.practice.Practice;
import com.cyletix.vula.model.user.User;
import com.cyletix.vula.webservice.service.PatientApiService;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PatientApiController extends BaseApiController {
    private static final String TAG = PatientApiController.class
            .getSimpleName();
    public static final String ADD_PATIENT = "ADD_PATIENT";
    public static final String UPDATE_PATIENT_INFO = "UPDATE_PATIENT_INFO";
    public static final String GET_PATIENTS = "GET_PATIENTS";
    public static final String GET_MESSAGES_FOR_PATIENT = "GET_MESSAGES_FOR_PATIENT";
    public static final String SEND_MESSAGE = "SEND_MESSAGE";
    public static final String GET_DIAGNOTSTICS = "GET_DIAGNOTSTICS";
    public static final String CLOSE_PATIENT = "CLOSE_PATIENT";
    public static final String HANDOVER_PATIENT = "HANDOVER_PATIENT";
    public static final String REFER_PATIENT = "REFER_PATIENT";
    /**
     * Page requested whenever the patient list is refreshed after a change; getPatients treats a
     * response for page 1 as complete data.
     */
    public static final int START_PAGE = 1;

    /**
     * On success the server-assigned id is written into this same Patient object before it is
     * saved and its images are uploaded. This order is needed because uploadPatientImages returns
     * early while the id is still 0. On failure nothing is saved locally.
     */
    public static void addPatient(final Patient patient) {
        Call<AddPatientResponse> call = BaseApiController.createApiService(PatientApiService.class)
                .addPatient(getSessionId(), patient);
        enqueueAndHandleCall(call, ADD_PATIENT, new Callback<AddPatientResponse>() {

            @Override
            public void onResponse(Call<AddPatientResponse> arg0,
                                   Response<AddPatientResponse> arg1) {
                AddPatientResponse addPatientResponse = arg1.body();
                if (arg1.isSuccessful()) {
                    long patientId = addPatientResponse.getData().getPatientId();
                    patient.setPatientId(patientId);
                    RealmDatabaseHelper.getInstance(getContext())
                            .addOrUpdatePatient(patient);
                    uploadPatientImages(patient);
                }
            }

            @Override
            public void onFailure(Call<AddPatientResponse> call, Throwable t) {

            }
        });
    }


    // check for patients who have not had images uploaded
    private static void checkPatientsImageUploads() {
        // A null result ends the check; an empty list simply runs no uploads.
        List<Patient> patients = RealmDatabaseHelper.getInstance(getContext())
                .getPatients(true, false);
        if (patients == null) {
            return;
        }
        for (Patient patient : patients) {
            String msg = "uploading images for " + patient.getName();
            // Only patients with a positive server id are uploaded, so records not yet accepted by
            // the server (id 0) are skipped.
            if (patient.getPatientId() > 0) {
                uploadPatientImages(patient);
            }
        }
    }

    /**
     * The server id addresses the request and the local id selects the Realm row to delete. On
     * success the row is removed and page one is reloaded; on failure local data is left as it
     * was.
     */
    public static void closePatient(long serverPatientId,
                                    final long localPatientId, ClosePatient closePatient) {
        Call<BaseResponse> call = BaseApiController.createApiService(PatientApiService.class)
                .closePatient(getSessionId(), serverPatientId, closePatient);
        enqueueAndHandleCall(call, CLOSE_PATIENT, new Callback<BaseResponse>() {

            @Override
            public void onResponse(Call<BaseResponse> arg0,
                                   Response<BaseResponse> arg1) {
                if (arg1.isSuccessful()) {
                    RealmDatabaseHelper.getInstance(
                            getContext())
                            .deletePatient(localPatientId, true);
                    // refresh patient list
                    getPatients(START_PAGE);
                }
            }

            @Override
            public void onFailure(Call<BaseResponse> arg0, Throwable arg1) {
            }
        });
    }

    public static void getDiagnostics(Boolean includeManagement, Integer pageNumber) {
        // The cache singleton is initialised before the lookup, because both isCached and the
        // success callback read from or write to it.
        DiagnosticsCache.getInstance().initialise(getContext());
        final Call<DiagnosticsResponse> call = BaseApiController.createApiService(PatientApiService.class)
                .getDiagnostics(includeManagement, pageNumber);
        // call.request() builds the request without running it, so the full URL can serve as the
        // cache key. Each combination of includeManagement and pageNumber is therefore cached
        // separately.
        final String url = call.request().url().toString();
        // A readable cached copy has already been posted by isCached, so no network request is
        // made.
        if (isCached(url, GET_DIAGNOTSTICS)) {
            return;
        }
        enqueueAndHandleCall(call, GET_DIAGNOTSTICS, new Callback<DiagnosticsResponse>() {
            @Override
            public void
            onResponse(Call<DiagnosticsResponse> arg0, Response<DiagnosticsResponse> arg1) {
                DiagnosticsResponse diagnosticsProtocolData = arg1.body();
                if (arg1.isSuccessful()) {
                    // The parsed body is turned back into JSON with Gson and stored under the same
                    // URL that isCached will look up next time.
                    String json = new Gson().toJson(diagnosticsProtocolData);
                    DiagnosticsCache.getInstance().cacheDiagnostics(url, json);
                }
            }

            @Override
            public void onFailure(Call<DiagnosticsResponse> arg0, Throwable arg1) {
            }

        });
    }

    /**
     * On success every returned message is given the patientId argument, the list is stored in
     * Realm, and then that patient's messages are marked read. The marking runs after the fresh
     * messages are stored.
     */
    public static void getMessagesForPatient(final long patientId,
                                             Boolean archived) {
        Call<MessagesResponse> call = BaseApiController.createApiService(PatientApiService.class)
                .getMessagesForPatient(getSessionId(), patientId, archived);
        enqueueAndHandleCall(call, GET_MESSAGES_FOR_PATIENT, new Callback<MessagesResponse>() {
            @Override
            public void onResponse(Call<MessagesResponse> arg0,
                                   Response<MessagesResponse> arg1) {
                MessagesResponse messagesResponse = arg1.body();
                if (arg1.isSuccessful()) {
                    List<ChatMessage> messages = messagesResponse
                            .getData().getMessages();
                    // Set local patient id
                    for (ChatMessage message : messages)
                        message.setPatientId(patientId);
                    RealmDatabaseHelper.getInstance(getContext()).setMessages(messages);
                    RealmDatabaseHelper.getInstance(getContext())
                            .markPatientMessagesRead(patientId);
                }
            }

            @Override
            public void onFailure(Call<MessagesResponse> call, Throwable t) {

            }
        });
    }


    /**
     * Sends an empty PatientsRequest body with the page number. A successful response updates the
     * stored online patients and then retries image uploads for any stored patients that have a
     * server id.
     */
    public static void getPatients(final int pageNumber) {
        PatientsRequest request = new PatientsRequest();
        final Call<PatientsResponse> call = BaseApiController.createApiService(PatientApiService.class)
                .getPatients(getSessionId(), pageNumber, request);
        enqueueAndHandleCall(call, GET_PATIENTS, new Callback<PatientsResponse>() {
            @Override
            public void onResponse(Call<PatientsResponse> arg0,
                                   Response<PatientsResponse> arg1) {
                PatientsResponse patientsResponse = arg1.body();
                if (arg1.isSuccessful()) {
                    // completeData is true only when the server reports current page 1. For
                    // example, a refresh with START_PAGE gets page 1 back and passes true, while
                    // page 2 passes false. The value goes to updateOnlinePatients together with
                    // the archived patient ids.
                    Boolean completeData = false;
                    if (patientsResponse.getCurrentPage() == 1) {
                        completeData = true;
                    }
                    RealmDatabaseHelper.getInstance(getContext()).updateOnlinePatients(patientsResponse.getPatients(),
                            true, completeData, patientsResponse.getArchivedPatientIds());
                    checkPatientsImageUploads();
                }
            }

            @Override
            public void onFailure(Call<PatientsResponse> arg0, Throwable arg1) {

            }
        });
    }

    public static void handoverPatient(long serverPatientId,
                                       final long localPatientId, User toUser) {
        // The request body carries only the receiving user's id, taken from toUser.
        HandoverPatient handoverPatient = new HandoverPatient();
        handoverPatient.setToUserId(toUser.getId());
        Call<HandoverPatientResponse> call = BaseApiController.createApiService(PatientApiService.class)
                .handoverPatient(getSessionId(), serverPatientId, handoverPatient);
        enqueueAndHandleCall(call, HANDOVER_PATIENT,
                new Callback<HandoverPatientResponse>() {

                    @Override
                    public void onResponse(Call<HandoverPatientResponse> arg0,
                                           Response<HandoverPatientResponse> arg1) {
                        // Success follows the same path as closePatient: delete the local row,
                        // then reload page one.
                        if (arg1.isSuccessful()) {
                            RealmDatabaseHelper.getInstance(
                                    getContext())
                                    .deletePatient(localPatientId, true);
                            // refresh patient list
                            getPatients(START_PAGE);
                        }
                    }

                    @Override
                    public void onFailure(Call<HandoverPatientResponse> arg0, Throwable arg1) {
                    }
                });
    }

    /**
     * Returns true only when a cached entry exists and Gson parses it. In that case the response
     * is stamped with the method tag and posted on the default EventBus in place of a network
     * result. A JsonParseException returns false, so getDiagnostics falls back to a fresh request
     * that overwrites the entry.
     */
    private static boolean isCached(String url, String method) {
        boolean isCached = false;
        if (DiagnosticsCache.getInstance().isDiagnosticsCached(url)) {
            try {
                DiagnosticsResponse diagnosticsProtocolData = new Gson().fromJson(DiagnosticsCache.getInstance().getDiagnostics(url),
                        DiagnosticsResponse.class);
                diagnosticsProtocolData.setMethod(method);
                isCached = true;
                // return cached data
                EventBus.getDefault().post(diagnosticsProtocolData);
            } catch (JsonParseException e) {
                isCached = false;
            }
        }
        return isCached;
    }

    public static void referPatient(long serverPatientId,
                                    final long localPatientId, Practice practice, boolean referToUser) {
        // Exactly one target is set on the body: the user id of the practice's chosen referee when
        // referToUser is true, otherwise the practice id.
        ReferPatient referPatient = new ReferPatient();
        // refer to recipient
        if (referToUser) {
            referPatient.setUserId(practice.getChosenReferee().getId());
        }
        // refer to practice
        else {
            referPatient.setPracticeId(practice.getId());
        }
        Call<ReferPatientResponse> call = BaseApiController.createApiService(PatientApiService.class)
                .referPatient(getSessionId(), serverPatientId, referPatient);
        enqueueAndHandleCall(call, REFER_PATIENT,
                new Callback<ReferPatientResponse>() {

                    @Override
                    public void onResponse(Call<ReferPatientResponse> arg0,
                                           Response<ReferPatientResponse> arg1) {
                        if (arg1.isSuccessful()) {
                            RealmDatabaseHelper.getInstance(
                                    getContext())
                                    .deletePatient(localPatientId, true);
                            // refresh patient list
                            getPatients(START_PAGE);
                        }
                    }

                    @Override
                    public void onFailure(Call<ReferPatientResponse> arg0, Throwable arg1) {
                    }
                });
    }


    /**
     * Sends a message that carries only a picture URL. It has no callback, so no message refresh
     * follows.
     */
    public static void sendImageMessage(long serverPatientId, String imageUrl) {
        SendMessage message = new SendMessage();
        message.setPictureUrl(imageUrl);
        Call<BaseResponse> call = BaseApiController.createApiService(PatientApiService.class)
                .sendMessage(getSessionId(), serverPatientId, message);
        enqueueAndHandleCall(call, SEND_MESSAGE);
    }

    /**
     * Sends a text message; on success it fetches the non-archived messages again for the id
     * given, which updates Realm and marks them read.
     */
    public static void sendMessage(final long serverPatientId, String strMessage) {
        SendMessage message = new SendMessage();
        message.setText(strMessage);
        Call<BaseResponse> call = BaseApiController.createApiService(PatientApiService.class)
                .sendMessage(getSessionId(), serverPatientId, message);

        enqueueAndHandleCall(call, SEND_MESSAGE, new Callback<BaseResponse>() {
            @Override
            public void onResponse(Call<BaseResponse> arg0,
                                   Response<BaseResponse> arg1) {
                if (arg1.isSuccessful()) {
                    getMessagesForPatient(serverPatientId, false);
                }
            }

            @Override
            public void onFailure(Call<BaseResponse> arg0, Throwable arg1) {
            }
        });
    }

    /**
     * Has no callback, so the local Realm copy is not changed by this request.
     */
    public static void updatePatientInfo(UpdatePatientInfo updatePatientInfo,
                                         long serverPatientId) {
        Call<BaseResponse> call = BaseApiController.createApiService(PatientApiService.class)
                .updatePatientInfo(getSessionId(), serverPatientId,
                        updatePatientInfo);
        enqueueAndHandleCall(call, UPDATE_PATIENT_INFO);
    }

    /**
     * Returns without uploading for a null patient, a null image list or a patient id of 0.
     * Otherwise each image is passed with its patient to UserApiController.uploadImage, one call
     * per image.
     */
    private static void uploadPatientImages(Patient patient) {
        if (patient == null || patient.getPatientImages() == null || patient.getPatientId() == 0) {
            return;
        }
        for (PatientImage image : patient.getPatientImages()) {
            UserApiController.uploadImage(patient, image);
        }
    }
}
