/*
 * Starts advert requests with the current session id and passes each call to the shared enqueue
 * path, which posts the parsed result or a RequestFailed on the event bus, tagged with a call
 * type. Lookups by type and id share one tag with the default-advert lookup, and the user's own
 * adverts use another tag, so subscribers can tell the two lists apart.
 */
package com.cyletix.vula.webservice.controller;

import com.cyletix.vula.model.advert.AdvertResponse;
import com.cyletix.vula.webservice.service.AdvertApiService;

import retrofit2.Call;

public class AdvertApiController extends BaseApiController {

    public static final String TYPE_ADVERTS = "AdvertApiController.TYPE_ADVERTS";
    public static final String MY_ADVERTS = "AdvertApiController.MY_ADVERTS";
    /**
     * This is an alias of TYPE_ADVERTS, so default-advert results carry the same tag as type
     * lookups.
     */
    public static final String DEFAULT_ADVERTS = TYPE_ADVERTS;


    public static void getAdvertsByTypeAndId(String type, long id) {
        AdvertApiService service = createApiService(AdvertApiService.class);
        Call<AdvertResponse> call = service.getAdvertsByType(getSessionId(), type, id);
        enqueueAndHandleCall(call, TYPE_ADVERTS);
    }

    public static void getDefaultAdvert(String type) {
        AdvertApiService service = createApiService(AdvertApiService.class);
        Call<AdvertResponse> call = service.getDefaultAdvert(getSessionId(), type);
        enqueueAndHandleCall(call, TYPE_ADVERTS);
    }

    public static void getMyAdverts()
    {
        AdvertApiService service = createApiService(AdvertApiService.class);
        Call<AdvertResponse> call = service.getMyAdverts(getSessionId());
        enqueueAndHandleCall(call, MY_ADVERTS);
    }
}
