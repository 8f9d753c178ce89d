/*
 * Models a practice record that Gson fills from server JSON. It can also be built from a raw
 * JSONObject or from a stored RealmPracticeTable row, and it travels between Android components as
 * a Parcel. Each source fills a different subset: parseJsonObject reads only a handful of keys,
 * while the Realm constructor maps the stored columns but not services or the chosen users.
 * writeToParcel and the Parcel constructor must keep the same field order, each after the base
 * class's own part. containsString backs text search, copy() makes a shallow duplicate, and
 * getReferralContact picks the User shown as the contact for a referral.
 */
package com.cyletix.vula.model.practice;

import android.os.Parcel;
import android.os.Parcelable;

import com.cyletix.vula.db.tables.RealmPracticeTable;
import com.cyletix.vula.db.tables.RealmUsersTable;
import com.cyletix.vula.main.VulaUtils;
import com.cyletix.vula.model.BaseVulaModel;
import com.cyletix.vula.model.patient.Patient;
import com.cyletix.vula.model.user.User;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * id and name are inherited from BaseVulaModel; parseJsonObject, copy() and the Realm constructor
 * assign them directly.
 */
public class Practice extends BaseVulaModel implements Parcelable {

    @SerializedName("title")
    private String title;
    @SerializedName("practice_number")
    private String practiceNumber;
    @SerializedName("email")
    private String email;
    @SerializedName("phone_number")
    private String phoneNumber;
    @SerializedName("fax_number")
    private String faxNumber;
    @SerializedName("mobile_number")
    private String mobileNumber;
    @SerializedName("picture_url")
    private String pictureUrl;
    @SerializedName("address_1")
    private String address1;
    @SerializedName("address_2")
    private String address2;
    @SerializedName("address_3")
    private String address3;
    @SerializedName("location_lat")
    private String locationLat;
    @SerializedName("location_long")
    private String locationLong;
    @SerializedName("city")
    private String city;
    @SerializedName("province")
    private String province;
    @SerializedName("postal_code")
    private String postalCode;
    /**
     * Used as the last fallback field in containsString; PreferredPractice.getReferralPractice may
     * fill it when the resolved user's status is on_call.
     */
    @SerializedName("oncall_user")
    private User onCallUser;
    /**
     * Nested practices of this same type, parceled recursively through CREATOR; neither copy() nor
     * the Realm constructor sets it, so instances built by those leave it null.
     */
    @SerializedName("services")
    private List<Practice> services;
    @SerializedName("user")
    private User user;
    /**
     * May be null after Gson parsing, but the Realm constructor always leaves a non-null list,
     * which is empty when the row has no users.
     */
    @SerializedName("users")
    private List<User> users;
    @SerializedName("status")
    private String status;
    @SerializedName("can_accept_referrals")
    private boolean canAcceptReferrals;
    @SerializedName("specialisation_id")
    protected long specialisationId;
    @SerializedName("facility_name")
    protected String facilityName;
    @SerializedName("facility_id")
    protected long facilityId;


    private User chosenReferee;

    private User displayUser;
    private User chosenPractitioner;
    @SerializedName("is_national_service")
    private boolean isNationalService;
    /**
     * Gson reads this from either practice_for_service_id or practice_id and writes it back as
     * practice_for_service_id; getReferralContact uses it as the practice id of a contact it
     * builds.
     */
    @SerializedName(alternate = {"practice_id"}, value = "practice_for_service_id")
    private long practiceForServiceId;
    @SerializedName("is_service")
    private boolean isService;
    @SerializedName("practice_name")
    private String practiceName;
    @SerializedName("province_id")
    private long provinceId;
    @SerializedName("country_id")
    private long countryId;


    /**
     * Boxed so that null can mean no form; the parcel code writes a presence byte before the value
     * so the null survives the round trip.
     */
    @SerializedName("patient_form_id")
    private Long patientFormId;


    /**
     * creationDate, favourite and description are filled by parseJsonObject from the
     * creation_date, favorite and practice_address keys.
     */
    private Date creationDate;
    private boolean favourite = false;
    private String description;

    /**
     * Pattern for creation_date: a date and a time joined by a literal T, then a zone offset,
     * which Z in Java date patterns reads as a numeric form such as +0200.
     */
    private static final String CREATED_FORMAT = "yyyy-MM-dd'T'HH:mm:ssZ";


    public String getPracticeName() {
        return practiceName;
    }
    public long getCountryId() {
        return countryId;
    }

