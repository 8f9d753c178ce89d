/*
 * Shows the referral contacts at the top of a patient form using three PractitionerReferralItem
 * rows: referrer, assignee, and an assignee row with a number that is used for records not yet
 * referred. setPatient reads the record status from the FormModel singleton and chooses which rows
 * are visible and which contacts they show. The practice given to setReferralPractice feeds both
 * branches, so it should be set before setPatient. Click listeners are passed straight to the
 * rows.
 */
package com.cyletix.vula.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;

import com.cyletix.vula.controller.adapters.FormEditorAdapter;
import com.cyletix.vula.main.FormModel;
import com.cyletix.vula.model.patient.Patient;
import com.cyletix.vula.model.practice.Practice;
import com.cyletix.vula.model.user.User;
import com.cyletix.vula.util.VulaPreferences;

public class FormHeader extends LinearLayout {
    /**
     * other_person points at whichever of referrer or assignee is the other party relative to the
     * current user.
     */
    private PractitionerReferralItem assignee;
    private PractitionerReferralItem assigneeWithNumber;
    private PractitionerReferralItem other_person;
    private Practice practice;
    private PractitionerReferralItem referrer;

    public FormHeader(Context context) {
        super(context);
        init();
    }

    public FormHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FormHeader(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);

        // Rebuilds the rows from scratch. The order of the addView calls sets the top-to-bottom
        // order: referrer, assignee, then assigneeWithNumber.
        removeAllViews();

        assigneeWithNumber = new PractitionerReferralItem(getContext());
        assignee = new PractitionerReferralItem(getContext());
        referrer = new PractitionerReferralItem(getContext());
        other_person = assignee;
        addView(referrer);
        addView(assignee);
        addView(assigneeWithNumber);
    }

    /**
     * Only the two assignee rows get this listener; the referrer row has its own setter below.
     */
    public void setOnChangeRefereeClicked(OnClickListener listener) {
        assigneeWithNumber.setOnChangeClicked(listener);
        assignee.setOnChangeClicked(listener);
    }

    public void setOnChangeReferrerClicked(OnClickListener listener) {
        referrer.setOnChangeClicked(listener);
    }

    /**
     * The assigneeWithNumber row does not get this listener.
     */
    public void setOnMobileNumberClickListener(
            FormEditorAdapter.OnFormItemClickListener listener) {
        assignee.setOnMobileNumberClickListener(listener);
        referrer.setOnMobileNumberClickListener(listener);
    }

    public void setPatient(Patient patient) {
        // When patient is non-null, user is dereferenced, so a current user must be stored in
        // preferences.
        User user = VulaPreferences.getCurrentUser(getContext());
        if (patient != null) {
            // If the current user is the assignee, the other party is the referrer; if the current
            // user is the referrer, it is the assignee. If the user is neither, other_person keeps
            // its earlier value.
            if (user.getId() == patient.getAssigneeId()) {
                other_person = referrer;
            } else if (user.getId() == patient.getCurrentReferrerId()) {
                other_person = assignee;
            }
        } else {
            other_person = assignee;
        }
        // New and saved records show only the numbered assignee row. Referred statuses show the
        // referrer and assignee rows. Any other status returns without changing any row.
        switch (FormModel.getInstance().getPatientRecordStatus()) {
            case Patient.PATIENT_STATUS_NEW:
            case Patient.PATIENT_STATUS_SAVED_LOCAL:
            case Patient.PATIENT_STATUS_SAVED_REMOTE:
                assigneeWithNumber.setVisibility(VISIBLE);
                assigneeWithNumber.setOnCallVisibility(true);
                assignee.setVisibility(GONE);
                referrer.setVisibility(GONE);
                assignee.setOnCallVisibility(false);
                referrer.setOnCallVisibility(false);
                // Uses the practice's chosen referee and falls back to its display user. The row
                // then shows the contact the practice derives for that user and this patient.
                if (practice != null) {
                    User chosen;
                    chosen = practice.getChosenReferee();
                    if (chosen == null) {
                        chosen = practice.getDisplayUser();
                    }
                    assigneeWithNumber.setUser(practice.getReferralContact(chosen, patient), false);
                    assigneeWithNumber.setOnCallVisibility(true);
                    assigneeWithNumber.setIsNewReferral(chosen.getMobileNumber());
                    return;
                }
                // With no practice there is no contact to show, so all three rows end up hidden.
                assigneeWithNumber.setVisibility(GONE);
                return;
            case Patient.PATIENT_STATUS_REFERRED:
            case Patient.PATIENT_STATUS_REFERRED_BACK:
            case Patient.PATIENT_STATUS_REFERRED_TO_SELF:
                assigneeWithNumber.setVisibility(GONE);
                // Stores the patient's assignee practice in the field, so later calls reuse it
                // until setReferralPractice replaces it.
                if (practice == null && patient != null) {
                    practice = patient.getAssigneePractice();
                }
                assignee.setOnCallVisibility(false);
                referrer.setOnCallVisibility(false);
                if (patient == null) {
                    assignee.setVisibility(GONE);
                    referrer.setVisibility(GONE);
                    return;
                }
                assignee.setVisibility(VISIBLE);
                referrer.setVisibility(VISIBLE);
                // Opened from a notification, the assigned-at practice may not be stored yet.
                assignee.setUser(practice != null ? practice.getReferralContact(patient.getAssignee(), patient)
                        : patient.getAssignee(), false);
                referrer.setUser(patient.getCurrentReferrer(), true);
                return;
            default:
        }
    }

    /**
     * Keeps the practice for setPatient and passes it to both assignee rows; the referrer row does
     * not receive it.
     */
    public void setReferralPractice(Practice practice) {
        this.practice = practice;
        assignee.setReferralPractice(practice);
        assigneeWithNumber.setReferralPractice(practice);
    }
}
