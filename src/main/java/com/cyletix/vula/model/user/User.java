/*
 * Models a user as Gson reads it from the API: contact details, facility and practice links, user
 * type and several flags. Instances also come from a database row through the RealmUsersTable
 * constructor, and from a Parcel through CREATOR and the protected Parcel constructor.
 * writeToParcel and that constructor must handle the fields in exactly the same order. First name
 * and surname are optional fields that are split lazily from the full name and then cached. Users
 * sort by full name through compareTo.
 */
package com.cyletix.vula.model.user;

import android.os.Parcel;
import android.os.Parcelable;

import com.cyletix.vula.db.tables.RealmUsersTable;
import com.google.gson.annotations.SerializedName;

import java.text.SimpleDateFormat;

public class User implements Parcelable, Comparable<User>{
    
    @SerializedName("email")
    private String email;
    
    @SerializedName("username")
    private String username;
    
    /**
     * Full name. getFirstName and getSurname split it on single spaces whenever their own fields
     * are null, and compareTo sorts on it. With a null name, those calls throw
     * NullPointerException.
     */
    @SerializedName("name")
    private String name;
    
    /**
     * Optional in the JSON. When it is absent, getFirstName fills it from the name and keeps the
     * result for later calls.
     */
    @SerializedName("first_name")
    private String firstName;
    
    /**
     * Optional in the JSON. When it is absent, getSurname derives it from the words after the
     * first and caches it.
     */
    @SerializedName("surname")
    private String surname;
    
    @SerializedName("phone_number")
    private String phoneNumber;
    
    @SerializedName("office_number")
    private String officeNumber;
    
    @SerializedName("mobile_number")
    private String mobileNumber;
    
    @SerializedName("picture_url")
    private String pictureUrl;
    
    /**
     * Any string is accepted here; the three status constants below are the values this class
     * names.
     */
    @SerializedName("status")
    private String status;
    
    @SerializedName("located_facility")
    private String locatedFacility;
    
    @SerializedName("referral_facility")
    private String referralFacility;
    
    @SerializedName("practice_name")
    private String practiceName;
    
    @SerializedName("facility_name")
    private String facilityName;
    
    /**
     * Kept as the raw string sent by the API. getConfirmedDateString hands back the same value
     * without parsing or formatting it.
     */
    @SerializedName("confirmed_at")
    private String confirmedAt;
    
    @SerializedName("last_active")
    private String lastActive;
    
    @SerializedName("id")
    private long id;
    
    @SerializedName("practice_id")
    private long practiceId;
    
    @SerializedName("facility_id")
    private long facilityId;
    
    @SerializedName("user_type_id")
    private long userTypeId;
    
    @SerializedName("user_type_name")
    private String userTypeName;
    
    @SerializedName("referral_facility_id")
    private long referralFacilityId;
    
    @SerializedName("is_specialist")
    private boolean isSpecialist;
    
    @SerializedName("is_logged_in")
    private boolean isLoggedIn;
    
    @SerializedName("can_accept_referrals")
    private boolean canAcceptReferrals;
    
    /**
     * A value of zero, which is also what a long id field holds when the JSON omits it.
     */
    public static final long NO_PREFERRED_FACILITY = 0;
    
    /**
     * Raw values for the status field. setStatus takes any string, so the field is not limited to
     * these three.
     */
    public static final String STATUS_ON_CALL = "on_call";
    public static final String STATUS_OFF_DUTY = "off_duty";
    public static final String STATUS_NONE = "neither";
    
    /**
     * Default Constructor
     */
    public User() {
        // do nothing extra here
    }

    /**
     * Creates a copy of this user.
     * @return the new copy of the user.
     */
    public User copy() {
        // Builds the copy field by field through the setters. firstName and surname are not
        // copied, so the copy derives them again from the name on first access. Values set through
        // setFirstName or setSurname on the original are not carried over. String fields share the
        // same immutable instances.
        User copyUser = new User();
        copyUser.setEmail(email);
        copyUser.setUsername(username);
        copyUser.setName(name);
        copyUser.setPhoneNumber(phoneNumber);
        copyUser.setOfficeNumber(officeNumber);
        copyUser.setMobileNumber(mobileNumber);
        copyUser.setPictureUrl(pictureUrl);
        copyUser.setStatus(status);
        copyUser.setLocatedFacility(locatedFacility);
        copyUser.setReferralFacility(referralFacility);
        copyUser.setPracticeName(practiceName);
        copyUser.setFacilityName(facilityName);
        copyUser.setConfirmedAt(confirmedAt);
        copyUser.setLastActive(lastActive);
        copyUser.setId(id);
        copyUser.setPracticeId(practiceId);
        copyUser.setFacilityId(facilityId);
        copyUser.setUserTypeId(userTypeId);
        copyUser.setReferralFacilityId(referralFacilityId);
        copyUser.setIsSpecialist(isSpecialist);
        copyUser.setIsLoggedIn(isLoggedIn);
        copyUser.setUserTypeName(userTypeName);
        copyUser.setCanAcceptReferrals(canAcceptReferrals);
        return copyUser;
    }
    
