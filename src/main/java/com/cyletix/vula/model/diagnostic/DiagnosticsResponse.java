/*
 * Extends the base response with the list of top-level diagnostic nodes held in its "data" field.
 */
package com.cyletix.vula.model.diagnostic;

import com.cyletix.vula.model.BaseResponse;

import java.util.List;

public class DiagnosticsResponse extends BaseResponse {

    private List<DiagnosticNode> data;

    public List<DiagnosticNode> getData() {
        return data;
    }

}
