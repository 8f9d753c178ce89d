/*
 * Wraps the combined referees-and-practices payload in the shared response envelope.
 */
package com.cyletix.vula.model.referee;

import com.cyletix.vula.model.BaseResponse;

public class RefereesResponse extends BaseResponse {
    private RefereesData data;

    public RefereesData getData() {
        return data;
    }
}
