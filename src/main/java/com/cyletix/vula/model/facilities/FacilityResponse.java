package com.cyletix.vula.model.facilities;

import com.cyletix.vula.model.BaseResponse;

/**
 * Response body holding a single facility in its data field.
 */
public class FacilityResponse extends BaseResponse {
    Facility data;

    public Facility getData() {
        return data;
    }
}
