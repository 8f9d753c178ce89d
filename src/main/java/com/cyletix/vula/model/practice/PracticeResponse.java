/*
 * Response carrying one Practice in the field named data.
 */
package com.cyletix.vula.model.practice;

import com.cyletix.vula.model.BaseResponse;

public class PracticeResponse extends BaseResponse {


    private Practice data;

    public Practice getData() {
        return data;
    }
}