    /**
     * Gets the confirmed date as served up from API
     * @return the confirmedAt
     */
    public String getConfirmedAt() {
        return confirmedAt;
    }
    
    /**
     * Gets the confirmed date so that it can be displayed in the app
     * @return the confirmedAt
     */
    public String getConfirmedDateString() {
        // Returns the stored string unchanged, so it always equals getConfirmedAt.
        return confirmedAt;
    }

    /**
     * @return the email
     */
    public String getEmail() {
        return email;
    }

    /**
     * @return the facilityId
     */
    public long getFacilityId() {
        return facilityId;
    }

    /**
     * @return the facilityName
     */
    public String getFacilityName() {
        return facilityName;
    }

    /**
     * Derives the first name lazily and caches it. When firstName is null, it takes the text
     * before the first space in name, so "Ann Marie Smith" gives "Ann". A name without spaces is
     * returned whole, and a null name throws NullPointerException.
     */
    public String getFirstName() {
        if (firstName == null) {
            String[] parts = name.split(" ");
            // An empty name splits into one empty element and gives an empty first name. A name
            // made only of spaces splits into an empty array, so firstName stays null and null is
            // returned. A leading space makes the first name empty.
            if (parts.length >= 1) {
                firstName = parts[0];
            }
        }
        return firstName;
    }

    /**
     * @return the id
     */
    public long getId() {
        return id;
    }

    /**
     * @return the last active
     */
    public String getLastActive() {
        return lastActive;
    }
    
    /**
     * @return the locatedFacility
     */
    public String getLocatedFacility() {
        return locatedFacility;
    }

    /**
     * @return the mobileNumber
     */
    public String getMobileNumber() {
        return mobileNumber;
    }

    /**
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * @return the officeNumber
     */
    public String getOfficeNumber() {
        return officeNumber;
    }

    /**
     * @return the phoneNumber
     */
    public String getPhoneNumber() {
        return phoneNumber;
    }

    /**
     * @return the pictureUrl
     */
    public String getPictureUrl() {
        return pictureUrl;
    }

    /**
     * @return the practiceId
     */
    public long getPracticeId() {
        return practiceId;
    }

    /**
     * @return the practiceName
     */
    public String getPracticeName() {
        return practiceName;
    }

    /**
     * @return the referralFacility
     */
    public String getReferralFacility() {
        return referralFacility;
    }

    /**
     * @return the referralFacilityId
     */
    public long getReferralFacilityId() {
        return referralFacilityId;
    }

    /**
     * @return the status
     */
    public String getStatus() {
        return status;
    }

    /**
     * Derives the surname lazily as every word after the first, rejoined with single spaces, so
     * "Ann Marie Smith" gives "Marie Smith". For a one-word name, surname stays null and the split
     * is repeated on every call.
     */
    public String getSurname() {
        
        if (surname == null) {
            String[] parts = name.split(" ");
            if (parts.length >= 2) {
                StringBuilder builder = new StringBuilder();
                // Starting at 1 skips the first name. A space goes before each word except the
                // first one appended, so no leading or trailing space is added. Empty parts from
                // doubled spaces are kept: "Ann  Smith" splits into "Ann", "" and "Smith" and
                // yields " Smith".
                for (int i = 1; i < parts.length; i++) {
                    if (i > 1) {
                        builder.append(" ");
                    }
                    builder.append(parts[i]);
                }
                surname = builder.toString();
            }
        }
        
        return surname;
    }

    /**
     * @return the userTypeId
     */
    public long getUserTypeId() {
        return userTypeId;
    }

    /**
     * @return the userTypeName
     */
    public String getUserTypeName() {
        return userTypeName;
    }

    /**
     * @return the username
     */
    public String getUsername() {
        return username;
    }
 
    /**
     * @return the canAcceptReferrals
     */
    public boolean isCanAcceptReferrals() {
        return canAcceptReferrals;
    }
    
    /**
     * @return the isLoggedIn
     */
    public boolean isLoggedIn() {
        return isLoggedIn;
    }

    /**
     * @return the isSpecialist
     */
    public boolean isSpecialist() {
        return isSpecialist;
    }
 
