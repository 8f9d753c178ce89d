/*
 * Builds user-related requests through UserApiService and starts them with BaseApiController's
 * enqueueAndHandleCall, under a string tag that labels the outcome. Each method creates its
 * service proxy with createApiService, and most attach the session id from getSessionId(). Status
 * and device-token calls add a callback that copies a successful result into the local Realm
 * database. uploadImage runs its own Retrofit callback instead. It posts a RequestStarted event,
 * registers the call with the base class's tracking, picks JPEG recompression or the raw PNG file
 * by the image's reference prefix, and turns a 409 conflict into a 200 result.
 */
package com.cyletix.vula.webservice.controller;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.cyletix.vula.R;
import com.cyletix.vula.db.RealmDatabaseHelper;
import com.cyletix.vula.main.VulaUtils;
import com.cyletix.vula.model.RequestStarted;
import com.cyletix.vula.model.favourites.VerifyFavourites;
import com.cyletix.vula.model.patient.Patient;
import com.cyletix.vula.model.patient.PatientImage;
import com.cyletix.vula.model.user.SetStatus;
import com.cyletix.vula.model.user.SetToken;
import com.cyletix.vula.model.user.StatusResponse;
import com.cyletix.vula.model.user.UpdateUserDetails;
import com.cyletix.vula.model.user.UpdateUserStatus;
import com.cyletix.vula.model.user.UploadImageResponse;
import com.cyletix.vula.model.user.UserDetailsResponse;
import com.cyletix.vula.model.user.UserTypeUpdatePayload;
import com.cyletix.vula.util.VulaPreferences;
import com.cyletix.vula.webservice.ProgressRequestBody;
import com.cyletix.vula.webservice.service.UserApiService;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.TimeZone;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Every member is static, so calls share only the base class's state, such as the context, session
 * id and tracked calls.
 */
public class UserApiController extends BaseApiController {
    private static final String TAG = "UserApiController";
    /**
     * updateUserStatus also reports under this tag, so a listener for it receives the results of
     * both updateUserDetails and updateUserStatus.
     */
    public static final String UPDATE_USER_DETAILS = "UPDATE_USER_DETAILS";
    public static final String UPDATE_USER_TYPE = "UPDATE_USER_TYPE";
    public static final String UPDATE_USER_TOKEN = "UPDATE_USER_TOKEN";
    public static final String SET_STATUS_ON_CALL = "SET_STATUS_ON_CALL";
    public static final String SET_STATUS_OFF_DUTY = "SET_STATUS_OFF_DUTY";
    public static final String GET_FAVOURITE_REFEREES = "GET_FAVOURITE_REFEREES";
    public static final String GET_REFEREES = "GET_REFEREES";
    /**
     * getClosestReferees is the method that reports under this tag.
     */
    public static final String GET_PAGINTATED_REFEREES = "GET_PAGINTATED_REFEREES";
    public static final String GET_USER_PRACTICE_SERVICES = "GET_USER_PRACTICE_SERVICES";
    public static final String GET_USER_DETAILS = "GET_USER_DETAILS";
    public static final String UPLOAD_IMAGE = "UPLOAD_IMAGE";
    public static final String VERIFY_FAVOURITES = "VERIFY_FAVOURITES";
    public static final String UPDATE_PROFILE_PIC = "UPDATE_PROFILE_PIC";
    public static final String DELETE_PROFILE_PIC = "DELETE_PROFILE_PIC";
    public static final String GET_USER_TYPES = "GET_USER_TYPES";
    public static final String GET_USER_RANKS = "GET_USER_RANKS";

