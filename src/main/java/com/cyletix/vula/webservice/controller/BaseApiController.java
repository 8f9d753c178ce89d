/*
 * Builds one shared Retrofit client and runs every API call through a single path. Enqueueing
 * records the start time, starts bandwidth sampling, tracks the call so it can be cancelled, and
 * posts RequestStarted on the event bus. Answers are delivered on the main thread. A 200 with a
 * parsed body is tagged with the call type and posted, while other statuses and transport failures
 * become a RequestFailed event with a user-facing message and a status. Every finished call stops
 * bandwidth sampling, and calls that are not cancelled also report their duration to connectivity
 * monitoring.
 */
package com.cyletix.vula.webservice.controller;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.facebook.network.connectionclass.DeviceBandwidthSampler;

import com.cyletix.vula.R;
import com.cyletix.vula.analytics.ConnectivityMonitor;
import com.cyletix.vula.analytics.CrashLogger;
import com.cyletix.vula.app.VulaApplication;
import com.cyletix.vula.main.VulaConstants;
import com.cyletix.vula.model.BaseResponse;
import com.cyletix.vula.model.RequestFailed;
import com.cyletix.vula.model.RequestStarted;
import com.cyletix.vula.model.advert.AdvertResponse;
import com.cyletix.vula.model.practice.PracticesResponse;
import com.cyletix.vula.typeadapters.AdvertAdapter;
import com.cyletix.vula.typeadapters.GsonUTCDateAdapter;
import com.cyletix.vula.typeadapters.PracticeResponseTypeAdapter;
import com.cyletix.vula.util.VulaPreferences;
import com.cyletix.vula.webservice.Reachability;
import com.cyletix.vula.webservice.VulaInterceptor;
import com.google.gson.JsonParseException;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import okhttp3.ResponseBody;
import okhttp3.OkHttpClient;

