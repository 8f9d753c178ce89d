/*
 * Extends the base response with a single country held in its "data" field.
 */
package com.cyletix.vula.model.country;

import com.cyletix.vula.model.BaseResponse;

public class CountryResponse extends BaseResponse {

    private Country data;

    public Country getData() {
        return data;
    }

}
