/*
 * Holds one page of referees as Gson maps it from JSON, along with the overall referee total, the
 * page number, the number of items and the page total. Gson fills the fields by reflection, so no
 * setters are needed. Only the referees, total referees and total pages have getters.
 */
package com.cyletix.vula.model.referee;

import com.cyletix.vula.model.user.User;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class PaginatedRefereesData {
    @SerializedName("referees") private List<User> referees;
    @SerializedName("total_referees") private int totalReferees;
    @SerializedName("page") private int page;
    @SerializedName("count") private int count;
    @SerializedName("total_pages") private int totalPages;

    public List<User> getReferees() {
        return referees;
    }

    public int getTotalPages() {
        return totalPages;
    }

    public int getTotalReferees() {
        return totalReferees;
    }
}