    public void setCountryId(long countryId) {
        this.countryId = countryId;
    }
    public boolean isNationalService() {
        return isNationalService;
    }
    public boolean isService() {
        return isService;
    }
    public long getProvinceId() {
        return provinceId;
    }
    public String getFacilityName() {
        return facilityName;
    }
    public long getFacilityId() {
        return facilityId;
    }
    public void setFacilityId(long facilityId) {
        this.facilityId = facilityId;
    }
    public long getPracticeForServiceId() {
        return practiceForServiceId;
    }

    /**
     * Walks every key of the object and maps only the keys matched below; any other key is
     * ignored, so fields such as title, the addresses and the ids keep their defaults. Each key is
     * handled inside its own try, so a JSONException on one value skips just that key and the loop
     * continues with the next.
     */
    private void parseJsonObject(JSONObject jsonObject){

        Iterator<?> keys = jsonObject.keys();

        while( keys.hasNext() ) {
            try {
                String key = keys.next().toString();
                if ("id".equals(key)) {
                    // getInt throws JSONException when the value cannot be coerced to a number,
                    // and id then keeps its previous value.
                    id = jsonObject.getInt(key);
                } else if ("title".equals(key) || "name".equals(key)) {
                    // both keys carry the display name
                    name = VulaUtils.getJSONString(jsonObject, key);
                } else if ("practice_address".equals(key)) {
                    description = VulaUtils.getJSONString(jsonObject, key);
                } else if ("picture_url".equals(key)) {
                    pictureUrl = VulaUtils.getJSONString(jsonObject, key);
                } else if ("phone_number".equals(key)) {
                    phoneNumber = VulaUtils.getJSONString(jsonObject, key);
                } else if ("creation_date".equals(key)) {
                    creationDate = VulaUtils.stringToDateUTC(CREATED_FORMAT, VulaUtils.getJSONString(jsonObject, key));
                } else if ("favorite".equals(key)){
                    // The JSON key is spelled favorite while the field is favourite.
                    setFavourite(jsonObject.getBoolean(key));
                }
            } catch (JSONException e) {
            }
        }
    }

    /**
     * Case-insensitive substring match used for search; both sides are lowercased with the default
     * locale. A null query matches every practice, and an empty query matches any practice whose
     * name is non-null. The name is always tested. Only when shouldCheckMoreFields is true are the
     * facility name and then the on-call user's name tried. Example: the query "hosp" on a
     * practice named "North Clinic" in the facility "City Hospital" returns false when
     * shouldCheckMoreFields is false and true when it is true.
     */
    public boolean containsString(String stringToContain, boolean shouldCheckMoreFields) {
        if(stringToContain == null) {
            return true;
        }

        if(getName() != null && getName().toLowerCase().contains(stringToContain.toLowerCase())) {
            return true;
        }
        else if(shouldCheckMoreFields) {
            if(getFacilityName() != null && getFacilityName().toLowerCase().contains(stringToContain.toLowerCase())) {
                return true;
            }
            else {
                User oncallUser = getOnCallUser();
                return oncallUser != null && oncallUser.getName() != null && oncallUser.getName().toLowerCase().contains(stringToContain.toLowerCase());
            }
        }
        else {
            return false;
        }
    }


