/*
 * A question-and-answer entry for a diagnostic node, filled either by Gson through its annotated
 * fields or from org.json objects. parseFAQs walks a JSON array and builds one entry per element
 * through the private constructor, which hands the object to parseJsonObject. Parsing is lenient:
 * bad elements and bad values are skipped and unknown keys are ignored, so missing data leaves
 * fields at their defaults.
 */
package com.cyletix.vula.model.diagnostic;

import com.cyletix.vula.main.VulaUtils;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

////////////////////////////////////////////////////////////////////////////////////////////////////
/**
 * Vula MP Diagnostic Flow FAQ Model
 */
public class DiagnosticFAQ {

    /******************/
    /*** ATTRIBUTES ***/
    /******************/

    // Content Attributes
    @SerializedName("description")
    private String  description;

    /**
     * Both integer ids stay 0 when their key is absent or its value cannot be read as an int.
     */
    @SerializedName("id")
    private int id;

    @SerializedName("item_id")
    private int itemId;

    @SerializedName("title")
    private String  title;


    /********************/
    /*** CONSTRUCTORS ***/
    /********************/

    /**
     * Constructor.
     */
    public DiagnosticFAQ()
    {
        super();
    }

    /**
     * Constructor.
     * @param object JSON Object
     */
    private DiagnosticFAQ(JSONObject object)
    {
        super();
        parseJsonObject(object);
    }


    /******************************/
    /*** STATIC HELPER FUNCTION ***/
    /******************************/

    public static List<DiagnosticFAQ> parseFAQs(JSONArray array)
    {
        // The list is created first, so an empty array yields an empty list, not null.
        List<DiagnosticFAQ> faqs = new ArrayList<DiagnosticFAQ>();

        JSONObject object;
        for (int i=0; i<array.length(); i++) {
            // The try sits inside the loop, so a bad element costs only itself. For [{…}, "x",
            // {…}] the string makes getJSONObject throw, and the result holds two FAQs.
            try {
                object = array.getJSONObject(i);
                faqs.add(new DiagnosticFAQ(object));
            } catch (JSONException e) {
                // Consume
            }
        }

        return faqs;
    }


    /**
     * Parse the JSON object.
     * @param object JSON Object
     */
    private void parseJsonObject(JSONObject object)
    {
        // Each key sets one field on its own, so key order does not matter and later keys are
        // still read after an earlier one fails.
        Iterator<?> keys = object.keys();
        while (keys.hasNext()) {
            try {
                String  key = keys.next().toString();

                if ("id".equals(key)) {
                    // getInt also accepts a numeric string such as "7"; a value like "abc" throws,
                    // and id keeps its previous value.
                    id = object.getInt(key);
                }
                else if ("item_id".equals(key)) {
                    itemId = object.getInt(key);
                }
                else if ("title".equals(key)) {
                    title = VulaUtils.getJSONString(object, key);
                }
                else if ("description".equals(key)) {
                    description = VulaUtils.getJSONString(object, key);
                }
            } catch (JSONException e) {
                // Consume
            }
        }
    }


    /*****************************/
    /*** GETTERS AND SETTERS   ***/
    /*****************************/

    public String getDescription()
    {
        return description;
    }


    public String getTitle()
    {
        return title;
    }

}
