/*
 * Declares the basic_toolbar_light binding, exposing its Toolbar and the static methods that
 * inflate that layout or bind a view already inflated from it. Overloads without a component use
 * DataBindingUtil.getDefaultComponent(); every path casts what ViewDataBinding returns for the
 * basic_toolbar_light layout id.
 */
package com.cyletix.vula.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.DataBindingUtil;

import com.cyletix.vula.R;

@SuppressWarnings("unchecked")
public abstract class BasicToolbarLightBinding extends ViewDataBinding {

    @NonNull
    public final Toolbar toolbar;

    /**
     * Receives the Toolbar already found by the implementation; the field is final and set once.
     */
    protected BasicToolbarLightBinding(Object _bindingComponent, View _root, int _localFieldCount
        , Toolbar toolbar
    ) {
        super(_bindingComponent, _root, _localFieldCount);
        this.toolbar = toolbar;
    }


    @NonNull
    public static BasicToolbarLightBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        // Delegates using DataBindingUtil.getDefaultComponent() as the binding component.
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    @Deprecated
    public static BasicToolbarLightBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object _bindingComponent) {
        // attachToRoot true adds the new view to root; false uses root only for layout parameters.
        return (BasicToolbarLightBinding)ViewDataBinding.inflateInternal(inflater, R.layout.basic_toolbar_light, root, attachToRoot, _bindingComponent);
    }


    @NonNull
    @Deprecated
    public static BasicToolbarLightBinding inflate(@NonNull LayoutInflater inflater, @Nullable Object _bindingComponent) {
        // Passes no parent and does not attach, leaving placement to the caller.
        return (BasicToolbarLightBinding)ViewDataBinding.inflateInternal(inflater, R.layout.basic_toolbar_light, null, false, _bindingComponent);
    }
    @NonNull
    public static BasicToolbarLightBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }
    

    /**
     * Binds an existing view; it should come from basic_toolbar_light.
     */
    public static BasicToolbarLightBinding bind(@NonNull View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }
    @Deprecated
    public static BasicToolbarLightBinding bind(@NonNull View view, @Nullable Object _bindingComponent) {
        // The layout id selects which binding the base class builds for the view.
        return (BasicToolbarLightBinding)bind(_bindingComponent, view, R.layout.basic_toolbar_light);
    }
}