    /**
     * @param canAcceptReferrals the canAcceptReferrals to set
     */
    public void setCanAcceptReferrals(boolean canAcceptReferrals) {
        this.canAcceptReferrals = canAcceptReferrals;
    }
    
    /**
     * @param confirmedAt the confirmedAt to set
     */
    public void setConfirmedAt(String confirmedAt) {
        this.confirmedAt = confirmedAt;
    }
    
    /**
     * @param email the email to set
     */
    public void setEmail(String email) {
        this.email = email;
    }

    /**
     * @param facilityId the facilityId to set
     */
    public void setFacilityId(long facilityId) {
        this.facilityId = facilityId;
    }

    /**
     * @param facilityName the facilityName to set
     */
    public void setFacilityName(String facilityName) {
        this.facilityName = facilityName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    /**
     * @param id the id to set
     */
    public void setId(long id) {
        this.id = id;
    }

    /**
     * Writes the same field as setLoggedIn; copy uses this variant.
     */
    public void setIsLoggedIn(boolean isLoggedIn) {
        this.isLoggedIn = isLoggedIn;
    }

    /**
     * @param isSpecialist the isSpecialist to set
     */
    public void setIsSpecialist(boolean isSpecialist) {
        this.isSpecialist = isSpecialist;
    }
   
    /**
     * @param lastActive the last time the user was active
     */
    public void setLastActive(String lastActive) {
        this.lastActive = lastActive;
    }

    /**
     * @param locatedFacility the locatedFacility to set
     */
    public void setLocatedFacility(String locatedFacility) {
        this.locatedFacility = locatedFacility;
    }

    /**
     * @param isLoggedIn the isLoggedIn to set
     */
    public void setLoggedIn(boolean isLoggedIn) {
        this.isLoggedIn = isLoggedIn;
    }
    /**
     * @param mobileNumber the mobileNumber to set
     */
    public void setMobileNumber(String mobileNumber) {
        this.mobileNumber = mobileNumber;
    }
    
    /**
     * Does not clear firstName or surname, so parts already read or derived keep their old values
     * after the full name changes.
     */
    public void setName(String name) {
        this.name = name;
    }
    
    /**
     * @param officeNumber the officeNumber to set
     */
    public void setOfficeNumber(String officeNumber) {
        this.officeNumber = officeNumber;
    }
    
    /**
     * @param phoneNumber the phoneNumber to set
     */
    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }
 
    /**
     * @param pictureUrl the pictureUrl to set
     */
    public void setPictureUrl(String pictureUrl) {
        this.pictureUrl = pictureUrl;
    }

    /**
     * @param practiceId the practiceId to set
     */
    public void setPracticeId(long practiceId) {
        this.practiceId = practiceId;
    }

    /**
     * @param practiceName the practiceName to set
     */
    public void setPracticeName(String practiceName) {
        this.practiceName = practiceName;
    }

    /**
     * @param referralFacility the referralFacility to set
     */
    public void setReferralFacility(String referralFacility) {
        this.referralFacility = referralFacility;
    }

    /**
     * @param referralFacilityId the referralFacilityId to set
     */
    public void setReferralFacilityId(long referralFacilityId) {
        this.referralFacilityId = referralFacilityId;
    }

    /**
     * @param isSpecialist the isSpecialist to set
     */
    public void setSpecialist(boolean isSpecialist) {
        // Writes the same field as setIsSpecialist, which is the variant copy calls.
        this.isSpecialist = isSpecialist;
    }
    
    /**
     * @param status the status to set
     */
    public void setStatus(String status) {
        this.status = status;
    }
    
    public void setSurname(String surname) {
        this.surname = surname;
    }
    
    /**
     * @param userTypeId the userTypeId to set
     */
    public void setUserTypeId(long userTypeId) {
        this.userTypeId = userTypeId;
    }
    
    /**
     * @param userTypeName the userTypeName to set
     */
    public void setUserTypeName(String userTypeName) {
        this.userTypeName = userTypeName;
    }


    /**
     * @param username the username to set
     */
    public void setUsername(String username) {
        this.username = username;
    }

