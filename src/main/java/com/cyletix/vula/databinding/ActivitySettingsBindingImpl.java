/*
 * Binds the settings screen's views to a User, a Practice, a version string, three click listeners
 * and a progress flag, and drives the included profile toolbar binding. Each setter stores its
 * value, ORs one bit into mDirtyFlags under the instance lock and asks for a rebind.
 * executeBindings later takes and clears those bits, derives display values, and updates only the
 * views whose bits were set. The practice field's visibility depends on both user and practice, so
 * a change to either recomputes it. Toolbar changes arrive through onFieldChange, and every pass
 * ends by running the toolbar's own pending bindings.
 */
package com.cyletix.vula.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.lifecycle.LifecycleOwner;
import androidx.recyclerview.widget.RecyclerView;

import com.cyletix.vula.R;
import com.cyletix.vula.model.practice.Practice;
import com.cyletix.vula.model.user.User;
import com.cyletix.vula.util.DataBindingHelper;
import com.cyletix.vula.widget.FormDropdown;
import com.cyletix.vula.widget.FormEditorFooter;
import com.cyletix.vula.widget.FormTextField;

public class ActivitySettingsBindingImpl extends ActivitySettingsBinding {

    /**
     * Describes the one included layout: slot 11 of the 21-slot bindings array holds the
     * profile_toolbar binding, placed under the view at index 0.
     */
    private static final IncludedLayouts sIncludes;
    private static final SparseIntArray sViewsWithIds;

    static {
        sIncludes = new IncludedLayouts(21);
        sIncludes.setIncludes(0, new String[]{"profile_toolbar"}, new int[]{11}, new int[]{R.layout.profile_toolbar});
        // Maps plain view ids to slots 12 to 20 of the bindings array; the constructor hands these
        // views to the parent as fields, and no expression in executeBindings updates them.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.scroll_view, 12);
        sViewsWithIds.put(R.id.change_picture_button, 13);
        sViewsWithIds.put(R.id.change_picture_description, 14);
        sViewsWithIds.put(R.id.image_size_dropdown, 15);
        sViewsWithIds.put(R.id.can_accept_referrals_tv, 16);
        sViewsWithIds.put(R.id.referrals_centers_recycler, 17);
        sViewsWithIds.put(R.id.email_text, 18);
        sViewsWithIds.put(R.id.divider, 19);
        sViewsWithIds.put(R.id.settings_footer, 20);
    }

    /**
     * Views from slots 0, 10, 2, 7 and 9 receive bound values or listeners but are not public
     * fields, so they are kept here.
     */
    @NonNull
    private final LinearLayout mboundView0;
    @NonNull
    private final TextView mboundView10;
    @NonNull
    private final LinearLayout mboundView2;
    @NonNull
    private final FormTextField mboundView7;
    @NonNull
    private final TextView mboundView9;
    /**
     * Pending-change bits: 0x1 toolbar, 0x4 user, 0x8 showProgress, 0x10 check-version listener,
     * 0x20 version listener, 0x40 change-picture listener, 0x80 version, 0x100 practice, 0x200
     * full refresh. Higher bits are only set on the local copy inside executeBindings. It starts
     * at -1, and the constructor's invalidateAll then replaces it with 0x200.
     */
    private long mDirtyFlags = -1L;

