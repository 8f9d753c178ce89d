/*
 * Wraps a VerifyFavouritesData as the data field of a BaseResponse.
 */
package com.cyletix.vula.model.favourites;

import com.cyletix.vula.model.BaseResponse;

public class VerifyFavouritesResponse extends BaseResponse {

    private VerifyFavouritesData data;

    public VerifyFavouritesData getData(){
        return this.data;
    }
}
