/*
 * Extends the base response with a list of countries held in its "data" field.
 */
package com.cyletix.vula.model.country;

import com.cyletix.vula.model.BaseResponse;

import java.util.List;

public class CountriesResponse extends BaseResponse {

    private List<Country> data;

    public List<Country> getData() {
        return data;
    }

}
