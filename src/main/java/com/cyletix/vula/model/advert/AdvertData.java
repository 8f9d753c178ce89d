/*
 * Wraps a map from string keys to advert details, held as given with no copying or validation.
 */
package com.cyletix.vula.model.advert;

import java.util.HashMap;

public class AdvertData {

    HashMap<String,AdvertInfo> advertTypes;

    public HashMap<String,AdvertInfo> getAdvertTypes() {
        return advertTypes;
    }

    public void setAdvertTypes(HashMap<String,AdvertInfo> advertTypes) {
        this.advertTypes = advertTypes;
    }
}
