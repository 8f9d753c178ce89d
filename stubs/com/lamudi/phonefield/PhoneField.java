// Stand-in for the phone-field library: a horizontal row of a country Spinner (Countries.list) and a
// phone-number EditText, half the row each, built in code. Parsing and validation are done by
// libphonenumber, with the selected country as the region of numbers typed without "+".
package com.lamudi.phonefield;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

public abstract class PhoneField extends LinearLayout {

    private final PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();

    private Spinner spinner;
    private EditText editText;

    public PhoneField(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setOrientation(HORIZONTAL);

        spinner = new Spinner(getContext());
        ArrayAdapter<Country> adapter = new ArrayAdapter<>(getContext(),
                android.R.layout.simple_spinner_item, Countries.list);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        addView(spinner, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

        editText = new EditText(getContext());
        editText.setInputType(InputType.TYPE_CLASS_PHONE);
        addView(editText, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
    }

    public Spinner getSpinner() {
        return spinner;
    }

    public EditText getEditText() {
        return editText;
    }

    public void setHint(int resId) {
        editText.setHint(resId);
    }

    /**
     * Selects the country with the given ISO code, e.g. "ZA"; an unknown code changes nothing.
     */
    public void setDefaultCountry(String isoCode) {
        selectCountry(isoCode);
    }

    /**
     * The number in E.164 form, e.g. "+27821234567", or the text as typed when it can't be parsed.
     */
    public String getPhoneNumber() {
        String raw = editText.getText().toString();
        try {
            return phoneUtil.format(parse(raw), PhoneNumberUtil.PhoneNumberFormat.E164);
        } catch (NumberParseException e) {
            return raw;
        }
    }

    /**
     * Shows the number; an international number whose dial code differs from the selected
     * country's selects its own country.
     */
    public void setPhoneNumber(String number) {
        editText.setText(number);
        try {
            Phonenumber.PhoneNumber parsed = parse(number);
            Country selected = getSelectedCountry();
            if (selected == null || selected.getDialCode() != parsed.getCountryCode()) {
                String region = phoneUtil.getRegionCodeForNumber(parsed);
                if (region == null) {
                    region = phoneUtil.getRegionCodeForCountryCode(parsed.getCountryCode());
                }
                selectCountry(region);
            }
        } catch (NumberParseException ignored) {
            // Not a number yet (e.g. only a dial code): the country stays as it is.
        }
    }

    public boolean isValid() {
        try {
            return phoneUtil.isValidNumber(parse(editText.getText().toString()));
        } catch (NumberParseException e) {
            return false;
        }
    }

    private Phonenumber.PhoneNumber parse(String number) throws NumberParseException {
        Country selected = getSelectedCountry();
        return phoneUtil.parse(number, selected != null ? selected.getCode() : null);
    }

    private Country getSelectedCountry() {
        return (Country) spinner.getSelectedItem();
    }

    private void selectCountry(String isoCode) {
        for (int i = 0; i < Countries.list.size(); i++) {
            if (Countries.list.get(i).getCode().equalsIgnoreCase(isoCode)) {
                spinner.setSelection(i);
                return;
            }
        }
    }
}
