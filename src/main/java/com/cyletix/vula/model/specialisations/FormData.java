/*
 * Wraps a form definition with its id, revision, name and a list of compatible form ids, all
 * filled by Gson. Compatibility checks test whether an id appears in that list. When the list is
 * absent or empty, the form is treated as compatible only with its own id.
 */
package com.cyletix.vula.model.specialisations;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class FormData {

    @SerializedName("id")
    private long id;

    @SerializedName("revision")
    private long revision;

    @SerializedName("name")
    private String name;

    @SerializedName("compatibility")
    private List<Long> compatibility;

    @SerializedName("data")
    private Form data;

    /**
     * Scans the effective compatibility list. For example, with id 5 and no stored list, the
     * effective list is [5], so 5 gives true and 6 gives false.
     */
    public boolean compatibleWith(long id){
        for(long i : getCompatibility()){
            if(i == id) return true;
        }
        return false;
    }

    /**
     * Tests the other form's id against this form's list only, so the check need not hold both
     * ways: A may list B while B does not list A.
     */
    public boolean compatibleWith(FormData form){
        return compatibleWith(form.getId());
    }


    /**
     * In the fallback cases a new list is built on each call, so changes to it do not persist. A
     * non-empty stored list is returned as the same object.
     */
    public List<Long> getCompatibility() {
        // Without an explicit list a form is only compatible with itself
        if(compatibility == null) {
            List<Long> list = new ArrayList<>();
            list.add(id);
            return list;
        } else if (compatibility.size() == 0){
            List<Long> list = new ArrayList<>();
            list.add(id);
            return list;
        } else {
            return compatibility;
        }
    }

    public Form getData() {
        return data;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public long getRevision() {
        return revision;
    }

    public void setCompatibility(List<Long> compatibility) {
        this.compatibility = compatibility;
    }

    public void setData(Form data) {
        this.data = data;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setRevision(long revision) {
        this.revision = revision;
    }
}
