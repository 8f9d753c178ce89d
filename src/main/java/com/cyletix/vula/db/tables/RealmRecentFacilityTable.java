/*
 * Stores a recently used facility as a Realm record, filled from a Facility model by
 * updateFromFacility. The static strings name the fields used in queries. Apart from the id, every
 * copy replaces each field with the facility's value.
 */
package com.cyletix.vula.db.tables;

import com.cyletix.vula.model.facilities.Facility;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * Realm model for a facility; the public constructor below is the one Realm uses to create
 * instances.
 */
public class RealmRecentFacilityTable extends RealmObject {
    /**
     * Primary key; updateFromFacility leaves it unchanged when the facility's id is 0.
     */
    @PrimaryKey
    private long id;

    private String name;
    private String facilityType;
    private String address1;
    private String address2;
    private String address3;
    /**
     * Coordinates are stored as doubles here, while RealmPracticeTable keeps its own as strings.
     */
    private double locationLat;
    private double locationLong;
    /**
     * countryId is boxed and may hold null, while provinceId is primitive and defaults to 0.
     */
    private Long countryId;
    private long provinceId;
    private String province;
    private String city;
    private String postalCode;



    public RealmRecentFacilityTable(){}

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

    public double getLocationLat() {
        return locationLat;
    }

    public double getLocationLong() {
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

    /**
     * Boxes the primitive field, so the result is never null.
     */
    public Long getProvinceId() {
        return provinceId;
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

    public void setCity(String city) {
        this.city = city;
    }

    public void setCountryId(Long countryId) {
        this.countryId = countryId;
    }

    public void setFacilityType(String faciityType) {
        this.facilityType = faciityType;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setLocationLat(double locationLat) {
        this.locationLat = locationLat;
    }

    public void setLocationLong(double locationLong) {
        this.locationLong = locationLong;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPostalCode(String postalCode) {
        this.postalCode = postalCode;
    }

    public void setProvince(String province) {
        this.province = province;
    }

    /**
     * Unboxes its argument, so a null provinceId throws NullPointerException.
     */
    public void setProvinceId(Long provinceId) {
        this.provinceId = provinceId;
    }

    /**
     * Null strings and zero values from the facility overwrite stored ones; only the id is kept
     * when the facility's value is 0.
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
     * Field names for RealmQuery filters; each must match a declared field name.
     */
    public static String NAME = "name";
    public static String PROVINCE_ID = "provinceId";
    public static String LOCAL_ID = "id";



}