    /**
     * Collects device and app details into an UpdateUserStatus payload and sends it with the
     * session id; nothing is written locally.
     */
    public static void updateUserStatus(){
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        String versionRelease = Build.VERSION.RELEASE;
        // getDisplayName returns a readable zone name in the default locale, not a zone ID.
        String timeZone = TimeZone.getDefault().getDisplayName();
        // Stays an empty string when the package lookup below fails.
        String appVersion = "";
        try {
            PackageInfo packageInfo = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
            appVersion = packageInfo.versionName;
        }catch (PackageManager.NameNotFoundException ignored){}
        UpdateUserStatus updateUserStatus = new UpdateUserStatus();
        updateUserStatus.setDeviceId(VulaPreferences.getDeviceId(getContext()));
        updateUserStatus.setAppVersion(appVersion);
        updateUserStatus.setDevicePlatform("Android");
        updateUserStatus.setDeviceToken(VulaPreferences.getPushToken(getContext()));
        updateUserStatus.setDeviceManufacturer(manufacturer);
        updateUserStatus.setDeviceModel(model);
        updateUserStatus.setDeviceOsVersion(versionRelease);
        updateUserStatus.setDeviceTimezone(timeZone);
        // getSystemService can return null, so the country code falls back to an empty string;
        // getSimCountryIso itself may also return an empty code when no SIM is present.
        TelephonyManager telephonyManager =  (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);
        if(telephonyManager != null) {
            updateUserStatus.setDeviceCountryCode(telephonyManager.getSimCountryIso());
        }else {
            updateUserStatus.setDeviceCountryCode("");
        }
        UserApiService userApiService = createApiService(UserApiService.class);
        enqueueAndHandleCall(userApiService.updateUserStatus(getSessionId(), updateUserStatus), UPDATE_USER_DETAILS);
    }

    public static void updateUserDetails(UpdateUserDetails updateUserDetails){
        UserApiService userApiService = BaseApiController.createApiService(UserApiService.class);
        enqueueAndHandleCall(userApiService.updateUserDetails(getSessionId(), updateUserDetails),UPDATE_USER_DETAILS);
    }

    public static void getUserDetails(){
        UserApiService userApiService = BaseApiController.createApiService(UserApiService.class);
        enqueueAndHandleCall(userApiService.getUserDetails(getSessionId()),GET_USER_DETAILS);
    }

    /**
     * The shift id travels inside a SetStatus body. The extra callback acts only on a successful
     * response and does nothing in onFailure.
     */
    public static void setStatusOffDuty(long shiftId){
        UserApiService userApiService = BaseApiController.createApiService(UserApiService.class);
        SetStatus setStatus = new SetStatus(shiftId);
        Call<StatusResponse> call = userApiService.setStatusOffDuty(getSessionId(), setStatus);
        enqueueAndHandleCall(call,SET_STATUS_OFF_DUTY, new Callback<StatusResponse>() {
            @Override
            public void onResponse(Call<StatusResponse> call, Response<StatusResponse> response) {
                if(response.isSuccessful()) {
                    // A current user must be stored in preferences, because getId is called on the
                    // result with no null check.
                    long id = VulaPreferences.getCurrentUser(getContext()).getId();
                    // Mirrors the server's new status into Realm so local reads see "off_duty"
                    // without another fetch.
                    RealmDatabaseHelper.getInstance(getContext()).setUserStatus(id, "off_duty");
                }

            }

            @Override
            public void onFailure(Call<StatusResponse> call, Throwable t) {

            }
        });
    }

    /**
     * Unlike going off duty, no shift id is sent; a successful response sets the local status to
     * "on_call".
     */
    public static void setStatusOnCall(){
        UserApiService userApiService = BaseApiController.createApiService(UserApiService.class);
        Call<StatusResponse> call = userApiService.setStatusOnCall(getSessionId());
        enqueueAndHandleCall(call,SET_STATUS_ON_CALL, new Callback<StatusResponse>() {
            @Override
            public void onResponse(Call<StatusResponse> call, Response<StatusResponse> response) {
                if(response.isSuccessful()) {
                    long id = VulaPreferences.getCurrentUser(getContext()).getId();
                    RealmDatabaseHelper.getInstance(getContext()).setUserStatus(id, "on_call");
                }

            }

            @Override
            public void onFailure(Call<StatusResponse> call, Throwable t) {

            }
        });
    }

    public static void getUserPracticeServices(){
        UserApiService userApiService = BaseApiController.createApiService(UserApiService.class);
        enqueueAndHandleCall(userApiService.getMyPracticesService(getSessionId()),GET_USER_PRACTICE_SERVICES);
    }

    public static void getFavouriteReferees(VerifyFavourites verifyFavourites){
        UserApiService userApiService = BaseApiController.createApiService(UserApiService.class);
        enqueueAndHandleCall(userApiService.getFavouriteRefereees(getSessionId(), verifyFavourites),GET_FAVOURITE_REFEREES);
    }

    /**
     * All three arguments go to the service unchanged, and the results are reported under
     * GET_REFEREES.
     */
    public static void getReferees(Boolean favouritesOnly, String clientService, long lastId){
        UserApiService userApiService = BaseApiController.createApiService(UserApiService.class);
        enqueueAndHandleCall(userApiService.getReferees(getSessionId(), favouritesOnly, clientService, lastId),GET_REFEREES);
    }

