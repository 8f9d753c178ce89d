/*
 * Wraps Glide's static entry points in one class. Its with overloads return the app's
 * GlideRequests type instead of Glide's plain request manager, and the other methods pass their
 * arguments straight through to Glide.
 */
package com.cyletix.vula.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;

import java.io.File;

/**
 * Static entry points that forward to Glide.
 */
public final class GlideApp {
  /**
   * The private constructor means the class only exposes static methods and is never instantiated.
   */
  private GlideApp() { }

  @Deprecated
  @SuppressLint("VisibleForTests")
  public static void init(Glide glide) {
    Glide.init(glide);
  }

  public static Glide get(Context context) {
    return Glide.get(context);
  }

  @SuppressLint("VisibleForTests")
  public static void tearDown() {
    Glide.tearDown();
  }

  public static File getPhotoCacheDir(Context context) {
    return Glide.getPhotoCacheDir(context);
  }

  /**
   * Works like the one-argument form, but the caller chooses the cache directory name.
   */
  public static File getPhotoCacheDir(Context context, String cacheName) {
    return Glide.getPhotoCacheDir(context, cacheName);
  }

  public static GlideRequests with(Context context) {
    // This cast throws ClassCastException if Glide returns anything other than GlideRequests. The
    // same applies to each with overload.
    return (GlideRequests) Glide.with(context);
  }

  public static GlideRequests with(Activity activity) {
    return (GlideRequests) Glide.with(activity);
  }

  public static GlideRequests with(androidx.fragment.app.FragmentActivity activity) {
    return (GlideRequests) Glide.with(activity);
  }

  public static GlideRequests with(Fragment fragment) {
    return (GlideRequests) Glide.with(fragment);
  }

  @Deprecated
  public static GlideRequests with(android.app.Fragment fragment) {
    return (GlideRequests) Glide.with(fragment);
  }

  /**
   * Glide finds the Fragment or Activity that holds the view, so requests follow that host's
   * lifecycle.
   */
  public static GlideRequests with(View view) {
    return (GlideRequests) Glide.with(view);
  }

  @SuppressLint("VisibleForTests")
  public static void init(Context context, GlideBuilder builder) {
    Glide.init(context, builder);
  }
}
