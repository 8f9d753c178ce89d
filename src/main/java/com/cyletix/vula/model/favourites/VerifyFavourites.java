/*
 * Pairs a list of user ids with a list of practice ids, which Gson writes under the keys user_ids
 * and practice_ids. Either constructor or the setters fill them, and the class has no getters.
 */
package com.cyletix.vula.model.favourites;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class VerifyFavourites {

    @SerializedName("user_ids")
    private List<Long> userIds;

    @SerializedName("practice_ids")
    private List<Long> practiceIds;

    public VerifyFavourites(){

    }

    public void setPracticeIds(List<Long> practiceIds) {
        this.practiceIds = practiceIds;
    }

    public void setUserIds(List<Long> userIds) {
        this.userIds = userIds;
    }

    public VerifyFavourites(List<Long> userIds, List<Long> practiceIds){
        this.userIds = userIds;
        this.practiceIds = practiceIds;
    }
}