    public ActivitySettingsBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        // mapBindings walks the inflated tree and fills a 21-element array whose indexes are the
        // slot numbers used in the private constructor.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 21, sIncludes, sViewsWithIds));
    }

    private ActivitySettingsBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The count 1 reserves one observed-field slot; onFieldChange treats slot 0 as the toolbar
        // binding.
        super(bindingComponent, root, 1
                , (TextView) bindings[16]
                , (TextView) bindings[13]
                , (TextView) bindings[14]
                , (View) bindings[19]
                , (FormTextField) bindings[5]
                , (TextView) bindings[18]
                , (FormTextField) bindings[3]
                , (FormDropdown) bindings[15]
                , (FormTextField) bindings[6]
                , (ImageView) bindings[1]
                , (RecyclerView) bindings[17]
                , (ScrollView) bindings[12]
                , (FormEditorFooter) bindings[20]
                , (FormTextField) bindings[4]
                , (ProfileToolbarBinding) bindings[11]
                , (FormTextField) bindings[8]
        );
        // Each bound view has its view tag reset to null once mapping has located it.
        this.emailEditor.setTag(null);
        this.firstNameEditor.setTag(null);
        this.mboundView0 = (LinearLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.mboundView10 = (TextView) bindings[10];
        this.mboundView10.setTag(null);
        this.mboundView2 = (LinearLayout) bindings[2];
        this.mboundView2.setTag(null);
        this.mboundView7 = (FormTextField) bindings[7];
        this.mboundView7.setTag(null);
        this.mboundView9 = (TextView) bindings[9];
        this.mboundView9.setTag(null);
        this.mobileEditor.setTag(null);
        this.profilePicture.setTag(null);
        this.surnameEditor.setTag(null);
        this.userTypeText.setTag(null);
        setRootTag(root);
        // Marks the whole binding dirty so the first pass fills every view.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Assigns rather than ORs: every update mask in executeBindings includes 0x200, so
                // this bit alone refreshes all views.
                mDirtyFlags = 0x200L;
        }
        // The included toolbar is invalidated too; its pending work is run at the end of
        // executeBindings.
        toolbar.invalidateAll();
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        // Pending if any local bit is set or the included toolbar still has work; the toolbar is
        // asked outside the lock.
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        if (toolbar.hasPendingBindings()) {
            return true;
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        // Dispatches on the numeric variable id; an unknown id returns false and changes nothing.
        // Each value is cast to its setter's type, so a value of the wrong type throws
        // ClassCastException.
        boolean variableSet = true;
        if (2 == variableId) {
            setImageSize((String) variable);
        }
        else if (9 == variableId) {
            setUser((User) variable);
        }
        else if (7 == variableId) {
            setShowProgress((Boolean) variable);
        }
        else if (4 == variableId) {
            setOnCheckForNewVersionClickListener((View.OnClickListener) variable);
        }
        else if (5 == variableId) {
            setOnVersionClickListener((View.OnClickListener) variable);
        }
        else if (3 == variableId) {
            setOnChangePictureClickListener((View.OnClickListener) variable);
        }
        else if (10 == variableId) {
            setVersion((String) variable);
        }
        else if (6 == variableId) {
            setPractice((Practice) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setImageSize(@Nullable String ImageSize) {
        // Only stores the value: no dirty bit or rebind follows, and executeBindings reads no
        // image size.
        this.mImageSize = ImageSize;
    }
    @Override
    public void setUser(@Nullable User User) {
        // Bit 0x4 refreshes the profile texts and picture and also recomputes the practice field's
        // visibility.
        this.mUser = User;
        synchronized(this) {
            mDirtyFlags |= 0x4L;
        }
        notifyPropertyChanged(9);
        super.requestRebind();
    }
    @Override
    public void setShowProgress(boolean ShowProgress) {
        // Bit 0x8 only forwards the flag to the toolbar binding.
        this.mShowProgress = ShowProgress;
        synchronized(this) {
            mDirtyFlags |= 0x8L;
        }
        notifyPropertyChanged(7);
        super.requestRebind();
    }
    @Override
    public void setOnCheckForNewVersionClickListener(@Nullable android.view.View.OnClickListener OnCheckForNewVersionClickListener) {
        this.mOnCheckForNewVersionClickListener = OnCheckForNewVersionClickListener;
        synchronized(this) {
            mDirtyFlags |= 0x10L;
        }
        notifyPropertyChanged(4);
        super.requestRebind();
    }
    @Override
    public void setOnVersionClickListener(@Nullable android.view.View.OnClickListener OnVersionClickListener) {
        this.mOnVersionClickListener = OnVersionClickListener;
        synchronized(this) {
            mDirtyFlags |= 0x20L;
        }
        notifyPropertyChanged(5);
        super.requestRebind();
    }
    @Override
    public void setOnChangePictureClickListener(@Nullable android.view.View.OnClickListener OnChangePictureClickListener) {
        // Bit 0x40 gives the same listener to two click targets, the row at slot 2 and the picture
        // itself.
        this.mOnChangePictureClickListener = OnChangePictureClickListener;
        synchronized(this) {
            mDirtyFlags |= 0x40L;
        }
        notifyPropertyChanged(3);
        super.requestRebind();
    }
    @Override
    public void setVersion(@Nullable String Version) {
        // Bit 0x80 sets the text of the slot 9 view, which also holds the version click listener.
        this.mVersion = Version;
        synchronized(this) {
            mDirtyFlags |= 0x80L;
        }
        notifyPropertyChanged(10);
        super.requestRebind();
    }
    @Override
    public void setPractice(@Nullable Practice Practice) {
        // Bit 0x100 refreshes the practice field's text, hint and visibility.
        this.mPractice = Practice;
        synchronized(this) {
            mDirtyFlags |= 0x100L;
        }
        notifyPropertyChanged(6);
        super.requestRebind();
    }

    @Override
    public void setLifecycleOwner(@Nullable LifecycleOwner lifecycleOwner) {
        // Forwarded so the included toolbar observes the same lifecycle owner.
        super.setLifecycleOwner(lifecycleOwner);
        toolbar.setLifecycleOwner(lifecycleOwner);
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Only slot 0, the toolbar, is handled; any other slot reports no change.
        switch (localFieldId) {
            case 0 :
                return onChangeToolbar((ProfileToolbarBinding) object, fieldId);
        }
        return false;
    }
    private boolean onChangeToolbar(ProfileToolbarBinding Toolbar, int fieldId) {
        // Field id 0 sets bit 0x1 and returns true to ask for a rebind; any other toolbar field id
        // is ignored.
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags;
        synchronized(this) {
            // Taking and clearing the flags under the lock means a setter called during this pass
            // marks bits for the next pass instead of being lost.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        // Fields are read once into locals so the whole pass works from one set of values.
        User user = mUser;
        String userTypeName = null;
        String pictureUrl = null;
        String surname = null;
        String email = null;
        String firstName = null;
        String mobileNumber = null;
        boolean showProgress = mShowProgress;
        View.OnClickListener onCheckForNewVersionClickListener = mOnCheckForNewVersionClickListener;
        View.OnClickListener onVersionClickListener = mOnVersionClickListener;
        View.OnClickListener onChangePictureClickListener = mOnChangePictureClickListener;
        String version = mVersion;
        Practice practice = mPractice;
        String whereHint = null;
        String practiceName = null;
        boolean isService = false;
        boolean userNotNull = false;
        boolean practiceNotNull = false;
        int practiceVisibility = View.VISIBLE;

        // 0x304 covers user, practice or full refresh, all of which affect visibility. Example:
        // setPractice alone leaves dirtyFlags at 0x100, which passes this test, but the inner
        // 0x204 test fails, so userNotNull is taken from the current user while the profile texts
        // are neither re-read nor reset.
        if ((dirtyFlags & 0x304L) != 0) {
                if ((dirtyFlags & 0x204L) != 0 && user != null) {
                    userTypeName = user.getUserTypeName();
                    pictureUrl = user.getPictureUrl();
                    surname = user.getSurname();
                    email = user.getEmail();
                    firstName = user.getFirstName();
                    mobileNumber = user.getMobileNumber();
                }
                userNotNull = user != null;
                // 0x20000 and 0x10000 record the user's null state on the local copy only.
                if(userNotNull) {
                        dirtyFlags |= 0x20000L;
                }
                else {
                        dirtyFlags |= 0x10000L;
                }
        }
        // 0x2000 or 0x1000 records whether a practice is set; 0x2000 gates the isService lookup
        // below.
        if ((dirtyFlags & 0x300L) != 0) {
                practiceNotNull = practice != null;
                if(practiceNotNull) {
                        dirtyFlags |= 0x2000L;
                }
                else {
                        dirtyFlags |= 0x1000L;
                }
                if (practice != null) {
                    practiceName = practice.getName();
                }
        }
        // With a user present, practiceNotNull is recomputed so that visibility is right when only
        // the user changed. Example: dirtyFlags 0x4 skips the block above, and without this
        // practiceNotNull would stay false.
        if ((dirtyFlags & 0x20000L) != 0) {
                practiceNotNull = practice != null;
                if ((dirtyFlags & 0x300L) != 0) {
                    if(practiceNotNull) {
                            dirtyFlags |= 0x2000L;
                    }
                    else {
                            dirtyFlags |= 0x1000L;
                    }
                }
        }
        if ((dirtyFlags & 0x304L) != 0) {
            // the practice field is shown only when both a user and a practice are set
            boolean showPractice = userNotNull ? practiceNotNull : false;
            // 0x8000 and 0x4000 are local marks only. Example: a user with a null practice gives
            // showPractice false and so GONE.
            dirtyFlags |= showPractice ? 0x8000L : 0x4000L;
            practiceVisibility = showPractice ? View.VISIBLE : View.GONE;
        }
        // isService() is called only when a practice is present; a null practice yields false.
        boolean practiceIsService = (dirtyFlags & 0x2000L) != 0 && practice != null ? practice.isService() : false;
        if ((dirtyFlags & 0x300L) != 0) {
            if (practiceNotNull) {
                isService = practiceIsService;
            }
            dirtyFlags |= isService ? 0x800L : 0x400L;
            // The hint uses the service wording when the practice is a service, otherwise the
            // practice wording, which also covers a null practice.
            whereHint = mboundView7.getResources().getString(isService ? R.string.settings_where_you_work_service : R.string.settings_where_you_work_practice);
        }
        if ((dirtyFlags & 0x304L) != 0) {
            this.mboundView7.setVisibility(practiceVisibility);
        }
        // A null user leaves all six values null, so the editors and picture are cleared rather
        // than left with old data.
        if ((dirtyFlags & 0x204L) != 0) {
            this.emailEditor.setText(email);
            this.firstNameEditor.setText(firstName);
            this.mobileEditor.setText(mobileNumber);
            DataBindingHelper.setProfilePictureUrl(this.profilePicture, pictureUrl);
            this.surnameEditor.setText(surname);
            this.userTypeText.setText(userTypeName);
        }
        if ((dirtyFlags & 0x210L) != 0) {
            this.mboundView10.setOnClickListener(onCheckForNewVersionClickListener);
        }
        if ((dirtyFlags & 0x220L) != 0) {
            this.mboundView9.setOnClickListener(onVersionClickListener);
        }
        if ((dirtyFlags & 0x240L) != 0) {
            this.mboundView2.setOnClickListener(onChangePictureClickListener);
            this.profilePicture.setOnClickListener(onChangePictureClickListener);
        }
        if ((dirtyFlags & 0x280L) != 0) {
            // TextViewBindingAdapter.setText skips the update when the text is unchanged.
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.mboundView9, version);
        }
        if ((dirtyFlags & 0x300L) != 0) {
            this.mboundView7.setHint(whereHint);
            this.mboundView7.setText(practiceName);
        }
        if ((dirtyFlags & 0x208L) != 0) {
            // Runs on bit 0x8 or a full refresh; the toolbar's own dirty flags decide what it
            // redraws.
            this.toolbar.setShowProgress(showProgress);
        }
        // Runs the toolbar's pending bindings on every pass, even when no local bit was set.
        executeBindingsOn(toolbar);
    }
}
