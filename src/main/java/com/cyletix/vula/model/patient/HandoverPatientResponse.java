/*
 * Reply wrapper whose "data" key holds the handover result.
 */
package com.cyletix.vula.model.patient;

import com.cyletix.vula.model.BaseResponse;

public class HandoverPatientResponse extends BaseResponse {

    public HandoverPatientData getData() {
        return data;
    }

    private HandoverPatientData data;

}
