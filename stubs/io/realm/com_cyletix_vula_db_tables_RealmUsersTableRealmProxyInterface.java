// Stand-in for Realm's generated accessor interface of RealmUsersTable, for running the app on the
// JVM with the in-memory store. It declares the realmGet$/realmSet$ methods the table implements.
package io.realm;

public interface com_cyletix_vula_db_tables_RealmUsersTableRealmProxyInterface {

    boolean realmGet$canAcceptReferrals();
    void realmSet$canAcceptReferrals(boolean canAcceptReferrals);
    long realmGet$id();
    void realmSet$id(long id);
    String realmGet$name();
    void realmSet$name(String name);
    String realmGet$email();
    void realmSet$email(String email);
    String realmGet$username();
    void realmSet$username(String username);
    String realmGet$phoneNumber();
    void realmSet$phoneNumber(String phoneNumber);
    String realmGet$officeNumber();
    void realmSet$officeNumber(String officeNumber);
    String realmGet$mobileNumber();
    void realmSet$mobileNumber(String mobileNumber);
    String realmGet$pictureUrl();
    void realmSet$pictureUrl(String pictureUrl);
    long realmGet$userTypeId();
    void realmSet$userTypeId(long userTypeId);
    boolean realmGet$isSpecialist();
    void realmSet$isSpecialist(boolean isSpecialist);
    long realmGet$practiceId();
    void realmSet$practiceId(long practiceId);
    String realmGet$practiceName();
    void realmSet$practiceName(String practiceName);
    long realmGet$facilityId();
    void realmSet$facilityId(long facilityId);
    String realmGet$facilityName();
    void realmSet$facilityName(String facilityName);
    String realmGet$confirmedAt();
    void realmSet$confirmedAt(String confirmedAt);
    long realmGet$referralFacilityId();
    void realmSet$referralFacilityId(long referralFacilityId);
    String realmGet$referralFacility();
    void realmSet$referralFacility(String referralFacility);
    String realmGet$lastActive();
    void realmSet$lastActive(String lastActive);
    String realmGet$status();
    void realmSet$status(String status);
    boolean realmGet$isLoggedIn();
    void realmSet$isLoggedIn(boolean isLoggedIn);
    String realmGet$locatedFacility();
    void realmSet$locatedFacility(String locatedFacility);
    String realmGet$userTypeName();
    void realmSet$userTypeName(String userTypeName);
}
