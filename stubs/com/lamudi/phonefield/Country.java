// Stand-in for the phone-field library: a country of the phone field's spinner (ISO region code,
// display name, international dial code).
package com.lamudi.phonefield;

public class Country {

    private final String code;
    private final String name;
    private final int dialCode;

    public Country(String code, String name, int dialCode) {
        this.code = code;
        this.name = name;
        this.dialCode = dialCode;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public int getDialCode() {
        return dialCode;
    }

    /**
     * The spinner's text, e.g. "South Africa (+27)".
     */
    @Override
    public String toString() {
        return name + " (+" + dialCode + ")";
    }
}
