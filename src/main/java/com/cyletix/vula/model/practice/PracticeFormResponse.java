/*
 * Response whose "data" object Gson reads into a FormData, alongside the fields inherited from
 * BaseResponse.
 */
package com.cyletix.vula.model.practice;

import com.cyletix.vula.model.BaseResponse;
import com.cyletix.vula.model.specialisations.FormData;
import com.google.gson.annotations.SerializedName;

public class PracticeFormResponse extends BaseResponse {

    @SerializedName("data")
    private FormData data;

    public FormData getData() {
        return data;
    }
}
