/*
 * Registers Glide's OkHttp integration so that images Glide fetches by GlideUrl go through an
 * OkHttp client with 20-second connect, read and write timeouts and a VulaInterceptor on each
 * request.
 */
package com.cyletix.vula.util;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Registry;
import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.integration.okhttp3.OkHttpUrlLoader;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.module.AppGlideModule;
import com.cyletix.vula.webservice.VulaInterceptor;

import okhttp3.OkHttpClient;

import java.io.InputStream;
import java.util.concurrent.TimeUnit;

@GlideModule
public class CustomGlideModule extends AppGlideModule {
    @Override
    public void registerComponents(Context context, Glide glide, Registry registry) {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.connectTimeout(20, TimeUnit.SECONDS);
        builder.readTimeout(20, TimeUnit.SECONDS);
        builder.writeTimeout(20, TimeUnit.SECONDS);
        builder.addInterceptor(new VulaInterceptor());
        OkHttpClient myOkHttpClient = builder.build();
        OkHttpUrlLoader.Factory factory = new OkHttpUrlLoader.Factory(myOkHttpClient);
        // replace removes the existing GlideUrl to InputStream loaders, so these loads no longer
        // use Glide's default network stack.
        glide.getRegistry().replace(GlideUrl.class, InputStream.class, factory);
    }
}
