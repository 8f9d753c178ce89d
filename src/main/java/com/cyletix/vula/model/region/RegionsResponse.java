/*
 * Wraps a list of regions, rather than a single object, in the shared response envelope.
 */
package com.cyletix.vula.model.region;

import com.cyletix.vula.model.BaseResponse;

import java.util.List;

public class RegionsResponse extends BaseResponse {
    private List<Region>   data;

    public List<Region> getData() {
        return data;
    }
}
