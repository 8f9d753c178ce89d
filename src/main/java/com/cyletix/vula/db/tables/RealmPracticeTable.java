/*
 * Stores one practice as a Realm record and copies its values in from a Practice model. The static
 * strings name stored fields, including dotted paths through the on-call user and the linked users
 * list, for use in queries. updateFromPractice copies the plain fields, builds new user records
 * for the on-call user and the single user, and refills the users list. For that list it reuses
 * stored users with matching ids, or creates new ones and takes fresh ids from
 * RealmDatabaseHelper. The one-argument overload opens the default Realm, runs the two-argument
 * one, which needs an open Realm for its user lookups, and then closes it.
 */
package com.cyletix.vula.db.tables;

import com.cyletix.vula.db.RealmDatabaseHelper;
import com.cyletix.vula.model.practice.Practice;
import com.cyletix.vula.model.user.User;

import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.RealmQuery;
import io.realm.annotations.PrimaryKey;

import java.util.Date;
import java.util.List;

public class RealmPracticeTable extends RealmObject {
    /**
     * Field names for RealmQuery filters; each string must match a field declared below, or a
     * query using it fails.
     */
    public static String FACILITY_ID = "facilityId";
    public static String FACILITY_NAME = "facilityName";
    public static String LOCAL_ID = "id";
    public static String NAME = "name";
    public static String NATIONAL_SERVICE = "isNationalService";
    /**
     * The dotted names reach into linked RealmUsersTable objects: through the single onCallUser
     * link here, and through any element of the usersTables list for USER_NAME.
     */
    public static String ON_CALL_USER_NAME = "onCallUser.name";
    public static String PROVINCE = "provinceId";
    public static String SERVICE = "isService";
    public static String SERVICE_PRACTICE = "practiceForServiceId";
    public static String SPECIALISATION_ID = "specialisationId";
    public static String USER_NAME = "usersTables.name";

    /**
     * The primary key; updateFromPractice replaces it only with a nonzero id that differs from the
     * current one.
     */
    @PrimaryKey
    private long id;

    private String name;
    private String title;
    private String facilityName;
    private String practiceNumber;
    private String email;
    private String phoneNumber;
    private String faxNumber;
    private String mobileNumber;
    private String pictureUrl;
    private String address1;
    private String address2;
    private String address3;
    private String locationLat;
    private String locationLong;
    private String city;
    private String province;
    private String postalCode;
    private long facilityId;
    private long specialisationId;
    private boolean isNationalService;
    private long practiceForServiceId;
    private boolean isService;
    private String status;
    private boolean canAcceptReferrals;
    private long provinceId;
    private long countryId;
    /**
     * Boxed so it can hold null, unlike the other ids, which default to 0 when unset.
     */
    private Long patientFormId;
    private String practiceName;
    /**
     * The two single links are replaced with new RealmUsersTable objects by updateFromPractice;
     * usersTables holds links to RealmUsersTable records, refilled on each update.
     */
    private RealmUsersTable onCallUser;
    private RealmUsersTable user;
    private Date creationDate;
    private String description;
    private RealmList<RealmUsersTable> usersTables;


    /**
     * Realm needs this public no-argument constructor to create instances of the model.
     */
    public RealmPracticeTable(){}

    public String getAddress1()
    {
        return address1;
    }

    public String getAddress2()
    {
        return address2;
    }

    public String getAddress3()
    {
        return address3;
    }

    /**
     * Boxes the primitive field, so it never returns null; getNationalService and getService below
     * work the same way.
     */
    public Boolean getCanAcceptReferrals()
    {
        return canAcceptReferrals;
    }

    public String getCity()
    {
        return city;
    }

    public long getCountryId()
    {
        return countryId;
    }

    public Date getCreationDate()
    {
        return creationDate;
    }

    public String getDescription()
    {
        return description;
    }

    public String getEmail()
    {
        return email;
    }

    public long getFacilityId()
    {
        return facilityId;
    }

    public String getFacilityName()
    {
        return facilityName;
    }

    public String getFaxNumber()
    {
        return faxNumber;
    }

    public long getId()
    {
        return id;
    }

    public String getLocationLat()
    {
        return locationLat;
    }

    public String getLocationLong()
    {
        return locationLong;
    }

    public String getMobileNumber()
    {
        return mobileNumber;
    }

    public String getName()
    {
        return name;
    }

    public Boolean getNationalService()
    {
        return isNationalService;
    }

    public RealmUsersTable getOnCallUser()
    {
        return onCallUser;
    }

    public Long getPatientFormId()
    {
        return patientFormId;
    }

    public String getPhoneNumber()
    {
        return phoneNumber;
    }

