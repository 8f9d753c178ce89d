/*
 * Describes one region and the country it belongs to. The region's own id and name live in the
 * inherited base-model fields, and only the country values are declared here.
 */
package com.cyletix.vula.model.region;

import com.cyletix.vula.model.BaseVulaModel;
import com.google.gson.annotations.SerializedName;

public class Region extends BaseVulaModel {
    @SerializedName("country") private String countryName;
    @SerializedName("country_id") private long countryId;

    public long getCountryId() {
        return countryId;
    }

    public String getCountryName() {
        return countryName;
    }

    /**
     * Region id and name read the inherited id and name fields, so they need no JSON keys of their
     * own.
     */
    public long getRegionId() {
        return id;
    }

    public String getRegionName() {
        return name;
    }
}
