/*
 * Declares the typed view fields and the bindable state for the activity_settings layout, and
 * exposes static factories that inflate or bind that layout. The profile toolbar is a nested
 * binding. The constructor registers it as a contained binding, so it updates along with this one.
 * Each bindable value has a getter that returns the stored field and an abstract setter, so a
 * concrete subclass decides how a new value reaches the views. All the factories pass
 * DataBindingUtil's default component unless the caller gives a component.
 */
package com.cyletix.vula.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.DataBindingUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.cyletix.vula.R;
import com.cyletix.vula.model.practice.Practice;
import com.cyletix.vula.model.user.User;
import com.cyletix.vula.widget.FormDropdown;
import com.cyletix.vula.widget.FormEditorFooter;
import com.cyletix.vula.widget.FormTextField;

public abstract class ActivitySettingsBinding extends ViewDataBinding {
  @NonNull
  public final TextView canAcceptReferralsTv;

  @NonNull
  public final TextView changePictureButton;

  @NonNull
  public final TextView changePictureDescription;

  @NonNull
  public final View divider;

  @NonNull
  public final FormTextField emailEditor;

  @NonNull
  public final TextView emailText;

  @NonNull
  public final FormTextField firstNameEditor;

  @NonNull
  public final FormDropdown imageSizeDropdown;

  @NonNull
  public final FormTextField mobileEditor;

  @NonNull
  public final ImageView profilePicture;

  @NonNull
  public final RecyclerView referralsCentersRecycler;

  @NonNull
  public final ScrollView scrollView;

  @NonNull
  public final FormEditorFooter settingsFooter;

  @NonNull
  public final FormTextField surnameEditor;

  /**
   * A binding of its own, not a View; it is linked to this binding in the constructor.
   */
  @NonNull
  public final ProfileToolbarBinding toolbar;

  @NonNull
  public final FormTextField userTypeText;

  /**
   * Holds the last value given to setImageSize; it is null until set.
   */
  @Bindable
  protected String mImageSize;

  /**
   * The three click listeners are null until set; what the layout does with a null listener
   * depends on its expressions.
   */
  @Bindable
  protected View.OnClickListener mOnChangePictureClickListener;

  @Bindable
  protected View.OnClickListener mOnCheckForNewVersionClickListener;

  @Bindable
  protected View.OnClickListener mOnVersionClickListener;

  @Bindable
  protected Practice mPractice;

  /**
   * A primitive, so it reads false until setShowProgress is called.
   */
  @Bindable
  protected boolean mShowProgress;

  @Bindable
  protected User mUser;

  @Bindable
  protected String mVersion;

  /**
   * The view arguments arrive in alphabetical order by field name, so callers must pass them in
   * that exact order.
   */
  protected ActivitySettingsBinding(Object _bindingComponent, View _root, int _localFieldCount,
      TextView canAcceptReferralsTv, TextView changePictureButton, TextView changePictureDescription,
      View divider, FormTextField emailEditor, TextView emailText, FormTextField firstNameEditor,
      FormDropdown imageSizeDropdown, FormTextField mobileEditor, ImageView profilePicture,
      RecyclerView referralsCentersRecycler, ScrollView scrollView, FormEditorFooter settingsFooter,
      FormTextField surnameEditor, ProfileToolbarBinding toolbar, FormTextField userTypeText) {
    // The superclass constructor records the component, root and local field count before any view
    // field is assigned.
    super(_bindingComponent, _root, _localFieldCount);
    this.canAcceptReferralsTv = canAcceptReferralsTv;
    this.changePictureButton = changePictureButton;
    this.changePictureDescription = changePictureDescription;
    this.divider = divider;
    this.emailEditor = emailEditor;
    this.emailText = emailText;
    this.firstNameEditor = firstNameEditor;
    this.imageSizeDropdown = imageSizeDropdown;
    this.mobileEditor = mobileEditor;
    this.profilePicture = profilePicture;
    this.referralsCentersRecycler = referralsCentersRecycler;
    this.scrollView = scrollView;
    this.settingsFooter = settingsFooter;
    this.surnameEditor = surnameEditor;
    this.toolbar = toolbar;
    // Registers the nested toolbar binding so that it takes part in this binding's pending-binding
    // checks and execution.
    setContainedBinding(this.toolbar);
    this.userTypeText = userTypeText;
  }

