/*
 * Holds one facility's type, address, province, country and coordinates. It can be filled from
 * JSON through Gson's @SerializedName keys, copied from either of two Realm table rows by its two
 * table constructors, or built in memory by fakeData. The province and country ids are boxed, so
 * an absent value stays null, and their getters turn null into -1. The coordinates are primitives
 * and read 0.0 when never set.
 */
package com.cyletix.vula.model.facilities;

import com.cyletix.vula.db.tables.RealmFacilityTable;
import com.cyletix.vula.db.tables.RealmRecentFacilityTable;
import com.cyletix.vula.model.BaseVulaModel;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class Facility extends BaseVulaModel {

    @SerializedName("facility_type")
    private String facilityType;

    @SerializedName("address_1")
    private String address1;

    @SerializedName("address_2")
    private String address2;

    @SerializedName("address_3")
    private String address3;

    @SerializedName("city")
    private String city;

    @SerializedName("province")
    private String province;

    /**
     * Boxed so that a missing province_id stays null rather than 0; getProvinceId maps that null
     * to -1.
     */
    @SerializedName("province_id")
    private Long provinceId;

    @SerializedName("country_id")
    private Long countryId;

    @SerializedName("postal_code")
    private String postalCode;

    /**
     * Primitive, so a facility whose JSON has no location_lat keeps 0.0, which cannot be told
     * apart from a real zero latitude.
     */
    @SerializedName("location_lat")
    private double locationLatitude;

    @SerializedName("location_long")
    private double locationLongitude;

    /**
     * No-argument constructor used by fakeData; Gson can also use it when deserializing.
     */
    public Facility(){

    }

    /**
     * This method will get a hard coded list of facilities
     *
     * @return a list of facilities
     */
    public static List<Facility> fakeData(){
        // Builds six Facility objects with only name and id set, the id taken from list position,
        // so the first name gets id 0 and the sixth gets 5. Every other field keeps its default,
        // so getProvinceId and getCountryId return -1.
        final ArrayList<String> facilityNames = new ArrayList<String>(){
            {
                add("Tygerberg Hospital");
                add("Paarl Hospital");
                add("George Hospital");
                add("Red Cross Hospital");
                add("Worcester Hospital");
                add("Karl Bremmer Hospital");
            }
        };

        // Double-brace initialisation: an anonymous ArrayList subclass whose instance initialiser
        // runs the loop and adds each Facility to itself.
        return new ArrayList<Facility>(){
            {
                for (int i = 0; i < facilityNames.size(); i ++){
                    Facility f = new Facility();
                    f.setName(facilityNames.get(i));
                    f.setId(i);
                    add(f);
                }
            }
        };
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

    public String getCity() {
        return city;
    }

    /**
     * Unboxes countryId, returning -1 when it is null, for example when the JSON had no country_id
     * key.
     */
    public long getCountryId() {
        if (countryId != null)
            return countryId;

        return -1;
    }

    public String getFacilityType() {
        return facilityType;
    }

    public double getLocationLatitude() {
        return locationLatitude;
    }

    public double getLocationLongitude() {
        return locationLongitude;
    }

    public String getPostalCode() {
        return postalCode;
    }

    public String getProvince() {
        return province;
    }

    /**
     * Same null-to-minus-one rule as getCountryId.
     */
    public long getProvinceId() {
        if (provinceId != null)
            return provinceId;

        return -1;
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

    /**
     * Autoboxes the primitive, so once this is called the id can no longer be null and the -1
     * fallback stops applying.
     */
    public void setCountryId(long countryId) {
        this.countryId = countryId;
    }

    public void setFacilityType(String facilityType) {
        this.facilityType = facilityType;
    }

    public void setLocationLatitude(double locationLatitude) {
        this.locationLatitude = locationLatitude;
    }

    public void setLocationLongitude(double locationLongitude) {
        this.locationLongitude = locationLongitude;
    }

    public void setPostalCode(String postalCode) {
        this.postalCode = postalCode;
    }

    public void setProvince(String province) {
        this.province = province;
    }

    public void setProvinceId(long provinceId) {
        this.provinceId = provinceId;
    }

    /**
     * Create a Facility from a RealmFacilityTable.
     *
     * @param facility The RealmFacilityTable
     */
    public Facility(RealmFacilityTable facility){
        // Copies every column field by field, including the inherited id and name. A new column
        // needs a line here and in the recent-facility constructor.
        id = facility.getId();
        name = facility.getName();
        facilityType = facility.getFacilityType();
        address1 = facility.getAddress1();
        address2 = facility.getAddress2();
        address3 = facility.getAddress3();
        city = facility.getCity();
        province = facility.getProvince();
        provinceId = facility.getProvinceId();
        countryId = facility.getCountryId();
        postalCode = facility.getPostalCode();
        locationLatitude = facility.getLocationLat();
        locationLongitude = facility.getLocationLong();
    }

    /**
     * Create a Facility from a RealmRecentFacilityTable.
     *
     * @param facility The RealmRecentFacilityTable
     */
    public Facility(RealmRecentFacilityTable facility){
        // Mirrors the RealmFacilityTable constructor line for line, so both kinds of stored row
        // produce a Facility with the same fields filled.
        id = facility.getId();
        name = facility.getName();
        facilityType = facility.getFacilityType();
        address1 = facility.getAddress1();
        address2 = facility.getAddress2();
        address3 = facility.getAddress3();
        city = facility.getCity();
        province = facility.getProvince();
        provinceId = facility.getProvinceId();
        countryId = facility.getCountryId();
        postalCode = facility.getPostalCode();
        locationLatitude = facility.getLocationLat();
        locationLongitude = facility.getLocationLong();
    }
}
