/*
 * Extends the base response with advert data, which has a plain getter and setter.
 */
package com.cyletix.vula.model.advert;

import com.cyletix.vula.model.BaseResponse;

public class AdvertResponse extends BaseResponse {

    private AdvertData advertData;

    public AdvertData getAdvertData() {
        return advertData;
    }

    public void setAdvertData(AdvertData advertData) {
        this.advertData = advertData;
    }
}
