/*
 * Shows one practitioner in a referral: photo, name, practice and role, plus action buttons whose
 * visibility depends on who that practitioner is. A host calls setUser with a User and whether
 * that user sent the referral. That call compares the user with the stored current user and shows
 * either the call button or the forward or handover button. For a new referral the host instead
 * calls setReferralPractice and then setIsNewReferral, which reads that practice. Clicks go back
 * to the host through two listeners: one shared by the change, forward and handover buttons, and
 * one that receives the stored mobile number from the call button.
 */
package com.cyletix.vula.widget;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.Headers;
import com.bumptech.glide.load.model.LazyHeaders;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.cyletix.vula.R;
import com.cyletix.vula.controller.adapters.FormEditorAdapter;
import com.cyletix.vula.lib.RoundImageTransform;
import com.cyletix.vula.main.VulaConstants;
import com.cyletix.vula.model.practice.Practice;
import com.cyletix.vula.model.user.User;
import com.cyletix.vula.util.GlideApp;
import com.cyletix.vula.util.VulaPreferences;
import com.cyletix.vula.webservice.controller.BaseApiController;

public class PractitionerReferralItem extends RelativeLayout implements View.OnClickListener {

    private RelativeLayout callPractitionerLayout;
    private RelativeLayout onCallLayout;
    private RelativeLayout forwardReferralLayout;
    private RelativeLayout handoverReferralLayout;
    private RelativeLayout changeAction;
    private TextView roleName;
    private TextView refereeName;
    private ImageView refereeThumbnail;
    private TextView practiceName;
    private Practice practice;
    /**
     * Set only by setUser, for a user other than the current one. The call button does nothing
     * while it is null.
     */
    private String mobileNumber = null;
    /**
     * Shared by the change, forward and handover buttons through onClick. The host tells them
     * apart by the view passed in.
     */
    private View.OnClickListener actionClickListener = null;
    private FormEditorAdapter.OnFormItemClickListener mobileNumberListener;

    private View onCallIndicator;
    private TextView onCallText;

    public PractitionerReferralItem(Context context) {
        super(context);
        init();
    }

