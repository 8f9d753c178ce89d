package com.cyletix.vula.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.cyletix.vula.R;
import com.cyletix.vula.activity.ChatActivity;
import com.cyletix.vula.main.VulaUtils;
import com.cyletix.vula.model.patient.Patient;
import com.cyletix.vula.model.practice.Practice;
import com.cyletix.vula.model.specialisations.Specialisation;
import com.cyletix.vula.util.GlideApp;
import com.cyletix.vula.util.VulaPreferences;

/**
 * A patient list row. Its child views are bound in onFinishInflate, so the row must come from the
 * layout.
 */
public class PatientListItem extends RelativeLayout {
    /**
     * Size in dp passed to the image loader.
     */
    private static final int PATIENT_IMAGE_SIZE_DP = 70;

    private Context mContext;
    private Patient patient;

    private ImageView patientImageView;
    private TextView patientName;
    private TextView referralIndicator;
    private TextView referralName;
    private TextView practiceName;
    private TextView patientDate;
    private View patientStatusBar;
    private TextView newMessageTextView;

    public PatientListItem(Context context, AttributeSet attrs) {
        super(context, attrs);

        mContext = context;
    }

    /**
     * The layout's root must be a PatientListItem, or this cast throws.
     */
    public static PatientListItem inflate(Context context, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        return (PatientListItem) inflater.inflate(R.layout.widget_patient_list_item, null);
    }

    public void onChatPressed() {
        ChatActivity.start(mContext, patient);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        patientImageView = (ImageView)findViewById(R.id.patientImageView);
        patientName = (TextView)findViewById(R.id.patientName);
        referralIndicator = (TextView)findViewById(R.id.referralIndicator);
        referralName = (TextView)findViewById(R.id.referalName);
        practiceName = (TextView)findViewById(R.id.practiceName);
        patientDate = (TextView)findViewById(R.id.modifiedDate);
        patientStatusBar = findViewById(R.id.patientStatusBar);
        newMessageTextView = (TextView)findViewById(R.id.newMessageTextView);

        // Tapping the unread badge opens chat for the patient from the last setPatient call.
        newMessageTextView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onChatPressed();
            }
        });
    }

    public void setItalicized(boolean italicized){
        practiceName.setTypeface(null, italicized ? Typeface.ITALIC : Typeface.NORMAL);
    }

    public void setNumberOfMessages(long number) {
        // Zero or negative hides the badge. The date only ever turns orange here, so setPatient
        // resets it to grey before calling this.
        if (number <= 0) {
            newMessageTextView.setVisibility(GONE);
        } else {
            newMessageTextView.setVisibility(VISIBLE);
            newMessageTextView.setText(String.valueOf(number));
            int orangeColor = ContextCompat.getColor(getContext(), R.color.vula_orange);
            patientDate.setTextColor(orangeColor);
        }
    }

    public void setPatient(Patient aPatient) {
        String practiceThumbnail = null;
        String thumbnailURL = null;

        patient = aPatient;

        // The placeholder is set first, so a reused row never shows the previous patient's image.
        GlideApp.with(getContext()).clear(patientImageView);
        patientImageView.setImageResource(R.drawable.empty_image);

        //set up fallback images
        Specialisation s = VulaPreferences
                .getSpecialisation(getContext(), patient.getSpecialisationId());

        Practice p = patient.getAssigneePractice();
        if(p != null) {
            practiceThumbnail = p.getPictureUrl();
        }

        // Fallback order: practice picture, then specialisation picture. The patient thumbnail is
        // tried first.
        if (s != null && practiceThumbnail == null) {
            practiceThumbnail = s.getPictureUrl();
        }

        thumbnailURL = patient.getThumbnailUrl();

        // With no URL at all, the placeholder stays.
        if((thumbnailURL != null) || (practiceThumbnail != null)) {
            VulaUtils.loadImageWithFallback(getContext(), thumbnailURL, practiceThumbnail,
                    R.drawable.empty_image, patientImageView, PATIENT_IMAGE_SIZE_DP);
        }

        patientName.setText(patient.getName());
        patientDate.setText(patient.getReadableLastUpdateString());
        // Status views are reset because rows are reused. Each case below turns on what it needs.
        patientStatusBar.setVisibility(View.INVISIBLE);
        referralIndicator.setVisibility(View.GONE);

        int greyColor = ContextCompat.getColor(getContext(), R.color.vula_grey);
        int orangeColor = ContextCompat.getColor(getContext(), R.color.vula_orange);
        patientDate.setTextColor(greyColor);

        // For a status not listed here, referralName, practiceName and the italic style keep their
        // previous values.
        switch (patient.getPatientRecordStatus()) {
            case Patient.PATIENT_STATUS_NEW:
            case Patient.PATIENT_STATUS_SAVED_LOCAL:
                // Statuses 1 and 2 share the saved-to-phone label and the grey bar.
                referralName.setText(R.string.patient_list_item_saved_to_phone);
                practiceName.setText("");
                patientStatusBar.setBackgroundColor(greyColor);
                patientStatusBar.setVisibility(View.VISIBLE);
                setItalicized(false);
                break;

            case Patient.PATIENT_STATUS_SAVED_REMOTE:
                referralName.setText(R.string.patient_list_item_saved);
                practiceName.setText("");
                patientStatusBar.setBackgroundColor(greyColor);
                patientStatusBar.setVisibility(View.VISIBLE);
                setItalicized(false);
                break;

            case Patient.PATIENT_STATUS_REFERRED:
                referralName.setText(patient.getAssigneeName());
                practiceName.setText(patient.getAssignedAtName());
                referralIndicator.setVisibility(View.VISIBLE);
                setItalicized(true);
                break;

            case Patient.PATIENT_STATUS_REFERRED_BACK:
            case Patient.PATIENT_STATUS_REFERRED_TO_SELF:

                // The orange bar and date show only until the patient is marked viewed in
                // preferences.
                if(!VulaPreferences.getPatientViewed(getContext(), patient.getPatientId())){
                    patientStatusBar.setBackgroundColor(orangeColor);
                    patientStatusBar.setVisibility(View.VISIBLE);
                    patientDate.setTextColor(orangeColor);
                }

                referralName.setText(patient.getCurrentReferrerName());
                practiceName.setText(patient.getCreatedAtName());
                setItalicized(true);
                break;

        }

        patientDate.setText(patient.getReadableLastUpdateString());
        // Runs after the grey reset, so unread messages turn the date orange.
        setNumberOfMessages(patient.getUnreadMessages());
    }
}
