package com.cyletix.vula.db.tables;

import com.cyletix.vula.model.facilities.Facility;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * Cached facility, filled from a Facility by updateFromFacility. The field names and types follow
 * the RealmFacilityTable schema in VulaRealmMigration. The query field names are declared at the
 * bottom of the class.
 */
public class RealmFacilityTable extends RealmObject {
    @PrimaryKey
    private long id;

    private String name;
    private String facilityType;
    private String address1;
    private String address2;
    private String address3;
    /**
     * Boxed, so these may be null in the stored schema.
     */
    private Double locationLat;
    private Double locationLong;
    private Long countryId;
    private Long provinceId;
    private String province;
    private String city;
    private String postalCode;

    public RealmFacilityTable(){}

    public String getAddress1() {
        return address1;
    }

    public String getAddress2() {
        return address2;
    }

    public String getAddress3() {
        return address3;
    }

    public String getCity() {
        return city;
    }

    public Long getCountryId() {
        return countryId;
    }

    public String getFacilityType() {
        return facilityType;
    }

    public long getId() {
        return id;
    }

    public Double getLocationLat() {
        return locationLat;
    }

    public Double getLocationLong() {
        return locationLong;
    }

    public String getName() {
        return name;
    }

    public String getPostalCode() {
        return postalCode;
    }

    public String getProvince() {
        return province;
    }

    public Long getProvinceId() {
        return provinceId;
    }

    /**
     * An incoming id of 0 keeps the current id. All other fields are overwritten. On a managed
     * object, this must run inside a write transaction.
     */
    public void updateFromFacility(Facility facility)
    {
        if (facility.getId() != 0) {
            this.id = facility.getId();
        }
        this.name = facility.getName();
        this.facilityType = facility.getFacilityType();
        this.address1 = facility.getAddress1();
        this.address2 = facility.getAddress2();
        this.address3 = facility.getAddress3();
        this.locationLat = facility.getLocationLatitude();
        this.locationLong = facility.getLocationLongitude();
        this.city = facility.getCity();
        this.countryId = facility.getCountryId();
        this.provinceId = facility.getProvinceId();
        this.province = facility.getProvince();
        this.postalCode = facility.getPostalCode();
    }

    /**
     * Realm field names for queries. They must match the field names above exactly.
     */
    public static String NAME = "name";
    public static String PROVINCE_ID = "provinceId";
    public static String COUNTRY_ID = "countryId";
    public static String LOCAL_ID = "id";
}
