/*
 * One node of a diagnostic tree, holding text, an urgency, a picture URL, nested child nodes and
 * attached FAQs. It is filled either by Gson through its annotated fields or from org.json through
 * the private constructor, which calls parseJsonObject. That method recurses through parseNodes
 * for children and passes FAQs to DiagnosticFAQ.parseFAQs. Absent or malformed entries leave
 * fields null or zero, and hasChildren and hasQuestions treat a null list the same as an empty
 * one.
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
 * Vula MP Diagnostic Flow Node
 */
public class DiagnosticNode {

    /******************/
    /*** ATTRIBUTES ***/
    /******************/

    @SerializedName("children")
    private List<DiagnosticNode> children;

    @SerializedName("description")
    private String  description;

    /**
     * Stays null when the "faqs" key is absent; hasQuestions guards against that.
     */
    @SerializedName("faqs")
    private List<DiagnosticFAQ> faqs;

    @SerializedName("id")
    private int id;

    @SerializedName("picture_url")
    private String  pictureUrl;

    @SerializedName("title")
    private String  title;

    @SerializedName("urgency")
    private String  urgency;

    @SerializedName("what_to_do")
    private String  whatToDo;


    /********************/
    /*** CONSTRUCTORS ***/
    /********************/

    /**
     * Constructor.
     */
    public DiagnosticNode()
    {
        super();
    }

    /**
     * Constructor.
     * @param object JSON Object
     */
    private DiagnosticNode(JSONObject object)
    {
        super();
        parseJsonObject(object);
    }


    /**
     * Parse the JSON object.
     * @param object JSON Object
     */
    private void parseJsonObject(JSONObject object)
    {
        Iterator<?> keys = object.keys();
        while (keys.hasNext()) {
            // Catching per key means a malformed "children" array or a non-numeric id drops only
            // that field, and the remaining keys are still read.
            try {
                String  key = keys.next().toString();

                if ("id".equals(key)) {
                    id = object.getInt(key);
                }
                else if ("title".equals(key)) {
                    title = VulaUtils.getJSONString(object, key);
                }
                else if ("description".equals(key)) {
                    description = VulaUtils.getJSONString(object, key);
                }
                else if ("what_to_do".equals(key)) {
                    whatToDo = VulaUtils.getJSONString(object, key);
                }
                else if ("picture_url".equals(key)) {
                    pictureUrl = VulaUtils.getJSONString(object, key);
                }
                else if ("urgency".equals(key)) {
                    urgency = VulaUtils.getJSONString(object, key);
                }
                else if ("children".equals(key)) {
                    // Each child object goes through parseNodes and back into this method, so JSON
                    // nested three levels deep yields three levels of nodes. Every level of
                    // nesting adds stack frames.
                    children = parseNodes(object.getJSONArray(key));
                }
                else if ("faqs".equals(key)) {
                    // parseFAQs drops FAQ elements that are not JSON objects, so this list can be
                    // shorter than the JSON array.
                    faqs = DiagnosticFAQ.parseFAQs(object.getJSONArray(key));
                }
            } catch (JSONException e) {
                // Consume
            }
        }
    }


    /*****************************/
    /*** GETTERS AND SETTERS   ***/
    /*****************************/

    public List<DiagnosticNode> getChildren()
    {
        // Returns the stored list itself, so changes made through it change this node's children.
        return this.children;
    }


    public String getDescription()
    {
        return this.description;
    }


    public List<DiagnosticFAQ> getFaqs()
    {
        return faqs;
    }


    public int getId()
    {
        return this.id;
    }

    public String getPictureUrl()
    {
        return pictureUrl;
    }


    public String getTitle()
    {
        return title;
    }


    public String getUrgency()
    {
        return urgency;
    }


    public String getWhatToDo()
    {
        return whatToDo;
    }


    /**
     * Check if we have children nodes.
     * @return Children nodes present?
     */
    public boolean hasChildren()
    {
        // False for both null and an empty list; a node with one child returns true.
        return children != null  &&  children.size() > 0;
    }


    /**
     * Check if we have questions.
     * @return Questions present?
     */
    public boolean hasQuestions()
    {
        return faqs != null  &&  faqs.size() > 0;
    }


    /**
     * Set the children.
     * @param nodes Children
     */
    public void setChildren(List<DiagnosticNode> nodes)
    {
        // Replaces the list reference; passing null makes hasChildren return false.
        this.children = nodes;
    }


    public void setTitle(String title)
    {
        this.title = title;
    }


    /******************************/
    /*** STATIC HELPER FUNCTION ***/
    /******************************/

    private static List<DiagnosticNode> parseNodes(JSONArray array)
    {
        List<DiagnosticNode> nodes = new ArrayList<DiagnosticNode>();

        JSONObject object;
        // As in DiagnosticFAQ.parseFAQs, elements that are not objects make getJSONObject throw
        // and are skipped, so positions in the result may not match positions in the array.
        for (int i=0; i<array.length(); i++) {
            try {
                object = array.getJSONObject(i);
                nodes.add(new DiagnosticNode(object));
            } catch (JSONException e) {
                // Consume
            }
        }

        return nodes;
    }



}
