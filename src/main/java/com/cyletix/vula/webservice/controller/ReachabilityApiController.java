/*
 * Sends a bare ping request with no session id and reports it under the PING tag through
 * enqueueAndHandleCall.
 */
package com.cyletix.vula.webservice.controller;

import com.cyletix.vula.webservice.service.ReachabilityApiService;

import retrofit2.Call;

public class ReachabilityApiController extends BaseApiController {
    public static final String PING = "PING";

    public static void ping() {
        Call<?> call = BaseApiController.createApiService(ReachabilityApiService.class).ping();
        enqueueAndHandleCall(call, PING);
    }
}
