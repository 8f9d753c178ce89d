/*
 * Reply wrapper whose "data" key holds the new patient's id.
 */
package com.cyletix.vula.model.patient;

import com.cyletix.vula.model.BaseResponse;

public class AddPatientResponse extends BaseResponse {

    public AddPatientData getData() {
        return data;
    }

    private AddPatientData data;
}
