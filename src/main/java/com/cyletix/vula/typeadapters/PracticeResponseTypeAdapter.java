/*
 * Parses the "data" array of a practices response into Practice objects. It then pushes each
 * practice's facility id, facility name and specialisation id down onto its nested services, which
 * are Practice objects too.
 */
package com.cyletix.vula.typeadapters;

import com.cyletix.vula.model.practice.Practice;
import com.cyletix.vula.model.practice.PracticesResponse;
import com.google.gson.Gson;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;

import java.lang.reflect.Type;
import java.util.Arrays;

public class PracticeResponseTypeAdapter implements JsonDeserializer<PracticesResponse> {

    @Override
    public PracticesResponse deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext jsonDeserializationContext) {

        PracticesResponse response = new PracticesResponse();
        Gson gson = new Gson();
        try {
            // Any runtime failure is swallowed and leaves data unset. This covers a non-object
            // root, a non-array "data" value, or a missing "data", where fromJson returns null and
            // Arrays.asList throws.
            response.setData(Arrays.asList(gson.fromJson(jsonElement.getAsJsonObject().get("data"), Practice[].class)));
        } catch (RuntimeException e) {
            // If the API response is not as we expect then just return the PracticesResponse object without the values
        }

        // Data is null only when the parse above failed, and then the response is returned with no
        // data.
        if (response.getData() != null) {
            for (Practice practice : response.getData()) {
                // Add the referenced facility information to each service
                if (practice.getServices() != null) {
                    for (Practice service : practice.getServices()) {
                        // These three setters overwrite whatever values Gson parsed for the
                        // service, so after the loop every service matches its parent practice.
                        service.setFacilityId(practice.getFacilityId());
                        service.setFacilityName(practice.getFacilityName());
                        service.setSpecialisationId(practice.getSpecialisationId());
                    }
                }
            }
        }
        return response;
    }
}