import java.io.IOException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class BaseApiController {
    private static final String TAG = BaseApiController.class.getSimpleName();

    /**
     * This status is reported for transport failures, where no HTTP answer arrived at all.
     */
    private static final int UNKNOWN_STATUS_CODE = -1;
    private static final int HTTP_SUCCESS_200 = 200;

    private static final int HTTP_CLIENT_ERROR_400 = 400;
    private static final int HTTP_CLIENT_ERROR_499 = 499;

    private static final int HTTP_SERVER_ERROR_500 = 500;
    private static final int HTTP_SERVER_ERROR_503 = 503;
    private static final int HTTP_SERVER_ERROR_599 = 599;

    private static Retrofit mRetrofit;
    /**
     * Holds calls that are enqueued but not yet answered. Entries leave when a callback runs or
     * when cancelAllCalls clears the set.
     */
    private static Set<Call<?>> activeCalls = new HashSet<>();

    public static void cancelAllCalls() {
        // The loop iterates a copy and clears the tracked set first, so removals by the cancelled
        // calls' callbacks cannot disturb it.
        Set<Call<?>> callsToCancel = new HashSet<Call<?>>();
        callsToCancel.addAll(activeCalls);
        activeCalls.clear();

        for (Call call : callsToCancel) {
            // Cancelled calls still reach onFailure, where the isCanceled check skips the
            // RequestFailed event and only stops sampling.
            call.cancel();
        }
    }

    protected static <S> S createApiService(Class<S> service) {
        return getInstance().create(service);
    }

    protected static <T> void enqueueAndHandleCall(Call<T> call, String callType) {
        enqueueAndHandleCall(call, callType, null);
    }

    /**
     * Parses the raw body as JSON into the given type. Any read or parse error, such as a non-JSON
     * error page, returns null instead of throwing. The body stream can be read only once.
     */
    static <T extends BaseResponse> T getBaseResponse(ResponseBody responseBody, Class<T> type) {
        T response = null;

        try {
            response = new Gson().fromJson(responseBody.string(), type);
        } catch (IOException | JsonParseException e) {
            // An unreadable body leaves the response null
        }

        return response;
    }

    protected static Context getContext() {
        return VulaApplication.getContext();
    }

    /**
     * The client is built on first use and the same instance is returned afterwards, so the
     * interceptor, timeouts and JSON adapters are fixed for the life of the process.
     */
    private static Retrofit getInstance() {
        if (mRetrofit == null) {
            OkHttpClient.Builder builder = new OkHttpClient().newBuilder();
            // Each timeout applies per attempt, and VulaInterceptor makes up to three attempts, so
            // a dead connection can take about 60 seconds before failing.
            builder.connectTimeout(20, TimeUnit.SECONDS);
            builder.readTimeout(20, TimeUnit.SECONDS);
            builder.writeTimeout(20, TimeUnit.SECONDS);
            builder.addInterceptor(new VulaInterceptor());

            OkHttpClient client = builder.build();

            GsonBuilder gsonBuilder = new GsonBuilder();
            gsonBuilder.registerTypeAdapter(AdvertResponse.class, new AdvertAdapter());
            gsonBuilder.registerTypeAdapter(PracticesResponse.class, new PracticeResponseTypeAdapter());
            gsonBuilder.registerTypeAdapter(Date.class, new GsonUTCDateAdapter("yyyy-MM-dd'T'HH:mm:ss"));
            gsonBuilder.setDateFormat("yyyy-MM-dd'T'HH:mm:ss");

            Gson gson = gsonBuilder.create();

            Retrofit.Builder retroBuilder = new Retrofit.Builder();
            retroBuilder.baseUrl(VulaConstants.WebService.BASE_URL);
            retroBuilder.client(client);
            retroBuilder.addConverterFactory(GsonConverterFactory.create(gson));
            // Retrofit answers on the main thread by itself only on Android, so the answers are
            // handed to the main thread here wherever the app runs.
            final Handler mainThread = new Handler(Looper.getMainLooper());
            retroBuilder.callbackExecutor(new Executor() {
                @Override
                public void execute(Runnable runnable) {
                    mainThread.post(runnable);
                }
            });

            mRetrofit = retroBuilder.build();
        }
        return mRetrofit;
    }

    public static String getSessionId() {
        String sessionId = VulaPreferences.getSessionId(VulaApplication.getContext());
        // Returns an empty string when no session is stored, so callers never pass null.
        return sessionId != null ? sessionId : "";
    }

    protected static String getString(int resId) {
        return VulaApplication.getContext().getString(resId);
    }

    /**
     * The branch is chosen by status code, and only exactly 200 with a body counts as success. The
     * error body is parsed only when no typed body arrived, which is how a 4xx answer still yields
     * the server's own message. Examples: 503 gives the maintenance text; 502 falls in 500–599 and
     * gives the server-error text with "502"; 201, 302, or a 200 with an unparseable body reach
     * the last branch and give the generic message.
     */
    static void handleResponse(BaseResponse base, ResponseBody responseBody, String type, int statusCode,
                               long requestStartTimeMillis) {
        CrashLogger.log("API [" + type + "] returned status " + statusCode + " (" +
                (System.currentTimeMillis() - requestStartTimeMillis) + "ms)");

        if (base == null && responseBody != null) {
            base = getBaseResponse(responseBody, BaseResponse.class);
        }

        if (statusCode == HTTP_SUCCESS_200 && base != null) {
            ConnectivityMonitor.logApiSuccess(System.currentTimeMillis() - requestStartTimeMillis);
            onPostApiCall();
            // The body is tagged with the call type so subscribers can tell apart responses of the
            // same class.
            base.setMethod(type);
            EventBus.getDefault().post(base);
        } else if (statusCode >= HTTP_CLIENT_ERROR_400 && statusCode <= HTTP_CLIENT_ERROR_499) {
            // Uses the server's message and status when the error body parsed; otherwise it falls
            // back to the generic text with status 500.
            postRequestFailed(base, type, requestStartTimeMillis);
        } else if (statusCode == HTTP_SERVER_ERROR_503) {
            postRequestFailed(getString(R.string.message_text_server_undergoing_maintenance),
                    type, HTTP_SERVER_ERROR_503, requestStartTimeMillis);
        } else if (statusCode >= HTTP_SERVER_ERROR_500 && statusCode <= HTTP_SERVER_ERROR_599) {
            postRequestFailed(VulaApplication.getContext().getString(R.string.message_text_server_error, "" + statusCode),
                    type, statusCode, requestStartTimeMillis);
        } else {
            postRequestFailed(type, statusCode, requestStartTimeMillis);
        }
    }

    /**
     * Timeouts and socket errors are kept out of crash reports. VulaInterceptor turns every
     * exhausted retry into a SocketTimeoutException, so those failures are never recorded.
     */
    static boolean isCrashlyticsLoggableException(Throwable e) {
        if (e instanceof SocketTimeoutException) {
            return false;
        }

        if (e instanceof SocketException) {
            return false;
        }

        return true;
    }

    /**
     * Ends the bandwidth sampling that onPreApiCall started; each call's success or failure path
     * calls this exactly once.
     */
    protected static long onPostApiCall() {
        DeviceBandwidthSampler.getInstance().stopSampling();

        return System.currentTimeMillis();
    }

    /**
     * Starts bandwidth sampling for a request, and the returned time becomes the request's start
     * time.
     */
    protected static long onPreApiCall() {
        DeviceBandwidthSampler.getInstance().startSampling();

        return System.currentTimeMillis();
    }

    private static void postRequestFailed(BaseResponse base, String type, long requestStartTimeMillis) {
        String message;
        int status;

        if (base != null) {
            message = base.getMessage();
            status = base.getStatus();

            CrashLogger.log("API response message: [" + message + "] - (status " + status + ")");
        } else {
            message = getString(R.string.message_text_generic_web);
            status = HTTP_SERVER_ERROR_500;

            CrashLogger.log("API response message not received. Mapping status to " + HTTP_SERVER_ERROR_500 + ".");
        }

        postRequestFailed(message, type, status, requestStartTimeMillis);
    }

    protected static <T> void stopTrackingCall(Call<T> call) {
        activeCalls.remove(call);
    }

    protected static <T> void trackCall(Call<T> call) {
        activeCalls.add(call);
    }

    /**
     * The caller's callback runs before the shared handling, so its side effects, such as storing
     * the session on login, happen before the shared event is posted. Both callbacks arrive on the
     * main thread through the executor set in getInstance.
     */
    protected static <T> void enqueueAndHandleCall(Call<T> call, final String type, final retrofit2.Callback<T> callback) {
        final long requestStartTimeMillis = onPreApiCall();

        trackCall(call);

        EventBus.getDefault().post(new RequestStarted(type));

        call.enqueue(new retrofit2.Callback<T>() {
            @Override
            public void onFailure(Call<T> call, Throwable t) {
                stopTrackingCall(call);

                // A cancelled call posts nothing and only ends sampling, so cancelAllCalls stays
                // silent to subscribers.
                if (!call.isCanceled()) {
                    if (callback != null) {
                        callback.onFailure(call, t);
                    }

                    postRequestFailed(type, t, requestStartTimeMillis);
                } else {
                    onPostApiCall();
                }
            }

            @Override
            public void onResponse(Call<T> call, Response<T> response) {
                stopTrackingCall(call);

                if (callback != null) {
                    callback.onResponse(call, response);
                }

                // Every call routed here must declare a BaseResponse body type, or this cast
                // fails. For a non-2xx answer the body is null, which sends handleResponse to the
                // error body instead.
                handleResponse((BaseResponse) response.body(), response.errorBody(), type, response.code(), requestStartTimeMillis);
            }
        });
    }

    private static void postRequestFailed(String type, int status, long requestStartTimeMillis) {
        postRequestFailed(getString(R.string.message_text_generic_web), type, status, requestStartTimeMillis);
    }

    /**
     * The message stays empty when the device is offline. Subscribers can therefore tell an
     * offline failure (empty message, status -1) from an unexpected one.
     */
    static void postRequestFailed(String type, Throwable t, long requestStartTimeMillis) {
        String errorMessage = "";

        if (Reachability.isNetworkAvailable()) {
            errorMessage = getString(R.string.message_text_unexpected_error);

            CrashLogger.log("Setting error message to [" + errorMessage + "]");
        }

        StringBuilder message = new StringBuilder();
        message.append(type);
        message.append(" network error: ");
        message.append(t.getMessage());

        t.printStackTrace();

        // A failure inside the crash reporter is swallowed, so the RequestFailed event is still
        // posted.
        try {
            if (isCrashlyticsLoggableException(t)) {
                com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException(t);
            }

        } catch (RuntimeException error) {
            String msg2 = "Error logging non-fatal: " + error.toString();
        }

        postRequestFailed(errorMessage, type, UNKNOWN_STATUS_CODE, requestStartTimeMillis);
    }

    /**
     * Every failure path ends here: it logs the duration and status, stops sampling, and posts one
     * RequestFailed carrying the status, message and call type.
     */
    private static void postRequestFailed(String message, String type, int status, long requestStartTimeMillis) {

        long duration = System.currentTimeMillis() - requestStartTimeMillis;

        ConnectivityMonitor.logApiFailure(duration, String.valueOf(status));

        CrashLogger.log("API [" + type + "] failed with message [" + message + "] (status " + status + ")");

        onPostApiCall();

        RequestFailed requestFailed = new RequestFailed();
        requestFailed.setStatus(status);
        requestFailed.setMessage(message);
        requestFailed.setMethod(type);

        EventBus.getDefault().post(requestFailed);
    }

}