    /**
     * page, orderByClosest and lastId pass through unchanged; orderByClosest is an int, not a
     * boolean.
     */
    public static void getClosestReferees(int page, int orderByClosest, long lastId){
        UserApiService userApiService = BaseApiController.createApiService(UserApiService.class);
        enqueueAndHandleCall(userApiService.getClosestReferees(
                getSessionId(), page, orderByClosest, lastId),GET_PAGINTATED_REFEREES);
    }

    /**
     * Upload a patient image to the backend.
     * @param patient The patient the image belongs to
     * @param patientImage The image to upload
     */
    public static void uploadImage(Patient patient, final PatientImage patientImage) {
        // Decoding the file first also checks that it can be read. If decoding yields null, the
        // image record is deleted from Realm and no request is made.
        Bitmap imageBitMap = VulaUtils.getBitmapFromFile(patientImage.getUrl());
        if(imageBitMap == null) {
            RealmDatabaseHelper.getInstance(getContext()).deletePatientImage(patientImage.getId(), true);
            return;
        }
        // ProgressRequestBody needs these callbacks; each one is empty, so no progress or
        // completion is reported from here.
        ProgressRequestBody.UploadCallbacks callbacks = new ProgressRequestBody.UploadCallbacks() {
            @Override
            public void onProgressUpdate(int percentage) {

            }

            @Override
            public void onError() {

            }

            @Override
            public void onFinish() {

            }
        };

        MediaType mediaType;
        ProgressRequestBody requestBody;
        // A reference such as "burnpic_12" sends the file on disk unchanged as PNG, and the
        // decoded bitmap only served as the readability check. Any other reference is recompressed
        // into memory and sent as JPEG.
        if(!patientImage.reference.startsWith("burnpic_")) {
            mediaType = MediaType.parse("image/jpeg");
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            VulaUtils.compressImageToStream(getContext(), imageBitMap, bos);
            byte[] data = bos.toByteArray();
            requestBody = ProgressRequestBody.create(mediaType, data, callbacks);
        } else {
            mediaType = MediaType.parse("image/png");
            File file = new File(patientImage.getUrl());
            requestBody = ProgressRequestBody.create(mediaType, file, callbacks);
        }

        UserApiService userApiService = BaseApiController.createApiService(UserApiService.class);
        Call<UploadImageResponse> call = userApiService.uploadImage(getSessionId(), patient.getPatientId(),
                patientImage.getReference(), requestBody);

        // Both callbacks call stopTrackingCall first, so the call stays tracked only while it is
        // in flight.
        trackCall(call);

        final String tag = UPLOAD_IMAGE;
        // The start event goes out before onPreApiCall. The start time it returns is later passed
        // to handleResponse or postRequestFailed.
        EventBus.getDefault().post(new RequestStarted(tag));
        final long requestStartTimeMillis = BaseApiController.onPreApiCall();
        call.enqueue(new Callback<UploadImageResponse>() {
            @Override
            public void onResponse(Call<UploadImageResponse> call, Response<UploadImageResponse> response) {
                stopTrackingCall(call);
                UploadImageResponse uploadImageResponse = response.body();
                // Kept separate from response.code() because the 409 branch can change it to 200.
                int statusCode = response.code();

                if(response.isSuccessful()) {
                    // For a successful response, the body and its data are read with no null
                    // check. The local image then points at the URL the server returned.
                    String newUrl = uploadImageResponse.getData().getUrl();
                    patientImage.setUrl(newUrl);
                } else {
                    // The message starts as the no-connection string resource. It is replaced by
                    // the body's message when one exists, otherwise by the HTTP reason phrase when
                    // that is not null.
                    if(response.code() != 409) {
                        String message = BaseApiController.getString(R.string.no_internet_connection);
                        if(uploadImageResponse != null && uploadImageResponse.getMessage() != null) {
                            message = uploadImageResponse.getMessage();
                        } else if(response.message() != null) {
                            message = response.message();
                        }
                        BaseApiController.postRequestFailed(tag, new Exception(message), requestStartTimeMillis);
                        // Returning here skips handleResponse, so a failed upload raises only the
                        // failure event.
                        return;
                    } else {
                        // A conflict means the image already exists on the server; treat it as uploaded.
                        // Retrofit hands the answer to a 409 over as the error body, not as body().
                        uploadImageResponse = getBaseResponse(response.errorBody(), UploadImageResponse.class);
                        // If the error body does not parse, uploadImageResponse stays null and
                        // statusCode stays 409 when handleResponse is called. For example, a
                        // parsable 409 reaches handleResponse as 200, and an unparsable one
                        // reaches it as a null response with code 409.
                        if(uploadImageResponse != null) {
                            // A conflict body may carry no data; in that case the image keeps its
                            // local URL but is still reported as status 200.
                            if(uploadImageResponse.getData() != null) {
                                String newUrl = uploadImageResponse.getData().getUrl();
                                patientImage.setUrl(newUrl);
                            }
                            // The body's status and the code handed to handleResponse are both
                            // set to 200.
                            uploadImageResponse.setStatus(200);
                            statusCode = 200;
                        }
                    }
                }

                // Every non-returning path ends here, which covers success and any 409, with the
                // error body passed along as well.
                BaseApiController.handleResponse(uploadImageResponse, response.errorBody(), tag, statusCode,
                        requestStartTimeMillis);
            }

            @Override
            public void onFailure(Call<UploadImageResponse> call, Throwable t) {
                stopTrackingCall(call);
                // A cancelled call raises no failure event. onPostApiCall still runs to balance
                // the onPreApiCall made before enqueueing.
                if(!call.isCanceled()) {
                    BaseApiController.postRequestFailed(tag, t, requestStartTimeMillis);
                } else {
                    BaseApiController.onPostApiCall();
                }
            }
        });
    }

