package com.cyletix.vula.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.bumptech.glide.j;
import com.bumptech.glide.n.h_2;
import com.bumptech.glide.n.m;
import com.bumptech.glide.q.g_2;

import java.io.File;
import java.net.URL;

/**
 * Narrows the return types of inherited request methods to GlideRequests and GlideRequest, so
 * chained calls keep this package's types. Each cast below holds only if the inherited method
 * returns an object built by as().
 */
public class GlideRequests extends j {

    public GlideRequests(com.bumptech.glide.c_2 glide, h_2 lifecycle, m treeNode,
                         Context context) {
        super(glide, lifecycle, treeNode, context);
    }

    @Override
    protected void setRequestOptions(com.bumptech.glide.q.h_2 requestOptions) {
        // Every stored options object ends up a GlideOptions. Any other options object is copied
        // onto a fresh GlideOptions, so later code can rely on that type.
        if (requestOptions instanceof GlideOptions) {
            super.setRequestOptions(requestOptions);
        } else {
            super.setRequestOptions(new GlideOptions().apply(requestOptions));
        }
    }

    @Override
    public GlideRequests addDefaultRequestListener(
            g_2<Object> requestListener) {
        return (GlideRequests) super.addDefaultRequestListener(requestListener);
    }

    @Override
    public synchronized GlideRequests applyDefaultRequestOptions(com.bumptech.glide.q.h_2 requestOptions) {
        return (GlideRequests) super.applyDefaultRequestOptions(requestOptions);
    }

    /**
     * Builds a GlideRequest instead of the base request type, which is what lets the casts in the
     * other as and load methods succeed.
     */
    @Override
    public <ResourceType> GlideRequest<ResourceType> as(Class<ResourceType> resourceClass) {
        return new GlideRequest<>(glide, this, resourceClass, context);
    }

    @Override
    public GlideRequest<Bitmap> asBitmap() {
        return (GlideRequest<Bitmap>) super.asBitmap();
    }

    @Override
    public GlideRequest<Drawable> asDrawable() {
        return (GlideRequest<Drawable>) super.asDrawable();
    }

    @Override
    public GlideRequest<File> asFile() {
        return (GlideRequest<File>) super.asFile();
    }

    @Override
    public GlideRequest<com.bumptech.glide.load.p.g.c_2> asGif() {
        return (GlideRequest<com.bumptech.glide.load.p.g.c_2>) super.asGif();
    }

    @Override
    public GlideRequest<File> download(Object model) {
        return (GlideRequest<File>) super.download(model);
    }

    @Override
    public GlideRequest<File> downloadOnly() {
        return (GlideRequest<File>) super.downloadOnly();
    }

    @Override
    public synchronized GlideRequests setDefaultRequestOptions(com.bumptech.glide.q.h_2 requestOptions) {
        return (GlideRequests) super.setDefaultRequestOptions(requestOptions);
    }

    /**
     * The Object-returning load overloads only forward to the numbered load variants. Call those
     * directly to get a GlideRequest<Drawable> without a cast.
     */
    @Override
    public Object load(Bitmap bitmap) {
        return load_2(bitmap);
    }

    @Override
    public Object load(Drawable drawable) {
        return load_3(drawable);
    }

    @Override
    public Object load(Uri uri) {
        return load_5(uri);
    }

    @Override
    public Object load(File file) {
        return load_6(file);
    }

    @Override
    public Object load(Integer resourceId) {
        return load_7(resourceId);
    }

    @Override
    public Object load(Object model) {
        return load_10(model);
    }

    @Override
    public Object load(String string) {
        return load_4(string);
    }

    @Override
    @Deprecated
    public Object load(URL url) {
        return load_8(url);
    }

    @Override
    public Object load(byte[] model) {
        return load_9(model);
    }

    @Override
    public GlideRequest<Drawable> load_2(Bitmap bitmap) {
        return (GlideRequest<Drawable>) super.load_2(bitmap);
    }

    @Override
    public GlideRequest<Drawable> load_3(Drawable drawable) {
        return (GlideRequest<Drawable>) super.load_3(drawable);
    }

    @Override
    public GlideRequest<Drawable> load_4(String string) {
        return (GlideRequest<Drawable>) super.load_4(string);
    }

    @Override
    public GlideRequest<Drawable> load_5(Uri uri) {
        return (GlideRequest<Drawable>) super.load_5(uri);
    }

    @Override
    public GlideRequest<Drawable> load_6(File file) {
        return (GlideRequest<Drawable>) super.load_6(file);
    }

    @Override
    public GlideRequest<Drawable> load_7(Integer resourceId) {
        return (GlideRequest<Drawable>) super.load_7(resourceId);
    }

    @Override
    @Deprecated
    public GlideRequest<Drawable> load_8(URL url) {
        return (GlideRequest<Drawable>) super.load_8(url);
    }

    @Override
    public GlideRequest<Drawable> load_9(byte[] model) {
        return (GlideRequest<Drawable>) super.load_9(model);
    }

    @Override
    public GlideRequest<Drawable> load_10(Object model) {
        return (GlideRequest<Drawable>) super.load_10(model);
    }

}
