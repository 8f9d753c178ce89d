/*
 * Declares the Retrofit calls for the signed-in user's account: reading and editing their details,
 * duty status, device token and profile picture, finding referees, uploading patient images, and
 * reading or changing user types. All calls send the X-Auth-Token header except getUserTypes and
 * getUserRanks. Paths have no leading slash, so Retrofit resolves them relative to the base URL's
 * path.
 */
package com.cyletix.vula.webservice.service;

import com.cyletix.vula.model.BaseResponse;
import com.cyletix.vula.model.favourites.VerifyFavourites;
import com.cyletix.vula.model.referee.PaginatedRefereeResponse;
import com.cyletix.vula.model.referee.RefereesResponse;
import com.cyletix.vula.model.user.DeleteUserProfilePictureResponse;
import com.cyletix.vula.model.user.SetStatus;
import com.cyletix.vula.model.user.SetToken;
import com.cyletix.vula.model.user.StatusResponse;
import com.cyletix.vula.model.user.UpdateUserDetails;
import com.cyletix.vula.model.user.UpdateUserProfilePictureResponse;
import com.cyletix.vula.model.user.UpdateUserStatus;
import com.cyletix.vula.model.user.UploadImageResponse;
import com.cyletix.vula.model.user.UserDetailsResponse;
import com.cyletix.vula.model.user.UserPracticeServiceResponse;
import com.cyletix.vula.model.user.UserTypeUpdatePayload;
import com.cyletix.vula.model.user.UserTypesResponse;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Part;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * The interface API service for the user endpoints.
 */
public interface UserApiService {
  @GET("users/me/")
  Call<UserDetailsResponse> getUserDetails(@Header("X-Auth-Token") String accessToken);

  @GET("practices-and-services")
  Call<UserPracticeServiceResponse> getMyPracticesService(@Header("X-Auth-Token") String accessToken);

  /**
   * specialisationId is a primitive long, so specialisation_id is always sent; the two boxed
   * parameters are dropped when null.
   */
  @GET("get_referees")
  Call<RefereesResponse> getReferees(@Header("X-Auth-Token") String accessToken,
      @Query("own_practice") Boolean ownFacility, @Query("search") String search,
      @Query("specialisation_id") long specialisationId);

  /**
   * count and page become path segments, so count 10, page 2 and specialisationId 5 request
   * get_closest_referees/10/2/?specialisation_id=5.
   */
  @GET("get_closest_referees/{count}/{page}/")
  Call<PaginatedRefereeResponse> getClosestReferees(@Header("X-Auth-Token") String accessToken,
      @Path("count") int count, @Path("page") int page,
      @Query("specialisation_id") long specialisationId);

  @Headers("Content-Type: application/json")
  @POST("get_favourite_referees")
  Call<RefereesResponse> getFavouriteRefereees(@Header("X-Auth-Token") String accessToken,
      @Body VerifyFavourites verifyFavourites);

  /**
   * Going off duty takes a SetStatus body, while going on call below is posted with no body
   * parameter.
   */
  @POST("set_status/off_duty")
  Call<StatusResponse> setStatusOffDuty(@Header("X-Auth-Token") String accessToken,
      @Body SetStatus setStatus);

  @POST("set_status/on_call")
  Call<StatusResponse> setStatusOnCall(@Header("X-Auth-Token") String accessToken);

  /**
   * This call and the next two all PUT to users/me/; only the body type differs, so the payload
   * class decides what is sent.
   */
  @Headers("Content-Type: application/json")
  @PUT("users/me/")
  Call<UserDetailsResponse> setDeviceToken(@Header("X-Auth-Token") String accessToken,
      @Body SetToken setToken);

  @Headers("Content-Type: application/json")
  @PUT("users/me/")
  Call<UserDetailsResponse> updateUserStatus(@Header("X-Auth-Token") String accessToken,
      @Body UpdateUserStatus updateUserStatus);

  @Headers("Content-Type: application/json")
  @PUT("users/me/")
  Call<UserDetailsResponse> updateUserDetails(@Header("X-Auth-Token") String accessToken,
      @Body UpdateUserDetails updateUserDetails);

  /**
   * The caller builds the whole part, including its form field name and file name, because a
   * MultipartBody.Part parameter gets no name from the annotation.
   */
  @Multipart
  @POST("users/me/profile_picture")
  Call<UpdateUserProfilePictureResponse> updateUserProfilePicture(
      @Header("X-Auth-Token") String accessToken, @Part MultipartBody.Part file);

  @DELETE("users/me/profile_picture")
  Call<DeleteUserProfilePictureResponse> deleteUserProfilePicture(@Header("X-Auth-Token") String accessToken);

  /**
   * The image RequestBody is sent as the raw request body under the fixed image/jpeg header, and
   * patientId and reference fill the two path segments.
   */
  @Headers("Content-Type: image/jpeg")
  @POST("upload_image/{patient_id}/{reference}/")
  Call<UploadImageResponse> uploadImage(@Header("X-Auth-Token") String accessToken,
      @Path("patient_id") long patientId, @Path("reference") String reference,
      @Body RequestBody image);

  /**
   * getUserTypes and getUserRanks call different paths, usertypes and user-types, but both return
   * a UserTypesResponse and send no token.
   */
  @GET("usertypes")
  Call<UserTypesResponse> getUserTypes();

  @GET("user-types")
  Call<UserTypesResponse> getUserRanks();

  @PUT("users/me/user-type")
  Call<BaseResponse> updateUserType(@Header("X-Auth-Token") String accessToken,
      @Body UserTypeUpdatePayload userTypeUpdatePayload);
}
