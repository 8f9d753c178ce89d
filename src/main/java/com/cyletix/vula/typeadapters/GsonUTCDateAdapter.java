/*
 * Writes and reads Date values as strings in a caller-given SimpleDateFormat pattern fixed to UTC.
 * Stored dates therefore keep the same instant whatever the device's time zone.
 */
package com.cyletix.vula.typeadapters;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Intercepts the json to Date parsing to convert dates to the correct time zone
 */
public class GsonUTCDateAdapter implements JsonSerializer<Date>,JsonDeserializer<Date> {

    /**
     * SimpleDateFormat holds mutable state and is not thread-safe, which is why both methods that
     * use it are synchronized on this adapter.
     */
    private final DateFormat dateFormat;

    public GsonUTCDateAdapter(String datePattern) {
        dateFormat = new SimpleDateFormat(datePattern);
        // Without this the formatter uses the default zone, shifting every parsed or written
        // instant by the local offset.
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    @Override
    public synchronized JsonElement serialize(Date date, Type type, JsonSerializationContext jsonSerializationContext) {
        return new JsonPrimitive(dateFormat.format(date));
    }

    @Override
    public synchronized Date deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext jsonDeserializationContext) {
        try {
            return dateFormat.parse(jsonElement.getAsString());
        } catch (ParseException e) {
            // Wrapping the checked ParseException lets it escape through Gson's unchecked error
            // path, so a string not matching the pattern fails the whole parse.
            throw new JsonParseException(e);
        }
    }
}
