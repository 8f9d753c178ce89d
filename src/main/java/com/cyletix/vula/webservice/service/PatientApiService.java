/*
 * Declares the Retrofit calls for a patient's lifecycle: adding, paging through lists, referring,
 * handing over, closing, updating details, and reading and posting to the patient's discussion,
 * plus one call for diagnostics. Every patient call sends the X-Auth-Token header and names the
 * patient by a numeric id in the path, while the diagnostics call sends no token. Request bodies
 * are serialized model objects, and every POST except the list call fixes the Content-Type to
 * JSON.
 */
package com.cyletix.vula.webservice.service;

import com.cyletix.vula.model.BaseResponse;
import com.cyletix.vula.model.diagnostic.DiagnosticsResponse;
import com.cyletix.vula.model.messages.MessagesResponse;
import com.cyletix.vula.model.messages.SendMessage;
import com.cyletix.vula.model.patient.AddPatientResponse;
import com.cyletix.vula.model.patient.ClosePatient;
import com.cyletix.vula.model.patient.HandoverPatient;
import com.cyletix.vula.model.patient.HandoverPatientResponse;
import com.cyletix.vula.model.patient.Patient;
import com.cyletix.vula.model.patient.PatientsRequest;
import com.cyletix.vula.model.patient.PatientsResponse;
import com.cyletix.vula.model.patient.ReferPatient;
import com.cyletix.vula.model.patient.ReferPatientResponse;
import com.cyletix.vula.model.patient.UpdatePatientInfo;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * The interface API service for the patient endpoints.
 */
public interface PatientApiService {

  @Headers("Content-Type: application/json")
  @POST("patients/add")
  Call<AddPatientResponse> addPatient(@Header("X-Auth-Token") String accessToken,
      @Body Patient patient);

  /**
   * The page number goes into the path and the filter into the body, so page 3 posts to
   * patients/list/3/; unlike the other POSTs here, no Content-Type header is fixed.
   */
  @POST("patients/list/{page}/")
  Call<PatientsResponse> getPatients(@Header("X-Auth-Token") String accessToken,
      @Path("page") int page, @Body PatientsRequest patientsReq);

  @Headers("Content-Type: application/json")
  @POST("patients/{patient_id}/refer")
  Call<ReferPatientResponse> referPatient(@Header("X-Auth-Token") String accessToken,
      @Path("patient_id") long patientId, @Body ReferPatient referPatient);

  @Headers("Content-Type: application/json")
  @POST("patients/{patient_id}/handover")
  Call<HandoverPatientResponse> handoverPatient(@Header("X-Auth-Token") String accessToken,
      @Path("patient_id") long patientId, @Body HandoverPatient handoverPatient);

  @Headers("Content-Type: application/json")
  @POST("patients/{patient_id}/close")
  Call<BaseResponse> closePatient(@Header("X-Auth-Token") String accessToken,
      @Path("patient_id") long patientId, @Body ClosePatient closePatient);

  @Headers("Content-Type: application/json")
  @POST("patients/{patient_id}/updateinfo")
  Call<BaseResponse> updatePatientInfo(@Header("X-Auth-Token") String accessToken,
      @Path("patient_id") long patientId, @Body UpdatePatientInfo updatePatientInfo);

  /**
   * includeUnread is optional: null omits the unread parameter, while true for patient 5 requests
   * patients/5/discussion?unread=true.
   */
  @GET("patients/{patient_id}/discussion")
  Call<MessagesResponse> getMessagesForPatient(@Header("X-Auth-Token") String accessToken,
      @Path("patient_id") long patientId, @Query("unread") Boolean includeUnread);

  /**
   * Same path as the read above, but as a POST it sends a new message instead of fetching them.
   */
  @Headers("Content-Type: application/json")
  @POST("patients/{patient_id}/discussion")
  Call<BaseResponse> sendMessage(@Header("X-Auth-Token") String accessToken,
      @Path("patient_id") long patientId, @Body SendMessage sendMessage);

  /**
   * Both parameters are optional, so true and 4 give diagnostics?recursive=true&root_id=4, and two
   * nulls give plain diagnostics.
   */
  @GET("diagnostics")
  Call<DiagnosticsResponse> getDiagnostics(@Query("recursive") Boolean recursiveDiagnosis,
      @Query("root_id") Integer rootId);
}
