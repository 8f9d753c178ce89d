/*
 * Turns the object under "data" in an advert response into a map of AdvertInfo keyed by each
 * entry's name. It wraps that map in AdvertData inside a new AdvertResponse.
 */
package com.cyletix.vula.typeadapters;

import com.cyletix.vula.model.advert.AdvertData;
import com.cyletix.vula.model.advert.AdvertInfo;
import com.cyletix.vula.model.advert.AdvertResponse;
import com.google.gson.Gson;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class AdvertAdapter implements JsonDeserializer<AdvertResponse> {

    @Override
    public AdvertResponse deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        JsonObject data = json.getAsJsonObject().getAsJsonObject("data");
        Set<Map.Entry<String, JsonElement>> dataSet = data.entrySet();
        HashMap<String, AdvertInfo> advertInfo = new HashMap<>();

        for(Map.Entry<String, JsonElement> entry: dataSet) {
            // Each value is parsed with a fresh plain Gson rather than the context, so adapters
            // registered on the calling Gson are not applied to AdvertInfo.
            AdvertInfo info = new Gson().fromJson(entry.getValue(), AdvertInfo.class);
            // JsonObject keys are unique, so each entry yields exactly one map entry.
            advertInfo.put(entry.getKey(), info);
        }
        AdvertResponse response = new AdvertResponse();
        AdvertData data1 = new AdvertData();
        data1.setAdvertTypes(advertInfo);
        response.setAdvertData(data1);
        return response;
    }
}
