/*
 * The static inflate and bind factories all end in ViewDataBinding.inflateInternal or bind with
 * R.layout.profile_toolbar, which the app's DataBinderMapperImpl turns into a
 * ProfileToolbarBindingImpl typed as this class. The forms without a component pass
 * DataBindingUtil.getDefaultComponent(). mShowProgress holds the value that the subclass's setter
 * writes and its executeBindings reads.
 */
package com.cyletix.vula.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.cyletix.vula.R;

/**
 * Abstract holder for profile_toolbar: a Toolbar whose progress bar follows showProgress. The
 * progress bar has no id, so only the variable is exposed here. ProfileToolbarBindingImpl supplies
 * the binding behaviour.
 */
@SuppressWarnings("unchecked")
public abstract class ProfileToolbarBinding extends ViewDataBinding {

    @Bindable
    protected boolean mShowProgress;

    /**
     * _localFieldCount is the number of observable fields the subclass watches;
     * ProfileToolbarBindingImpl passes 0.
     */
    protected ProfileToolbarBinding(Object _bindingComponent, View _root, int _localFieldCount) {
        super(_bindingComponent, _root, _localFieldCount);
    }

    public abstract void setShowProgress(boolean showProgress);

    public boolean getShowProgress() {
        return mShowProgress;
    }

    @NonNull
    public static ProfileToolbarBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    @Deprecated
    public static ProfileToolbarBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object _bindingComponent) {
        // With attachToRoot true the inflated views are added to root. The cast holds only because
        // the mapper builds ProfileToolbarBindingImpl for this layout id.
        return (ProfileToolbarBinding)ViewDataBinding.inflateInternal(inflater, R.layout.profile_toolbar, root, attachToRoot, _bindingComponent);
    }

    @NonNull
    @Deprecated
    public static ProfileToolbarBinding inflate(@NonNull LayoutInflater inflater, @Nullable Object _bindingComponent) {
        return (ProfileToolbarBinding)ViewDataBinding.inflateInternal(inflater, R.layout.profile_toolbar, null, false, _bindingComponent);
    }

    @NonNull
    public static ProfileToolbarBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    /**
     * The view must be the root of profile_toolbar, or the cast fails.
     */
    public static ProfileToolbarBinding bind(@NonNull View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    public static ProfileToolbarBinding bind(@NonNull View view, @Nullable Object _bindingComponent) {
        return (ProfileToolbarBinding)bind(_bindingComponent, view, R.layout.profile_toolbar);
    }
}