    /**
     * Returns 0 because no file descriptors are written into the parcel.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Shallow copy: the User objects, the users list and the Date are shared with the original, so
     * changing the copy's list also changes the original's. services, chosenReferee, displayUser,
     * chosenPractitioner and favourite are not copied and stay at their defaults in the result.
     */
    public Practice copy(){
        Practice practiceCopy = new Practice();
        practiceCopy.id = id;
        practiceCopy.name = name;
        practiceCopy.title = title;
        practiceCopy.practiceNumber = practiceNumber;
        practiceCopy.email = email;
        practiceCopy.phoneNumber = phoneNumber;
        practiceCopy.faxNumber = faxNumber;
        practiceCopy.mobileNumber = mobileNumber;
        practiceCopy.pictureUrl = pictureUrl;
        practiceCopy.address1 = address1;
        practiceCopy.address2 = address2;
        practiceCopy.address3 = address3;
        practiceCopy.locationLat = locationLat;
        practiceCopy.locationLong = locationLong;
        practiceCopy.city = city;
        practiceCopy.province = province;
        practiceCopy.postalCode = postalCode;
        practiceCopy.facilityId = facilityId;
        practiceCopy.facilityName = facilityName;
        practiceCopy.specialisationId = specialisationId;
        practiceCopy.provinceId = provinceId;
        practiceCopy.onCallUser = onCallUser;
        practiceCopy.user = user;
        practiceCopy.practiceName = practiceName;
        practiceCopy.creationDate = creationDate;
        practiceCopy.description = description;
        practiceCopy.isNationalService = isNationalService;
        practiceCopy.practiceForServiceId = practiceForServiceId;
        practiceCopy.isService = isService;
        practiceCopy.status = status;
        practiceCopy.canAcceptReferrals = canAcceptReferrals;
        practiceCopy.users = users;
        practiceCopy.patientFormId = patientFormId;
        practiceCopy.countryId = countryId;
        return practiceCopy;
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them, after super(in) has
     * consumed the base class's part. Adding, removing or reordering a field on only one side
     * shifts every later read and corrupts the rebuilt object.
     */
    protected Practice(Parcel in) {
        super(in);
        title = in.readString();
        practiceNumber = in.readString();
        email = in.readString();
        phoneNumber = in.readString();
        faxNumber = in.readString();
        mobileNumber = in.readString();
        pictureUrl = in.readString();
        address1 = in.readString();
        address2 = in.readString();
        address3 = in.readString();
        locationLat = in.readString();
        locationLong = in.readString();
        city = in.readString();
        province = in.readString();
        postalCode = in.readString();
        // User's class loader is passed so the nested User class can be resolved when unparceling;
        // a null written by writeParcelable reads back as null.
        onCallUser = in.readParcelable(User.class.getClassLoader());
        // The nested Practice list reuses this class's own CREATOR, so services are rebuilt
        // recursively.
        services = in.createTypedArrayList(CREATOR);
        user = in.readParcelable(User.class.getClassLoader());
        users = in.createTypedArrayList(User.CREATOR);
        status = in.readString();
        // Booleans travel as one byte: 1 for true and 0 for false.
        canAcceptReferrals = in.readByte() != 0;
        specialisationId = in.readLong();
        facilityName = in.readString();
        facilityId = in.readLong();
        chosenReferee = in.readParcelable(User.class.getClassLoader());
        displayUser = in.readParcelable(User.class.getClassLoader());
        chosenPractitioner = in.readParcelable(User.class.getClassLoader());
        isNationalService = in.readByte() != 0;
        practiceForServiceId = in.readLong();
        isService = in.readByte() != 0;
        practiceName = in.readString();
        provinceId = in.readLong();
        countryId = in.readLong();
        // A 0 byte means patientFormId was null and no long follows; a 1 byte means the next long
        // is the id.
        if (in.readByte() == 0) {
            patientFormId = null;
        } else {
            patientFormId = in.readLong();
        }
        // -1 marks a missing creation date
        long tmpCreationDate = in.readLong();
        creationDate = tmpCreationDate != -1 ? new Date(tmpCreationDate) : null;
        favourite = in.readByte() != 0;
        description = in.readString();
    }

    /**
     * Mirror of the Parcel constructor: the same fields, in the same order, with the same
     * encodings. Any change here must be made there at the same position.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(title);
        dest.writeString(practiceNumber);
        dest.writeString(email);
        dest.writeString(phoneNumber);
        dest.writeString(faxNumber);
        dest.writeString(mobileNumber);
        dest.writeString(pictureUrl);
        dest.writeString(address1);
        dest.writeString(address2);
        dest.writeString(address3);
        dest.writeString(locationLat);
        dest.writeString(locationLong);
        dest.writeString(city);
        dest.writeString(province);
        dest.writeString(postalCode);
        dest.writeParcelable(onCallUser, flags);
        dest.writeTypedList(services);
        dest.writeParcelable(user, flags);
        dest.writeTypedList(users);
        dest.writeString(status);
        dest.writeByte((byte) (canAcceptReferrals ? 1 : 0));
        dest.writeLong(specialisationId);
        dest.writeString(facilityName);
        dest.writeLong(facilityId);
        dest.writeParcelable(chosenReferee, flags);
        dest.writeParcelable(displayUser, flags);
        dest.writeParcelable(chosenPractitioner, flags);
        dest.writeByte((byte) (isNationalService ? 1 : 0));
        dest.writeLong(practiceForServiceId);
        dest.writeByte((byte) (isService ? 1 : 0));
        dest.writeString(practiceName);
        dest.writeLong(provinceId);
        dest.writeLong(countryId);
        if (patientFormId == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeLong(patientFormId);
        }
        dest.writeLong(creationDate != null ? creationDate.getTime() : -1L);
        dest.writeByte((byte) (favourite ? 1 : 0));
        dest.writeString(description);
    }

    /**
     * Required by Parcelable to rebuild instances from a Parcel, and also used to read the nested
     * services list.
     */
    public static final Creator<Practice> CREATOR = new Creator<Practice>() {
        @Override
        public Practice createFromParcel(Parcel in) {
            return new Practice(in);
        }

        @Override
        public Practice[] newArray(int size) {
            return new Practice[size];
        }
    };

    public String getTitle() {
        return title;
    }

    public String getPracticeNumber() {
        return practiceNumber;
    }

    public String getEmail() {
        return email;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public String getFaxNumber() {
        return faxNumber;
    }

    public String getMobileNumber() {
        return mobileNumber;
    }

    public String getPictureUrl() {
        return pictureUrl;
    }

    public String getAddress1() {
        return address1;
    }

    public String getAddress2() {
        return address2;
    }

    public String getAddress3() {
        return address3;
    }

    public String getLocationLat() {
        return locationLat;
    }

    public String getLocationLong() {
        return locationLong;
    }

    public String getCity() {
        return city;
    }

    public String getProvince() {
        return province;
    }

    public String getPostalCode() {
        return postalCode;
    }

    public User getOnCallUser() {
        return onCallUser;
    }

    public List<Practice> getServices() {
        return services;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setPracticeNumber(String practiceNumber) {
        this.practiceNumber = practiceNumber;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public void setFaxNumber(String faxNumber) {
        this.faxNumber = faxNumber;
    }

    public void setMobileNumber(String mobileNumber) {
        this.mobileNumber = mobileNumber;
    }

    public void setPictureUrl(String pictureUrl) {
        this.pictureUrl = pictureUrl;
    }

    public void setAddress1(String address1) {
        this.address1 = address1;
    }

    public void setAddress2(String address2) {
        this.address2 = address2;
    }

    public void setAddress3(String address3) {
        this.address3 = address3;
    }

    public void setLocationLat(String locationLat) {
        this.locationLat = locationLat;
    }

    public void setLocationLong(String locationLong) {
        this.locationLong = locationLong;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setProvince(String province) {
        this.province = province;
    }

    public void setPostalCode(String postalCode) {
        this.postalCode = postalCode;
    }

    public void setOnCallUser(User onCallUser) {
        this.onCallUser = onCallUser;
    }

    public void setServices(List<Practice> services) {
        this.services = services;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public List<User> getUsers() {
        return users;
    }

    public void setUsers(List<User> shortlistedUsers) {
        this.users = shortlistedUsers;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }


    public boolean isCanAcceptReferrals() {
        return canAcceptReferrals;
    }

    public void setCanAcceptReferrals(boolean canAcceptReferrals) {
        this.canAcceptReferrals = canAcceptReferrals;
    }

    public long getSpecialisationId() {
        return specialisationId;
    }

    public void setSpecialisationId(long specialisationId) {
        this.specialisationId = specialisationId;
    }

    public void setFacilityName(String facilityName) {
        this.facilityName = facilityName;
    }

    public User getChosenReferee() {
        return chosenReferee;
    }

    public void setChosenReferee(User chosenReferee) {
        this.chosenReferee = chosenReferee;
    }

    public void setDisplayUser(User displayUser) {
        this.displayUser = displayUser;
    }
    public User getDisplayUser() {
        return displayUser;
    }

    public User getChosenPractitioner() {
        return chosenPractitioner;
    }

    public void setChosenPractitioner(User chosenPractitioner) {
        this.chosenPractitioner = chosenPractitioner;
    }

    public void setService(boolean service) {
        isService = service;
    }
    public void setPracticeForServiceId(long practiceForServiceId) {
        this.practiceForServiceId = practiceForServiceId;
    }
    public void setNationalService(boolean nationalService) {
        isNationalService = nationalService;
    }

    public boolean isFavourite() {
        return favourite;
    }

    public void setFavourite(boolean favourite) {
        this.favourite = favourite;
    }
    public void setPracticeName(String practiceName) {
        this.practiceName = practiceName;
    }
    public void setProvinceId(long provinceId) {
        this.provinceId = provinceId;
    }

    public Date getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(Date creationDate) {
        this.creationDate = creationDate;
    }

    public Long getPatientFormId() {
        return patientFormId;
    }

    public void setPatientFormId(Long patientFormId) {
        this.patientFormId = patientFormId;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Returns a contact User for a referral, chosen in this order: the result of
     * userFromReferral.copy(), else the result of user.copy(), else a new User built from the
     * practice's own fields. Whichever is chosen, its status is then set to "neither", and for a
     * service practice its mobile number is replaced by the practice's phone number. Example: a
     * service practice with phone number P, whose user has mobile number M, yields that user's
     * copy with mobile number P and status "neither".
     */
    public User getReferralContact(User userFromReferral, Patient errorPatient){
        User referralContact;
        if(userFromReferral != null){
            referralContact = userFromReferral.copy();
        }else if(user != null){
            referralContact = user.copy();
        }else{
            // Built only when no user is available; practiceForServiceId becomes the contact's
            // practice id and the practice's phone number becomes its mobile number.
            referralContact = new User();
            referralContact.setPracticeId(practiceForServiceId);
            referralContact.setPracticeName(practiceName);
            referralContact.setFacilityId(facilityId);
            referralContact.setFacilityName(facilityName);
            referralContact.setName(getName());
            referralContact.setMobileNumber(phoneNumber);
        }
        // Overrides any status carried over from the copied user.
        referralContact.setStatus("neither");
        if(this.isService()) {
            referralContact.setMobileNumber(phoneNumber);
        }
        return referralContact;
    }

    /**
     * Leaves every field at its default. copy() and PreferredPractice use it, and Gson uses a
     * no-argument constructor when one exists.
     */
    public Practice() {

    }

    /**
     * Fills only the keys that parseJsonObject knows; all other fields keep their defaults.
     */
    public Practice(JSONObject jsonObject) {
        parseJsonObject(jsonObject);
    }

    /**
     * Maps a stored Realm row into a model object; the nested on-call user, user and users rows
     * are converted into User objects. services, chosenReferee, displayUser, chosenPractitioner
     * and favourite are not read from the row and stay at their defaults.
     */
    public Practice(RealmPracticeTable realmPracticeTable){

        this.id = realmPracticeTable.getId();
        this.name = realmPracticeTable.getName();
        this.title = realmPracticeTable.getTitle();
        this.practiceNumber = realmPracticeTable.getPracticeNumber();
        this.email = realmPracticeTable.getEmail();
        this.phoneNumber = realmPracticeTable.getPhoneNumber();
        this.faxNumber = realmPracticeTable.getFaxNumber();
        this.mobileNumber = realmPracticeTable.getMobileNumber();
        this.pictureUrl = realmPracticeTable.getPictureUrl();
        this.address1 = realmPracticeTable.getAddress1();
        this.address2 = realmPracticeTable.getAddress2();
        this.address3 = realmPracticeTable.getAddress3();
        this.locationLat = realmPracticeTable.getLocationLat();
        this.locationLong = realmPracticeTable.getLocationLong();
        this.city = realmPracticeTable.getCity();
        this.province = realmPracticeTable.getProvince();
        this.postalCode = realmPracticeTable.getPostalCode();
        this.facilityId = realmPracticeTable.getFacilityId();
        this.facilityName = realmPracticeTable.getFacilityName();
        this.specialisationId = realmPracticeTable.getSpecialisationId();
        this.provinceId = realmPracticeTable.getProvinceId();
        this.countryId = realmPracticeTable.getCountryId();
        this.patientFormId = realmPracticeTable.getPatientFormId();

        // Each nested user is wrapped only when the row has one, so an absent user leaves the
        // field null.
        if(realmPracticeTable.getOnCallUser() != null) {
            this.onCallUser = new User(realmPracticeTable.getOnCallUser());
        }
        if(realmPracticeTable.getUser() != null) {
            this.user = new User(realmPracticeTable.getUser());
        }

        // Set only when the stored value is non-null; otherwise practiceName keeps its default
        // null.
        if(realmPracticeTable.getPracticeName() != null) {
            this.practiceName = realmPracticeTable.getPracticeName();
        }

        this.creationDate = realmPracticeTable.getCreationDate();
        this.description = realmPracticeTable.getDescription();

        this.isNationalService = realmPracticeTable.isNationalService();
        this.practiceForServiceId = realmPracticeTable.getPracticeForServiceId();
        this.isService = realmPracticeTable.isService();
        this.status = realmPracticeTable.getStatus();
        this.canAcceptReferrals = realmPracticeTable.isCanAcceptReferrals();
        // Always a fresh list, so users is never null after this constructor, even when the row
        // has no user rows.
        this.users = new ArrayList<>();
        if(realmPracticeTable.getUsersTables() != null) {
            for (RealmUsersTable realmUsersTable : realmPracticeTable.getUsersTables()) {
                this.users.add(new User(realmUsersTable));
            }
        }


    }
}