    public String getPictureUrl()
    {
        return pictureUrl;
    }

    public String getPostalCode()
    {
        return postalCode;
    }

    public long getPracticeForServiceId()
    {
        return practiceForServiceId;
    }

    public String getPracticeName()
    {
        return practiceName;
    }

    public String getPracticeNumber()
    {
        return practiceNumber;
    }

    public String getProvince()
    {
        return province;
    }

    public long getProvinceId()
    {
        return provinceId;
    }

    public Boolean getService()
    {
        return isService;
    }

    public long getSpecialisationId()
    {
        return specialisationId;
    }

    public String getStatus()
    {
        return status;
    }

    public String getTitle()
    {
        return title;
    }

    public RealmUsersTable getUser()
    {
        return user;
    }

    public RealmList<RealmUsersTable> getUsersTables()
    {
        return usersTables;
    }

    public boolean isCanAcceptReferrals()
    {
        return canAcceptReferrals;
    }

    public boolean isNationalService()
    {
        return isNationalService;
    }

    public boolean isService()
    {
        return isService;
    }

    public void setAddress1(String address1)
    {
        this.address1 = address1;
    }

    public void setAddress2(String address2)
    {
        this.address2 = address2;
    }

    public void setAddress3(String address3)
    {
        this.address3 = address3;
    }

    public void setCanAcceptReferrals(boolean canAcceptReferrals)
    {
        this.canAcceptReferrals = canAcceptReferrals;
    }

    /**
     * Unboxes its argument, so passing null throws NullPointerException; the other Boolean and
     * Long setter overloads behave the same.
     */
    public void setCanAcceptReferrals(Boolean canAcceptReferrals)
    {
        this.canAcceptReferrals = canAcceptReferrals;
    }

    public void setCity(String city)
    {
        this.city = city;
    }

    public void setCountryId(long countryId)
    {
        this.countryId = countryId;
    }

