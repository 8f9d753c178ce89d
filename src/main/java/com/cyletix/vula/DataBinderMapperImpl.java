/*
 * Resolves a binding in two steps: getDataBinder turns a layout resource id into a small local id
 * through INTERNAL_LAYOUT_ID_LOOKUP, then checks the root view's tag against that layout's
 * expected tag before it builds the binding class. getLayoutId goes the other way, from a root tag
 * back to the layout resource id, through LAYOUT_ID_BY_TAG. addLayout fills both tables once, in
 * the static block, and afterwards they are only read. convertBrIdToString turns a BR id into its
 * variable name for the binding classes.
 */
package com.cyletix.vula;

import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.cyletix.vula.databinding.ActivityFormEditorBindingImpl;
import com.cyletix.vula.databinding.ActivitySettingsBindingImpl;
import com.cyletix.vula.databinding.ActivityShowAdvertBindingImpl;
import com.cyletix.vula.databinding.BasicToolbarBindingImpl;
import com.cyletix.vula.databinding.BasicToolbarLightBindingImpl;
import com.cyletix.vula.databinding.ProfileToolbarBindingImpl;

import java.util.HashMap;

/**
 * The app's data-binding mapper, as the data-binding compiler would generate it. Each of the six
 * data-binding layouts has the root tag "layout/<name>_0", which picks its binding class.
 */
public class DataBinderMapperImpl extends DataBinderMapper {
    /**
     * Local ids start at 1 because SparseIntArray.get returns 0 for a missing key, so 0 has to
     * mean "not a layout of this mapper".
     */
    private static final int LAYOUT_ACTIVITYFORMEDITOR = 1;
    private static final int LAYOUT_ACTIVITYSETTINGS = 2;
    private static final int LAYOUT_ACTIVITYSHOWADVERT = 3;
    private static final int LAYOUT_BASICTOOLBAR = 4;
    private static final int LAYOUT_BASICTOOLBARLIGHT = 5;
    private static final int LAYOUT_PROFILETOOLBAR = 6;

    /**
     * Layout resource id to local id, used to pick the switch case in getDataBinder.
     */
    private static final SparseIntArray INTERNAL_LAYOUT_ID_LOOKUP = new SparseIntArray(6);
    /**
     * Root tag to layout resource id, used only by getLayoutId.
     */
    private static final HashMap<String, Integer> LAYOUT_ID_BY_TAG = new HashMap<>(6);
    // BR ids as the binding classes use them in setVariable and notifyPropertyChanged.
    private static final SparseArray<String> BR_NAMES = new SparseArray<>(9);

    static {
        addLayout(R.layout.activity_form_editor, "activity_form_editor", LAYOUT_ACTIVITYFORMEDITOR);
        addLayout(R.layout.activity_settings, "activity_settings", LAYOUT_ACTIVITYSETTINGS);
        addLayout(R.layout.activity_show_advert, "activity_show_advert", LAYOUT_ACTIVITYSHOWADVERT);
        addLayout(R.layout.basic_toolbar, "basic_toolbar", LAYOUT_BASICTOOLBAR);
        addLayout(R.layout.basic_toolbar_light, "basic_toolbar_light", LAYOUT_BASICTOOLBARLIGHT);
        addLayout(R.layout.profile_toolbar, "profile_toolbar", LAYOUT_PROFILETOOLBAR);

        // Id 0 is _all. Ids 1 and 8 have no entry, so convertBrIdToString returns null for them.
        BR_NAMES.put(0, "_all");
        BR_NAMES.put(2, "imageSize");
        BR_NAMES.put(3, "onChangePictureClickListener");
        BR_NAMES.put(4, "onCheckForNewVersionClickListener");
        BR_NAMES.put(5, "onVersionClickListener");
        BR_NAMES.put(6, "practice");
        BR_NAMES.put(7, "showProgress");
        BR_NAMES.put(9, "user");
        BR_NAMES.put(10, "version");
    }

    /**
     * Example: the activity_settings line stores R.layout.activity_settings to 2 in the lookup,
     * and "layout/activity_settings_0" to R.layout.activity_settings in the tag table.
     */
    private static void addLayout(int layoutId, String name, int localizedLayoutId) {
        INTERNAL_LAYOUT_ID_LOOKUP.put(layoutId, localizedLayoutId);
        LAYOUT_ID_BY_TAG.put("layout/" + name + "_0", layoutId);
    }

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
        // A layout that is not in the table gives 0, skips the whole block and ends in the null
        // return.
        int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
        if (localizedLayoutId > 0) {
            final Object tag = view.getTag();
            if (tag == null) {
                // The tag is what confirms which layout variant the root came from, so a root with
                // no tag cannot be bound.
                throw new RuntimeException("view must have a tag");
            }
            switch (localizedLayoutId) {
                case LAYOUT_ACTIVITYFORMEDITOR: {
                    // Only the exact "_0" tag is accepted. Any other tag on a known layout throws
                    // rather than returning null.
                    if ("layout/activity_form_editor_0".equals(tag)) {
                        return new ActivityFormEditorBindingImpl(component, view);
                    }
                    throw new IllegalArgumentException("The tag for activity_form_editor is invalid. Received: " + tag);
                }
                case LAYOUT_ACTIVITYSETTINGS: {
                    if ("layout/activity_settings_0".equals(tag)) {
                        return new ActivitySettingsBindingImpl(component, view);
                    }
                    throw new IllegalArgumentException("The tag for activity_settings is invalid. Received: " + tag);
                }
                case LAYOUT_ACTIVITYSHOWADVERT: {
                    if ("layout/activity_show_advert_0".equals(tag)) {
                        return new ActivityShowAdvertBindingImpl(component, view);
                    }
                    throw new IllegalArgumentException("The tag for activity_show_advert is invalid. Received: " + tag);
                }
                case LAYOUT_BASICTOOLBAR: {
                    if ("layout/basic_toolbar_0".equals(tag)) {
                        return new BasicToolbarBindingImpl(component, view);
                    }
                    throw new IllegalArgumentException("The tag for basic_toolbar is invalid. Received: " + tag);
                }
                case LAYOUT_BASICTOOLBARLIGHT: {
                    if ("layout/basic_toolbar_light_0".equals(tag)) {
                        return new BasicToolbarLightBindingImpl(component, view);
                    }
                    throw new IllegalArgumentException("The tag for basic_toolbar_light is invalid. Received: " + tag);
                }
                case LAYOUT_PROFILETOOLBAR: {
                    if ("layout/profile_toolbar_0".equals(tag)) {
                        return new ProfileToolbarBindingImpl(component, view);
                    }
                    throw new IllegalArgumentException("The tag for profile_toolbar is invalid. Received: " + tag);
                }
            }
        }
        return null;
    }

    /**
     * No data-binding layout has a merge root, so there is never more than one root view.
     */
    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
        return null;
    }

    @Override
    public int getLayoutId(String tag) {
        // A null tag returns 0, the same as an unknown tag, and never reaches the map.
        if (tag == null) {
            return 0;
        }
        Integer layoutId = LAYOUT_ID_BY_TAG.get(tag);
        return layoutId == null ? 0 : layoutId;
    }

    @Override
    public String convertBrIdToString(int localId) {
        // SparseArray.get returns null for an id that has no name here.
        return BR_NAMES.get(localId);
    }
}
