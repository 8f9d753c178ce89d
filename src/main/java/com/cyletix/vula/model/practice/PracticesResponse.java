package com.cyletix.vula.model.practice;

import com.cyletix.vula.model.BaseResponse;

import java.util.List;

/**
 * Filled by PracticeResponseTypeAdapter, which reads the "data" list and sets it here.
 */
public class PracticesResponse extends BaseResponse {

    private List<Practice> data;

    public List<Practice> getData() {
        return data;
    }

    public void setData(List<Practice> data) {
        this.data = data;
    }
}
