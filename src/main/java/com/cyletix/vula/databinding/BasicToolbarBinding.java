/*
 * Declares the basic_toolbar binding, whose only view is the Toolbar, and the static ways to
 * inflate that layout or bind an existing view. Overloads without a component pass
 * DataBindingUtil.getDefaultComponent(), and each path casts what ViewDataBinding returns for the
 * basic_toolbar layout id.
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
public abstract class BasicToolbarBinding extends ViewDataBinding {

    @NonNull
    public final Toolbar toolbar;

    /**
     * The implementation supplies the Toolbar it mapped; the field is final and assigned only
     * here.
     */
    protected BasicToolbarBinding(Object _bindingComponent, View _root, int _localFieldCount
        , Toolbar toolbar
    ) {
        super(_bindingComponent, _root, _localFieldCount);
        this.toolbar = toolbar;
    }


    @NonNull
    public static BasicToolbarBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        // Delegates using DataBindingUtil.getDefaultComponent() as the binding component.
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    @Deprecated
    public static BasicToolbarBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object _bindingComponent) {
        // With attachToRoot false, root only provides layout parameters and the caller adds the
        // view.
        return (BasicToolbarBinding)ViewDataBinding.inflateInternal(inflater, R.layout.basic_toolbar, root, attachToRoot, _bindingComponent);
    }


    @NonNull
    @Deprecated
    public static BasicToolbarBinding inflate(@NonNull LayoutInflater inflater, @Nullable Object _bindingComponent) {
        // Inflates without a parent, so layout parameters from a container are not applied.
        return (BasicToolbarBinding)ViewDataBinding.inflateInternal(inflater, R.layout.basic_toolbar, null, false, _bindingComponent);
    }
    @NonNull
    public static BasicToolbarBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }
    

    /**
     * Wraps a view that already exists instead of inflating a new one.
     */
    public static BasicToolbarBinding bind(@NonNull View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }
    @Deprecated
    public static BasicToolbarBinding bind(@NonNull View view, @Nullable Object _bindingComponent) {
        // The basic_toolbar layout id tells the base class which binding to create.
        return (BasicToolbarBinding)bind(_bindingComponent, view, R.layout.basic_toolbar);
    }
}
