package com.cyletix.vula.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.UiThread;
import androidx.appcompat.widget.Toolbar;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.DataBindingUtil;

import com.cyletix.vula.R;
import com.cyletix.vula.widget.IconButton;
import com.cyletix.vula.widget.RecyclerViewWithTouch;

/**
 * Binding for activity_form_editor. Its three view fields are fixed once the constructor has run.
 */
public abstract class ActivityFormEditorBinding extends ViewDataBinding {
  @NonNull
  public final IconButton chatButton;

  @NonNull
  public final RecyclerViewWithTouch listView;

  @NonNull
  public final Toolbar toolbar;

  /**
   * The argument order must match what the Impl subclass passes in from its bindings array.
   */
  protected ActivityFormEditorBinding(Object _bindingComponent, View _root, int _localFieldCount,
      IconButton chatButton, RecyclerViewWithTouch listView, Toolbar toolbar) {
    super(_bindingComponent, _root, _localFieldCount);
    this.chatButton = chatButton;
    this.listView = listView;
    this.toolbar = toolbar;
  }

  @NonNull
  public static ActivityFormEditorBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // Delegates to the deprecated overload, passing DataBindingUtil.getDefaultComponent() as the component.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  public static ActivityFormEditorBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes a null root and does not attach, so the caller must add the returned root view
    // itself.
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
  public static ActivityFormEditorBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.inflateInternal(inflater, R.layout.activity_form_editor, root, attachToRoot, component);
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
  public static ActivityFormEditorBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // With a null root, layout parameters from the layout's root element are not resolved against
    // a parent.
    return ViewDataBinding.inflateInternal(inflater, R.layout.activity_form_editor, null, false, component);
  }

  @NonNull
  @UiThread
  public static ActivityFormEditorBinding bind(@NonNull View view) {
    // Takes the component from DataBindingUtil.getDefaultComponent(), as the inflate overloads do.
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
  public static ActivityFormEditorBinding bind(@NonNull View view, @Nullable Object component) {
    // The cast only holds when the view was inflated from activity_form_editor.
    return (ActivityFormEditorBinding)bind(component, view, R.layout.activity_form_editor);
  }
}
