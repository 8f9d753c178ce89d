/*
 * Base class for each step of the vision test hosted by VisionTestActivity. It holds a step's
 * action-bar title, whether the host's light should be on, and the type of its yes/no button bar,
 * and it applies them when the step resumes. Subclasses assign buttonBar while creating their
 * view. setButtonBarType stores the type so it can be applied then, or right away if the bar
 * already exists.
 */
package com.cyletix.vula.fragment;

import android.content.Context;

import com.cyletix.vula.activity.VisionTestActivity;
import com.cyletix.vula.widget.ButtonBarYesNo;

public abstract class EyeTestFragment extends BaseFragment {

    public static final String TITLE_BUNDLE_KEY = "TITLE";
    protected boolean hasFlash = false;
    protected ButtonBarYesNo buttonBar;
    protected String title;
    protected int buttonBarType;

    public EyeTestFragment() {
        super();

        /**
         * Setting this so that the fragment isn't destroyed when the app is orientated.
         */
        setRetainInstance(true);
    }

    public VisionTestActivity getVisionTestActivity() {
        // Throws ClassCastException if the fragment is hosted by any other activity.
        return ((VisionTestActivity) getActivity());
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // buttonBar is usually still null on the first attach, so this only stores the type. A bar
        // kept from an earlier view receives the type again.
        setButtonBarType(buttonBarType);
    }

    @Override
    public void onPause() {
        // The light goes out on pause, and onResume sets each step's own flash setting again.
        getVisionTestActivity().turnLightOff();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Set on every resume so that returning to a step puts its own title back in the action
        // bar.
        getVisionTestActivity().getSupportActionBar().setTitle(title);
        if (hasFlash)
            getVisionTestActivity().turnLightOn();
        else
            getVisionTestActivity().turnLightOff();
    }

    public void setButtonBarType(int type) {
        this.buttonBarType = type;
        if (buttonBar != null)
            buttonBar.setType(type);
    }

    public void setHasFlash(boolean hasFlash) {
        this.hasFlash = hasFlash;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
