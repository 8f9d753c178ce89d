/*
 * A country model whose id and name are inherited fields of the base model; only the ISO code is
 * mapped here, from the "code" JSON key.
 */
package com.cyletix.vula.model.country;

import com.cyletix.vula.model.BaseVulaModel;
import com.google.gson.annotations.SerializedName;

public class Country extends BaseVulaModel {
    /**
     * Constructor.
     */
    public Country() {
        super();
    }


    @SerializedName("code")
    private String isoCode;

    public long getCountryId() {
        return id;
    }

    public String getCountryIsoCode() {
        return isoCode;
    }

    public String getCountryName() {
        return name;
    }
}
