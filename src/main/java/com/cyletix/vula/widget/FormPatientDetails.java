/*
 * A read-only card of patient details. It inflates its layout, finds seven TextViews and offers a
 * setter for each line. Most setters set the text directly. The name and gender-and-age setters
 * join two parts and add the separator only when the first part is present. The weight setter
 * hides its view when the value is empty.
 */
package com.cyletix.vula.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.cyletix.vula.R;

public class FormPatientDetails extends RelativeLayout {

    private TextView mFirstNameAndSurname;
    private TextView mGenderAndAge;
    private TextView mWeight;
    private TextView mIdNumber;
    private TextView mPhoneNumber;
    private TextView mTime;
    private TextView mDate;

    public FormPatientDetails(Context context) {
        super(context);
        init();
    }

    public FormPatientDetails(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FormPatientDetails(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        // Attaching to this layout lets the findViewById calls below find the inflated views.
        inflater.inflate(R.layout.widget_form_patient_details, this, true);

        int backgroundColor = ContextCompat.getColor(getContext(), android.R.color.white);
        int dimension = getResources().getDimensionPixelSize(R.dimen.activity_vertical_margin);

        setBackgroundColor(backgroundColor);
        setPadding(0, dimension, 0, dimension);

        mFirstNameAndSurname = findViewById(R.id.first_name_and_surname);
        mGenderAndAge = findViewById(R.id.gender_and_age);
        mWeight = findViewById(R.id.weight);
        mIdNumber = findViewById(R.id.id_number);
        mPhoneNumber = findViewById(R.id.phone_number);
        mTime = findViewById(R.id.time);
        mDate = findViewById(R.id.date);
    }

    public void setDate(String date) {
        mDate.setText(date);
    }

    /**
     * Null or empty parts become "", and the space is added only after a first name. ("Ann",
     * "Lee") gives "Ann Lee", (null, "Lee") gives "Lee", and ("Ann", null) gives "Ann " with a
     * trailing space.
     */
    public void setFirstNameAndSurname(String firstName, String surname) {
        boolean hasFirstName = !TextUtils.isEmpty(firstName);
        boolean hasSurname = !TextUtils.isEmpty(surname);

        firstName = hasFirstName ? firstName : "";
        surname = hasSurname ? surname : "";

        StringBuilder stringBuilder = new StringBuilder()
                .append(firstName)
                .append(hasFirstName ? " " : "")
                .append(surname);

        mFirstNameAndSurname.setText(stringBuilder.toString());
    }

    /**
     * Same joining with ", ". ("Female", "34") gives "Female, 34", (null, "34") gives "34", and
     * ("Female", "") gives "Female, ".
     */
    public void setGenderAndAge(String gender, String age) {
        boolean hasGender = !TextUtils.isEmpty(gender);
        boolean hasAge = !TextUtils.isEmpty(age);

        gender = hasGender ? gender : "";
        age = hasAge ? age : "";

        StringBuilder stringBuilder = new StringBuilder()
                .append(gender)
                .append(hasGender ? ", " : "")
                .append(age);

        mGenderAndAge.setText(stringBuilder.toString());
    }

    public void setIdNumber(String idNumber) {
        mIdNumber.setText(idNumber);
    }

    public void setPhoneNumber(String phoneNumber) {
        mPhoneNumber.setText(phoneNumber);
    }

    public void setTime(String time) {
        mTime.setText(time);
    }

    public void setWeight(String weight) {
        // A null or empty weight hides the view, but its text is still set from the label_kg
        // format.
        int visibility = TextUtils.isEmpty(weight) ? GONE : VISIBLE;
        mWeight.setVisibility(visibility);

        String string = getContext().getString(R.string.label_kg, weight);
        mWeight.setText(string);
    }
}
