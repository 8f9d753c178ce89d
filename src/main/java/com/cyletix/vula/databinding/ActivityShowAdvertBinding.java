/*
 * Declares the public view fields of the activity_show_advert layout and the static factories that
 * inflate or bind it, each casting what ViewDataBinding returns for that layout id. Overloads
 * without a component pass DataBindingUtil.getDefaultComponent(); the deprecated ones take the
 * component from the caller.
 */
package com.cyletix.vula.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.DataBindingUtil;

import com.cyletix.vula.R;

@SuppressWarnings("unchecked")
public abstract class ActivityShowAdvertBinding extends ViewDataBinding {

    @NonNull
    public final LinearLayout advertContainer;
    @NonNull
    public final LinearLayout advertView;
    @NonNull
    public final Button buttonVulaHomepage;
    @NonNull
    public final Toolbar toolbar;

    /**
     * A subclass passes in the views it found in the inflated tree; the fields are final and set
     * only here.
     */
    protected ActivityShowAdvertBinding(Object _bindingComponent, View _root, int _localFieldCount
        , LinearLayout advertContainer
        , LinearLayout advertView
        , Button buttonVulaHomepage
        , Toolbar toolbar
    ) {
        super(_bindingComponent, _root, _localFieldCount);
        this.advertContainer = advertContainer;
        this.advertView = advertView;
        this.buttonVulaHomepage = buttonVulaHomepage;
        this.toolbar = toolbar;
    }

    @NonNull
    public static ActivityShowAdvertBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        // Delegates using DataBindingUtil.getDefaultComponent() as the binding component.
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    @Deprecated
    public static ActivityShowAdvertBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object _bindingComponent) {
        // attachToRoot follows LayoutInflater rules: true adds the new view to root, false only
        // uses root for layout parameters.
        return (ActivityShowAdvertBinding)ViewDataBinding.inflateInternal(inflater, R.layout.activity_show_advert, root, attachToRoot, _bindingComponent);
    }


    @NonNull
    @Deprecated
    public static ActivityShowAdvertBinding inflate(@NonNull LayoutInflater inflater, @Nullable Object _bindingComponent) {
        // Inflates with no parent and without attaching, so the caller must add the root view to a
        // hierarchy.
        return (ActivityShowAdvertBinding)ViewDataBinding.inflateInternal(inflater, R.layout.activity_show_advert, null, false, _bindingComponent);
    }
    @NonNull
    public static ActivityShowAdvertBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }
    

    /**
     * Binds to a view that is already inflated instead of creating one; the view should come from
     * activity_show_advert.
     */
    public static ActivityShowAdvertBinding bind(@NonNull View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }
    @Deprecated
    public static ActivityShowAdvertBinding bind(@NonNull View view, @Nullable Object _bindingComponent) {
        // The layout id tells the base class which binding to build for this view.
        return (ActivityShowAdvertBinding)bind(_bindingComponent, view, R.layout.activity_show_advert);
    }
}