  /**
   * Abstract: the subclass stores the value in mImageSize and may request a rebind.
   */
  public abstract void setImageSize(@Nullable String imageSize);

  /**
   * Returns the last stored value and computes nothing from the views.
   */
  @Nullable
  public String getImageSize() {
    return mImageSize;
  }

  public abstract void setOnChangePictureClickListener(@Nullable View.OnClickListener onChangePictureClickListener);

  @Nullable
  public View.OnClickListener getOnChangePictureClickListener() {
    return mOnChangePictureClickListener;
  }

  public abstract void setOnCheckForNewVersionClickListener(@Nullable View.OnClickListener onCheckForNewVersionClickListener);

  @Nullable
  public View.OnClickListener getOnCheckForNewVersionClickListener() {
    return mOnCheckForNewVersionClickListener;
  }

  public abstract void setOnVersionClickListener(@Nullable View.OnClickListener onVersionClickListener);

  @Nullable
  public View.OnClickListener getOnVersionClickListener() {
    return mOnVersionClickListener;
  }

  public abstract void setPractice(@Nullable Practice practice);

  @Nullable
  public Practice getPractice() {
    return mPractice;
  }

  /**
   * The getter below uses the get prefix, not is, to match the property name showProgress.
   */
  public abstract void setShowProgress(boolean showProgress);

  public boolean getShowProgress() {
    return mShowProgress;
  }

  public abstract void setUser(@Nullable User user);

  @Nullable
  public User getUser() {
    return mUser;
  }

  public abstract void setVersion(@Nullable String version);

  @Nullable
  public String getVersion() {
    return mVersion;
  }

  /**
   * With attachToRoot false and a non-null root, the root is only used to build layout params.
   */
  @NonNull
  public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // Delegates to the deprecated overload, passing DataBindingUtil.getDefaultComponent() as the component.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and does not attach the result.
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  /**
   * This method receives DataBindingComponent instance as type Object instead of 
   * type DataBindingComponent to avoid linking dependencies to artifacts that depend 
   * on DataBinding. 
   * 
   * @deprecated Use {@link #inflate(LayoutInflater, ViewGroup, boolean)}
   */
  @Deprecated
  @NonNull
  @SuppressWarnings("unchecked")
  public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // activity_settings is inflated and its binding built in one step; the generic result is
    // narrowed by the declared return type, which is why unchecked warnings are suppressed.
    return ViewDataBinding.inflateInternal(inflater, R.layout.activity_settings, root, attachToRoot, component);
  }

  /**
   * This method receives DataBindingComponent instance as type Object instead of 
   * type DataBindingComponent to avoid linking dependencies to artifacts that depend 
   * on DataBinding. 
   * 
   * @deprecated Use {@link #inflate(LayoutInflater)}
   */
  @Deprecated
  @NonNull
  @SuppressWarnings("unchecked")
  public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // A null parent means the root view's layout params from the XML are not applied until a
    // parent adds it.
    return ViewDataBinding.inflateInternal(inflater, R.layout.activity_settings, null, false, component);
  }

  @NonNull
  public static ActivitySettingsBinding bind(@NonNull View view) {
    // The view must be the root of an inflated activity_settings layout.
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  /**
   * This method receives DataBindingComponent instance as type Object instead of 
   * type DataBindingComponent to avoid linking dependencies to artifacts that depend 
   * on DataBinding. 
   * 
   * @deprecated Use {@link #bind(View)}
   */
  @Deprecated
  @NonNull
  @SuppressWarnings("unchecked")
  public static ActivitySettingsBinding bind(@NonNull View view, @Nullable Object component) {
    // The cast is needed because the superclass bind returns a general ViewDataBinding.
    return (ActivitySettingsBinding)bind(component, view, R.layout.activity_settings);
  }
}
