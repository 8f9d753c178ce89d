/*
 * Holds the practice_ids and user_ids lists read by Gson; a list stays null when its key is absent
 * from the JSON.
 */
package com.cyletix.vula.model.favourites;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class VerifyFavouritesData {

    @SerializedName("practice_ids")
    private List<Long> practiceIds;

    @SerializedName("user_ids")
    private List<Long> userIds;

    public VerifyFavouritesData(){

    }

    public List<Long> getPracticeIds(){
        return this.practiceIds;
    }

    public List<Long> getUserIds(){
        return this.userIds;
    }

}