    /**
     * Inflates the layout into this view, caches the children and wires the buttons. Every
     * constructor runs it, so the setters can rely on the cached references once construction
     * ends.
     */
    private void init() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.practitioner_referral_item, this, true);

        roleName = findViewById(R.id.role_name);
        refereeThumbnail = findViewById(R.id.referee_thumbnail);
        refereeName = findViewById(R.id.referee_name);
        practiceName = findViewById(R.id.practice_name);

        callPractitionerLayout = findViewById(R.id.call_me);
        forwardReferralLayout = findViewById(R.id.forward_referral);
        handoverReferralLayout = findViewById(R.id.handover_referral);
        onCallLayout = findViewById(R.id.on_call_layout);
        onCallIndicator = findViewById(R.id.on_call_indicator);
        onCallText = findViewById(R.id.on_call_text);
        changeAction = findViewById(R.id.change_action);

        mobileNumberListener = null;

        callPractitionerLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The call button does not dial by itself. It passes the number to the host
                // listener. It does nothing when either the listener or the number is unset, so a
                // null number is never handed on.
                if (null != mobileNumberListener) {
                    String mobileNumber = getMobileNumber();
                    if (null == mobileNumber) return;
                    mobileNumberListener.onMobileNumberClicked(mobileNumber);
                }
            }
        });

        changeAction.setOnClickListener(this);
        forwardReferralLayout.setOnClickListener(this);
        handoverReferralLayout.setOnClickListener(this);
    }

    /**
     * A null or empty path shows the bundled profile image, rounded. Any other path is fetched
     * from the server, and the same image serves as the placeholder until the download arrives.
     */
    public void configureThumbnail(String picturePath) {
        if(picturePath == null || picturePath.length() <= 0){
            GlideApp.with(getContext())
                    .load(R.drawable.ic_profile_pic)
                    .apply(new RequestOptions().transform(new RoundImageTransform()))
                    .into(refereeThumbnail);
        } else {

            // The path is taken as relative to the web service base URL. The request carries the
            // current session id.
            String url = VulaConstants.WebService.VULA_URL + picturePath;

            Headers headers = new LazyHeaders.Builder()
                    .addHeader("X-Auth-Token", BaseApiController.getSessionId())
                    .build();

            GlideUrl glideUrl = new  GlideUrl(url, headers);

            GlideApp.with(getContext())
                    .load(glideUrl)
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .apply(new RequestOptions()
                            .centerCrop()
                            .placeholder(R.drawable.ic_profile_pic)
                            .transform(new RoundImageTransform()))
                    .into(refereeThumbnail);
        }
    }

    public String getMobileNumber() {
        return mobileNumber;
    }

    /**
     * Forwards clicks from the change, forward and handover buttons to the host. With no listener
     * set, those clicks are ignored.
     */
    @Override
    public void onClick(View v) {
        if (null != actionClickListener)
            actionClickListener.onClick(v);
    }

    /**
     * Opens the dialer with the number filled in, and the user still has to place the call. The
     * resolveActivity check skips the start when no app handles dialing, because startActivity
     * would otherwise throw ActivityNotFoundException.
     */
    public void onMobileNumberClicked(String mobileNumber) {

        Intent intent = new Intent(Intent.ACTION_DIAL);
        intent.setData(Uri.parse("tel:" + mobileNumber));
        if (intent.resolveActivity(getContext().getPackageManager()) != null) {
            getContext().startActivity(intent);
        }
    }

    /**
     * Needs setReferralPractice to have been called first, since it reads practice. It hides the
     * call, forward and handover buttons. It puts the practice name in the role slot and the given
     * number in the practice slot. Tapping that number dials it through onMobileNumberClicked
     * here, bypassing the host listener.
     */
    public void setIsNewReferral(String mobileNumber) {
        // The change button is hidden when the practice is a service and shown otherwise.
        changeAction.setVisibility(practice.isService() ? GONE : VISIBLE);

        callPractitionerLayout.setVisibility(GONE);
        forwardReferralLayout.setVisibility(GONE);
        handoverReferralLayout.setVisibility(GONE);

        roleName.setText(practice.getName());
        practiceName.setText(mobileNumber);
        practiceName.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onMobileNumberClicked(mobileNumber);
            }
        });
    }

    public void setOnCallVisibility(boolean onCall) {
        onCallText.setVisibility(onCall ? VISIBLE : GONE);
        onCallIndicator.setVisibility(onCall ? VISIBLE : GONE);
    }

    public void setOnChangeClicked(View.OnClickListener listener) {
        this.actionClickListener = listener;
    }

    public void setOnMobileNumberClickListener(FormEditorAdapter.OnFormItemClickListener listener) {
        mobileNumberListener = listener;
    }

    /**
     * Stores the practice that setIsNewReferral reads. Nothing else here uses it.
     */
    public void setReferralPractice(Practice practice) {
        this.practice = practice;
    }

    /**
     * A null user hides the whole item. Otherwise the item is made visible again, since an earlier
     * null may have hidden it. The buttons then depend on whether the user is the current one:
     * yourself as sender gets handover, yourself as receiver gets forward, and anyone else gets
     * the call button.
     */
    public void setUser(User user, boolean isSender) {
        if (null == user) {
            setVisibility(GONE);
            return;
        }

        setVisibility(VISIBLE);
        User current = VulaPreferences.getCurrentUser(getContext());

        configureThumbnail(user.getPictureUrl());

        // Resets both on-call views. Only the indicator may be turned back on below, so the
        // on-call text always stays hidden after this call.
        setOnCallVisibility(false);

        String name;
        if (current.getId() == user.getId()) {
            name = getResources().getString(R.string.practitioner_you);
            refereeName.setText(name);
            callPractitionerLayout.setVisibility(GONE);
            changeAction.setVisibility(GONE);

            if (isSender) {
                forwardReferralLayout.setVisibility(GONE);
                handoverReferralLayout.setVisibility(VISIBLE);
            } else {
                forwardReferralLayout.setVisibility(VISIBLE);
                handoverReferralLayout.setVisibility(GONE);
            }

        } else {
            name = user.getName();
            refereeName.setText(name);
            callPractitionerLayout.setVisibility(VISIBLE);
            forwardReferralLayout.setVisibility(GONE);
            handoverReferralLayout.setVisibility(GONE);
            // Only this branch stores the number. When the user is yourself, the previous value
            // stays, but the call button is hidden then.
            mobileNumber = user.getMobileNumber();
            changeAction.setVisibility(GONE);

            // For example, a status of on_call shows the indicator, and any other status hides it.
            boolean onCall = user.getStatus().equals("on_call");
            onCallIndicator.setVisibility(onCall ? VISIBLE : GONE);
        }

        practiceName.setText(user.getPracticeName());

        // The role label depends only on isSender, not on whether the user is yourself.
        String role = isSender ? getResources().getString(R.string.practitioner_role_sender) : getResources().getString(R.string.practitioner_role_receiver);
        roleName.setText(role);
    }

    /**
     * Used when the view is inflated from XML. Like the other constructors, it runs init.
     */
    public PractitionerReferralItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PractitionerReferralItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }
}