    /**
     * A null or empty array returns without a request or event. Otherwise the bytes go in a
     * multipart field named "profile_picture" with the file name "image.jpg", always labelled
     * image/jpeg.
     */
    public static void updateUserProfilePicture(byte[] image){
        if(image == null || image.length == 0){
            return;
        }
        MultipartBody.Part body = MultipartBody.Part.createFormData("profile_picture", "image.jpg",
                RequestBody.create(MediaType.parse("image/jpeg"), image));
        UserApiService userApiService = BaseApiController.createApiService(UserApiService.class);
        enqueueAndHandleCall(userApiService.updateUserProfilePicture(getSessionId(), body),UPDATE_PROFILE_PIC);
    }

    public static void deleteUserProfilePicture(){
        UserApiService userApiService = BaseApiController.createApiService(UserApiService.class);
        enqueueAndHandleCall(userApiService.deleteUserProfilePicture(getSessionId()),DELETE_PROFILE_PIC);
    }

    /**
     * On success, the user in the response body is stored in Realm through addUser. The body is
     * used without a null check, and onFailure does nothing.
     */
    public static void setDeviceToken(SetToken token){
        UserApiService userApiService = BaseApiController.createApiService(UserApiService.class);
        Call<UserDetailsResponse> call = userApiService.setDeviceToken(getSessionId(), token);
        enqueueAndHandleCall(call,UPDATE_USER_TOKEN, new Callback<UserDetailsResponse>() {
            @Override
            public void onResponse(Call<UserDetailsResponse> call, Response<UserDetailsResponse> response) {
                UserDetailsResponse userDetailsResponse = response.body();
                if(response.isSuccessful()) {
                    RealmDatabaseHelper.getInstance(getContext()).addUser(userDetailsResponse.getData());
                }

            }

            @Override
            public void onFailure(Call<UserDetailsResponse> call, Throwable t) {

            }
        });
    }

    /**
     * No session id is sent, unlike most requests here.
     */
    public static void getUserTypes(){
        UserApiService userApiService = BaseApiController.createApiService(UserApiService.class);
        enqueueAndHandleCall(userApiService.getUserTypes(),GET_USER_TYPES);
    }

    /**
     * Like getUserTypes, this request carries no session id.
     */
    public static void getUserRanks(){
        UserApiService userApiService = BaseApiController.createApiService(UserApiService.class);
        enqueueAndHandleCall(userApiService.getUserRanks(),GET_USER_RANKS);
    }

    /**
     * The id is wrapped in a UserTypeUpdatePayload, and the result is reported under
     * UPDATE_USER_TYPE.
     */
    public static void updateUserType(long usertypeId){
        UserTypeUpdatePayload userTypeUpdatePayload = new UserTypeUpdatePayload();
        userTypeUpdatePayload.setUsertypeId(usertypeId);
        UserApiService userApiService = BaseApiController.createApiService(UserApiService.class);
        enqueueAndHandleCall(userApiService.updateUserType(getSessionId(), userTypeUpdatePayload),UPDATE_USER_TYPE);
    }
}
