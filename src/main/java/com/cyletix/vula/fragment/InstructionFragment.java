/*
 * An instruction step that shows one image and HTML-formatted text, both given by resource ids in
 * its arguments. onCreate reads the arguments, onCreateView finds the views, and onActivityCreated
 * fills them, which relies on that order.
 */
package com.cyletix.vula.fragment;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyletix.vula.R;
import com.cyletix.vula.widget.ButtonBarYesNo;

public class InstructionFragment extends EyeTestFragment {

    public static final String IMAGE_ID_BUNDLE_KEY = "IMAGE_ID";
    public static final String TEXT_RESOURCE_ID_BUNDLE_KEY = "TEXT_RESOURCE_ID";
    public static final String TYPE_ID_BUNDLE_KEY = "TYPE_ID";

    /**
     * -1 means the resource was not supplied; the image and text are filled in only when both ids
     * are supplied.
     */
    private int imageResourceId = -1;
    private int textResourceId = -1;
    private int type = -1;

    private ImageView image;
    private TextView text;

    private TextView imageText;

    private void readBundle(Bundle bundle) {
        if (bundle != null) {
            imageResourceId = bundle.getInt(IMAGE_ID_BUNDLE_KEY);
            textResourceId = bundle.getInt(TEXT_RESOURCE_ID_BUNDLE_KEY);
            // Bundle.getInt returns 0 for a missing key, so an argument bundle without these keys
            // leaves 0 here, not -1.
            type = bundle.getInt(TYPE_ID_BUNDLE_KEY);
            super.setTitle(bundle.getString(TITLE_BUNDLE_KEY));
        }
    }

    private void setText(String text) {
        // Passed through Html.fromHtml so text resources can carry markup such as bold.
        this.text.setText(Html.fromHtml(text));
    }

    @Override
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
        // If either id is unset, the layout keeps its default image and text.
        if (textResourceId != -1 && imageResourceId != -1) {
            image.setImageResource(imageResourceId);
            setText(getResources().getString(textResourceId));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        readBundle(getArguments());

        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_instruction_new, container, false);
        image = (ImageView) rootView.findViewById(R.id.image);
        text = (TextView) rootView.findViewById(R.id.text);
        buttonBar = (ButtonBarYesNo) rootView.findViewById(R.id.buttonBar);
        // Applied directly here because the setButtonBarType call in onAttach ran before this bar
        // existed.
        buttonBar.setType(buttonBarType);

        // With type 2 the extra imageText caption is shown, and the image is scaled down to fit
        // its bounds without cropping.
        if (type == 2) {
            imageText = (TextView) rootView.findViewById(R.id.imageText);
            imageText.setVisibility(View.VISIBLE);
            image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        }

        return rootView;
    }
}
