/*
 * Wraps one page of referee results in the shared response envelope and exposes that page through
 * getData.
 */
package com.cyletix.vula.model.referee;

import com.cyletix.vula.model.BaseResponse;

public class PaginatedRefereeResponse extends BaseResponse {
    private PaginatedRefereesData data;

    public PaginatedRefereesData getData() {
        return data;
    }
}
