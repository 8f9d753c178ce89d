/*
 * Runs each OkHttp request up to three times, retrying only failures treated as transient:
 * timeouts, unknown hosts, refused connections, TLS handshake failures, end of stream, and IO or
 * service errors whose message matches one of the listed substrings. Any other IOException is
 * rethrown at once, without retrying. When every attempt fails, the last error is logged and a
 * SocketTimeoutException is thrown, so callers see one failure type for all retried errors. A
 * static ApiInterceptor, once set, replaces all of this and answers the call directly.
 */
package com.cyletix.vula.webservice;

import com.cyletix.vula.analytics.CrashLogger;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Interceptor;

import java.io.EOFException;
import java.io.IOException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.net.UnknownServiceException;

import javax.net.ssl.SSLHandshakeException;

public class VulaInterceptor implements Interceptor {
    private static final String TAG = VulaInterceptor.class.getSimpleName();

    /**
     * These are matched with contains, so an exception message only needs to include one of them
     * to be retried.
     */
    private static String[] expectedIOExceptions =
            new String[]{"Unexpected response code for CONNECT: " + // Proxy failure
                    HttpURLConnection.HTTP_UNAVAILABLE,
                    "unexpected end of stream on Connection",
                    "Failed to authenticate with proxy"}; // Proxy failure

    private static String[] expectedServiceExceptions =
            new String[]{"CLEARTEXT communication"};

    /**
     * This is the total number of attempts including the first, not extra retries after it.
     */
    private static final int CONNECTION_RETRIES = 3;
    /**
     * It is static, so installing one affects every VulaInterceptor instance; null means requests
     * go to the network.
     */
    private static ApiInterceptor interceptor;

    public static ApiInterceptor getInterceptor() {
        return interceptor;
    }

    private void logException(Exception e, int connectionAttempt) {
        String exceptionName = e.getClass().getName();
        CrashLogger.log(exceptionName + " (attempt " + connectionAttempt + ")");
    }

    public static void setInterceptor(ApiInterceptor interceptor) {
        VulaInterceptor.interceptor = interceptor;
    }

    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException {
        // An installed hook bypasses the retry loop and logging; its response is returned
        // unchanged.
        if (interceptor != null) {
            return interceptor.intercept(chain.call());
        }

        Request request = chain.request();

        chain.call();

        Response response = null;
        int connectionAttempt = 0;
        Exception lastException = null;

        do {
            connectionAttempt++;

            // The specific catches must stay above the IOException catch, because Java rejects a
            // subclass catch after its superclass. Their order decides which exceptions are
            // retried without a message check.
            try {
                // Each attempt reuses the same request. A successful proceed makes response
                // non-null, which ends the loop.
                response = chain.proceed(request);
            } catch (SocketTimeoutException e) {
                lastException = e;
                logException(e, connectionAttempt);
            } catch (UnknownHostException e) {
                lastException = e;
                logException(e, connectionAttempt);
            } catch (ConnectException e) {
                lastException = e;
                logException(e, connectionAttempt);
            } catch (SSLHandshakeException e) {
                lastException = e;
                logException(e, connectionAttempt);
            } catch (EOFException e) {
                lastException = e;
                logException(e, connectionAttempt);
            } catch (UnknownServiceException e) {
                // Only a message containing an expected substring is retried. A null message never
                // matches, so that exception is rethrown.
                boolean expected = false;
                for (String expectedMessage : expectedServiceExceptions) {
                    if (e.getMessage() != null && e.getMessage().contains(expectedMessage)) {
                        lastException = e;
                        logException(e, connectionAttempt);
                        expected = true;
                    }
                }
                if (!expected)
                    throw e;
            } catch (IOException e) {
                // This catch receives only the IOExceptions not caught by the narrower types
                // above.
                boolean expected = false;
                for (String expectedMessage : expectedIOExceptions) {
                    if (e.getMessage() != null && e.getMessage().contains(expectedMessage)) {
                        lastException = e;
                        logException(e, connectionAttempt);
                        expected = true;
                    }
                }
                if (!expected)
                    throw e;
            }
        } while (response == null && connectionAttempt < CONNECTION_RETRIES);

        // Example: three timeouts in a row leave response null with connectionAttempt at 3, so the
        // loop stops and this branch throws.
        if (response == null) {
            if (lastException != null) {
                CrashLogger.log("API call failed with exception [" + lastException.toString() + "]");
                // This only changes the log text; every exhausted path throws the same
                // SocketTimeoutException below.
                if (lastException instanceof UnknownHostException) {
                    CrashLogger.log("Remapping to a SocketTimeoutException");
                }
            }
            else {
                // This is reached only if proceed returned null on every attempt without throwing.
                CrashLogger.log("Failing API call with SocketTimeoutException due to no response");
            }

            //Always throw a SocketTimeoutException
            throw new SocketTimeoutException();
        }

        return response;
    }

}
