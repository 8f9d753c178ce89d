/*
 * A Realm model row for one favourite user or practice, holding the fields a favourites entry
 * shows: the user, practice and facility names, a picture URL, a phone number and a specialisation
 * id. The class exposes getters only, so nothing in it writes these fields.
 */
package com.cyletix.vula.db.tables;

import io.realm.RealmObject;

/**
 * Stored favourite user or practice. id is "user_<n>" or "practice_<n>", and relatedId holds the
 * bare n, as in Favourite.
 */
public class RealmFavouritesTable extends RealmObject {

    private String id;
    private long relatedId;
    private String userName;
    private String practiceName;
    private String facilityName;
    private String pictureUrl;
    private String phoneNumber;
    private long specialisationId;

    public String getFacilityName() {
        return facilityName;
    }

    public String getId() {
        return id;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public String getPictureUrl() {
        return pictureUrl;
    }

    public String getPracticeName() {
        return practiceName;
    }

    public long getRelatedId() {
        return relatedId;
    }

    public long getSpecialisationId() {
        return specialisationId;
    }

    public String getUserName() {
        return userName;
    }
}
