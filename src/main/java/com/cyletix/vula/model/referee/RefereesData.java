/*
 * Carries a list of referee users and a list of practices, both filled by Gson from the "referees"
 * and "practices" keys and exposed read-only.
 */
package com.cyletix.vula.model.referee;

import com.cyletix.vula.model.practice.Practice;
import com.cyletix.vula.model.user.User;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class RefereesData {
    @SerializedName("referees") private List<User> referees;
    @SerializedName("practices") private List<Practice> practices;

    public List<Practice> getPractices() {
        return practices;
    }

    public List<User> getReferees() {
        return referees;
    }
}