    public void setCreationDate(Date creationDate)
    {
       this.creationDate = creationDate;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    public void setEmail(String email)
    {
        this.email = email;
    }

    public void setFacilityId(long  facilityId)
    {
       this.facilityId = facilityId;
    }

    public void setFacilityId(Long facilityId)
    {
        this.facilityId = facilityId;
    }

    public void setFacilityName(String facilityName)
    {
        this.facilityName = facilityName;
    }

    public void setFaxNumber(String faxNumber)
    {
        this.faxNumber = faxNumber;
    }

    public void setId(long id)
    {
        this.id = id;
    }

    public void setLocationLat(String locationLat)
    {
        this.locationLat = locationLat;
    }

    public void setLocationLong(String locationLong)
    {
        this.locationLong = locationLong;
    }

    public void setMobileNumber(String mobileNumber)
    {
        this.mobileNumber = mobileNumber;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public void setNationalService(boolean nationalService)
    {
        isNationalService = nationalService;
    }

    public void setNationalService(Boolean nationalService)
    {
        isNationalService = nationalService;
    }

    public void setOnCallUser(RealmUsersTable onCallUser)
    {
        this.onCallUser = onCallUser;
    }

    public void setPatientFormId(Long patientFormId)
    {
        this.patientFormId = patientFormId;
    }

    public void setPhoneNumber(String phoneNumber)
    {
        this.phoneNumber = phoneNumber;
    }

    public void setPictureUrl(String pictureUrl)
    {
        this.pictureUrl = pictureUrl;
    }

    public void setPostalCode(String postalCode)
    {
        this.postalCode = postalCode;
    }

    public void setPracticeForServiceId(long  practiceForServiceId)
    {
        this.practiceForServiceId = practiceForServiceId;
    }

    public void setPracticeForServiceId(Long practiceForServiceId)
    {
        this.practiceForServiceId = practiceForServiceId;
    }

    public void setPracticeName(String practiceName)
    {
        this.practiceName = practiceName;
    }

    public void setPracticeNumber(String practiceNumber)
    {
        this.practiceNumber = practiceNumber;
    }

    public void setProvince(String province)
    {
        this.province = province;
    }

    public void setProvinceId(long  provinceId)
    {
        this.provinceId = provinceId;
    }

    public void setService(boolean service)
    {
        isService = service;
    }

    public void setService(Boolean service)
    {
        isService = service;
    }

    public void setSpecialisationId(long  specialisationId)
    {
        this.specialisationId = specialisationId;
    }

    public void setSpecialisationId(Long  specialisationId)
    {
        this.specialisationId = specialisationId;
    }

    public void setStatus(String status)
    {
        this.status = status;
    }

    public void setTitle(String title)
    {
        this.title = title;
    }

    public void setUser(RealmUsersTable user)
    {
        this.user = user;
    }

    public void setUsersTables(RealmList<RealmUsersTable> usersTables)
    {
        this.usersTables = usersTables;
    }

    /**
     * The finally block closes the Realm even when the copy throws, so each call releases the
     * instance it opened.
     */
    public void updateFromPractice(Practice practice)
    {
        Realm realm = Realm.getDefaultInstance();
        try
        {
            updateFromPractice(realm, practice);
        }
        finally
        {
            realm.close();
        }
    }

    /**
     * The realm is used only to look up stored users by id; practice must not be null. Fields are
     * written directly, so on a stored object this is expected to run where Realm allows writes.
     */
    public void updateFromPractice(Realm realm, Practice practice)
    {
        // A practice without an id (0) keeps the current one: with this.id 12, a practice id of 0
        // leaves 12, and a practice id of 5 sets 5.
        if (practice.getId() != 0 && practice.getId() != (this.id))
        {
            this.id = practice.getId();
        }

        // These fields are copied as they are, so a null or 0 in the practice overwrites any
        // stored value.
        this.name = practice.getName();
        this.title = practice.getTitle();
        this.facilityName = practice.getFacilityName();
        this.practiceNumber = practice.getPracticeNumber();
        this.email = practice.getEmail();
        this.phoneNumber = practice.getPhoneNumber();
        this.faxNumber = practice.getFaxNumber();
        this.mobileNumber = practice.getMobileNumber();
        this.pictureUrl = practice.getPictureUrl();
        this.address1 = practice.getAddress1();
        this.address2 = practice.getAddress2();
        this.address3 = practice.getAddress3();
        this.locationLat = practice.getLocationLat();
        this.locationLong = practice.getLocationLong();
        this.city = practice.getCity();
        this.province = practice.getProvince();
        this.postalCode = practice.getPostalCode();
        this.facilityId = practice.getFacilityId();
        this.specialisationId = practice.getSpecialisationId();
        this.isNationalService = practice.isNationalService();
        this.practiceForServiceId = practice.getPracticeForServiceId();
        this.isService = practice.isService();
        this.status = practice.getStatus();
        this.canAcceptReferrals = practice.isCanAcceptReferrals();
        this.provinceId = practice.getProvinceId();
        this.countryId = practice.getCountryId();
        this.patientFormId = practice.getPatientFormId();

        // Unlike the fields above, practiceName keeps its old value when the practice has none.
        if (practice.getPracticeName() != null)
        {
            this.practiceName = practice.getPracticeName();
        }

        // When the practice has no on-call user, the previous link stays in place rather than
        // being cleared.
        if (practice.getOnCallUser() != null)
        {
            this.onCallUser = new RealmUsersTable();
            this.onCallUser.updateFromUser(practice.getOnCallUser());
        }

        // Same handling as onCallUser: a fresh record each time, and the old link is kept when the
        // practice has no user.
        if (practice.getUser() != null)
        {
            this.user = new RealmUsersTable();
            this.user.updateFromUser(practice.getUser());
        }

        this.creationDate = practice.getCreationDate();
        this.description = practice.getDescription();

        // An object built with the constructor has no list yet, so one is created before users are
        // added below.
        if (usersTables == null)
        {
            usersTables = new RealmList<>();
        }

        // This removes only the links; the linked user objects stay in the realm. The list is
        // then empty before being refilled. It is skipped for unmanaged objects, whose list holds
        // nothing stored.
        if(this.isManaged())
        {
            this.usersTables.clear();
        }

        // With a null list nothing is added, so a stored practice is left with the empty list
        // cleared above.
        List<User> userList = practice.getUsers();

        if (userList != null)
        {
            for (User remoteUser : userList)
            {
                // Looks up a stored user with the same id so that it is updated instead of
                // duplicated. Users that were in this list are still stored, so they are found
                // here as well.
                RealmQuery<RealmUsersTable> userQuery = realm.where(RealmUsersTable.class);
                userQuery.equalTo(RealmUsersTable.LOCAL_ID, remoteUser.getId());
                RealmUsersTable user = userQuery.findFirst();

                // No stored user has this id, so a new record is built and linked.
                if (user == null)
                {
                    user = new RealmUsersTable();
                }

                user.updateFromUser(remoteUser);

                // An id of 0 after the copy means the remote user had none, so the helper supplies
                // the next id for the LOCAL_ID field.
                if (user.getId() == 0)
                {
                    user.setId(RealmDatabaseHelper.getDefaultInstance().getNextId(RealmUsersTable.class, RealmUsersTable.LOCAL_ID));
                }

                // Users are linked in the order of practice.getUsers().
                this.usersTables.add(user);
            }
        }
    }
}
