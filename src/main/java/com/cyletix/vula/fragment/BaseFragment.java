package com.cyletix.vula.fragment;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

/**
 * Base of the fragments that a host activity opens with openFragment.
 */
public abstract class BaseFragment extends Fragment {

    /**
     * @return true when the fragment has consumed the back press
     */
    public boolean onBackPressed() {
        return false;
    }

    protected void setActionBarTitle(String title) {
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(title);
    }
}
