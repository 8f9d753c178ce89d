/*
 * Reply wrapper whose "data" key holds the referral result.
 */
package com.cyletix.vula.model.patient;

import com.cyletix.vula.model.BaseResponse;

public class ReferPatientResponse extends BaseResponse {

    public ReferPatientData getData() {
        return data;
    }

    private ReferPatientData data;

}