	/**
	 * Zero declares that the parcel holds no file descriptors.
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Writes every field in a fixed order that the Parcel constructor reads back, including the
	 * cached firstName and surname. Adding, removing or reordering a field here needs the same
	 * change there, or later values are read into the wrong fields. Each boolean goes out as one
	 * byte, 1 for true and 0 for false.
	 */
	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		parcel.writeString(this.email);
		parcel.writeString(this.username);
        parcel.writeString(this.name);
        parcel.writeString(this.firstName);
        parcel.writeString(this.surname);
        parcel.writeString(this.phoneNumber);
        parcel.writeString(this.officeNumber);
        parcel.writeString(this.mobileNumber);
        parcel.writeString(this.pictureUrl);
        parcel.writeString(this.status);
        parcel.writeString(this.locatedFacility);
        parcel.writeString(this.referralFacility);
        parcel.writeString(this.practiceName);
        parcel.writeString(this.facilityName);
        parcel.writeString(this.confirmedAt);
        parcel.writeString(this.lastActive);
        parcel.writeLong(this.id);
        parcel.writeLong(this.practiceId);
        parcel.writeLong(this.facilityId);
        parcel.writeLong(this.userTypeId);
        // userTypeName sits between two long values, and the reader must take it at this same
        // position.
        parcel.writeString(this.userTypeName);
        parcel.writeLong(this.referralFacilityId);
        parcel.writeByte(this.isSpecialist ? (byte) 1 : (byte) 0);
        parcel.writeByte(this.isLoggedIn ? (byte) 1 : (byte) 0);
        parcel.writeByte(this.canAcceptReferrals ? (byte) 1 : (byte) 0);
	}
	
	 /**
	  * Android looks up this public static field to rebuild users from a parcel. createFromParcel
	  * delegates to the protected Parcel constructor.
	  */
	 public static final Parcelable.Creator<User> CREATOR = new Parcelable.Creator<User>() {
	        @Override
	        public User createFromParcel(Parcel source) {
	            return new User(source);
	        }

	        @Override
	        public User[] newArray(int size) {
	            return new User[size];
	        }
	    };

    	/**
    	 * Copies a database row into a new user. A null row returns early, leaving every string
    	 * null, every id zero and every flag false.
    	 */
    	public User(RealmUsersTable dbUser) {
		    
		    // the standard vula date format (created but not used)
		    new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
		    
		    if (dbUser == null) {
		        return;
		    }
		    
		    this.email = dbUser.getEmail();
		    this.username = dbUser.getUsername();
		    this.name = dbUser.getName();
		    // Cleared so the getters derive both name parts from the stored full name on first
		    // use.
		    this.firstName = null;
		    this.surname = null; 
		    this.phoneNumber = dbUser.getPhoneNumber();
		    this.officeNumber = dbUser.getOfficeNumber();
		    this.mobileNumber = dbUser.getMobileNumber();
		    this.pictureUrl = dbUser.getPictureUrl();
		    this.status = dbUser.getStatus();
		    this.locatedFacility = dbUser.getLocatedFacility();
		    this.referralFacility = dbUser.getReferralFacility();
		    this.practiceName = dbUser.getPracticeName();
		    this.facilityName = dbUser.getFacilityName();
		    this.confirmedAt = dbUser.getConfirmedAt();
		    this.lastActive = dbUser.getLastActive();
		    this.id = dbUser.getId();
		    this.practiceId= dbUser.getPracticeId();
		    this.facilityId = dbUser.getFacilityId();
		    this.userTypeId = dbUser.getUserTypeId();
		    this.referralFacilityId = dbUser.getReferralFacilityId();
		    this.isSpecialist = dbUser.isSpecialist();
		    this.isLoggedIn = dbUser.isLoggedIn();
		    this.userTypeName = dbUser.getUserTypeName();
		    this.canAcceptReferrals = dbUser.isCanAcceptReferrals();
		}

	/**
	 * Orders users by full name with String.compareTo, which is case-sensitive, so "bob" sorts
	 * after "Zoe" because 'b' is 98 and 'Z' is 90. A null name on either side throws
	 * NullPointerException.
	 */
	@Override
	public int compareTo(User another) {
		return this.name.compareTo(another.name);
	}

	/**
	 * Reads the values back in the order writeToParcel wrote them. For the three flags, any
	 * nonzero byte counts as true.
	 */
	protected User(Parcel in) {
		this.email = in.readString();
        this.username = in.readString();
        this.name = in.readString();
        this.firstName = in.readString();
        this.surname = in.readString();
        this.phoneNumber = in.readString();
        this.officeNumber = in.readString();
        this.mobileNumber = in.readString();
        this.pictureUrl = in.readString();
        this.status = in.readString();
        this.locatedFacility = in.readString();
        this.referralFacility = in.readString();
        this.practiceName = in.readString();
        this.facilityName = in.readString();
        this.confirmedAt = in.readString();
        this.lastActive = in.readString();
        this.id = in.readLong();
        this.practiceId = in.readLong();
        this.facilityId = in.readLong();
        this.userTypeId = in.readLong();
        this.userTypeName = in.readString();
        this.referralFacilityId = in.readLong();
        this.isSpecialist = in.readByte() != 0;
        this.isLoggedIn = in.readByte() != 0;
        this.canAcceptReferrals = in.readByte() != 0;
	}
}
