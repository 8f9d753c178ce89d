/*
 * Carries a list of Facility objects as the data field of a BaseResponse.
 */
package com.cyletix.vula.model.facilities;

import com.cyletix.vula.model.BaseResponse;

import java.util.List;

public class FacilitiesResponse extends BaseResponse {
    private List<Facility> data;

    public List<Facility> getData() {
        return data;
    }
}
