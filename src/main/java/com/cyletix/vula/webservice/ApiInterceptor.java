/*
 * Lets an installed hook answer an OkHttp call in place of the network.
 */
package com.cyletix.vula.webservice;

import okhttp3.Response;
import okhttp3.Call;

public interface ApiInterceptor {
    Response intercept(Call call);
}
