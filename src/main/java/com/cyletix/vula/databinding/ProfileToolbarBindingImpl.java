/*
 * The constructor maps the two tagged views, clears their tags, marks the root and calls
 * invalidateAll, so the first executeBindings sets the progress bar's visibility. After that,
 * setShowProgress sets bit 0x1, notifies listeners and requests a rebind, and executeBindings
 * takes and clears the flags before it applies the visibility. Every read and write of mDirtyFlags
 * after construction is inside synchronized(this), so a set that runs during a rebind does not
 * lose its bit.
 */
package com.cyletix.vula.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.databinding.DataBindingComponent;

/**
 * Slot 0 is the root Toolbar ("layout/profile_toolbar_0") and slot 1 the progress bar
 * ("binding_1"). executeBindings shows the progress bar only while showProgress is true.
 */
public class ProfileToolbarBindingImpl extends ProfileToolbarBinding  {

    @Nullable
    private static final IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        // No includes and no id'd views; both bound views are found by their tags.
        sIncludes = null;
        sViewsWithIds = null;
    }
    @NonNull
    private final Toolbar mboundView0;
    @NonNull
    private final ProgressBar mboundView1;

    public ProfileToolbarBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        // mapBindings walks the root's tags and returns one view per slot, two slots here.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 2, sIncludes, sViewsWithIds));
    }
    private ProfileToolbarBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0);
        this.mboundView0 = (Toolbar) bindings[0];
        // Once the views are held, their mapping tags are cleared, and setRootTag then marks the
        // root as belonging to this binding.
        this.mboundView0.setTag(null);
        this.mboundView1 = (ProgressBar) bindings[1];
        this.mboundView1.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // 0x1 is showProgress, 0x2 the full rebind.
                mDirtyFlags = 0x2L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        // 7 is the id the mapper's BR_NAMES gives to showProgress. Any other id returns false,
        // telling the caller this binding has no such variable.
        if (7 == variableId) {
            setShowProgress((Boolean) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setShowProgress(boolean ShowProgress) {
        this.mShowProgress = ShowProgress;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(7);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        boolean showProgress = mShowProgress;

        // 0x3 covers both a showProgress change and the full rebind, so the first pass after
        // construction always sets the visibility.
        if ((dirtyFlags & 0x3L) != 0) {
            this.mboundView1.setVisibility(showProgress ? View.VISIBLE : View.GONE);
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
