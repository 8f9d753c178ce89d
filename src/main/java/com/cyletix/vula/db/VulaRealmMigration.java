/*
 * Upgrades the on-device Realm schema step by step, with one block per stored version. Each block
 * bumps oldVersion so the following block runs in the same call. Versions below 6 are raised to 6
 * first, so every older file gets the full version 6 setup, which creates missing classes, adds
 * fields and fills defaults through transforms. Later blocks remove a user field, add country ids
 * while clearing two classes, and add form fields. All instances share one hash code and equal
 * each other.
 */
package com.cyletix.vula.db;

import io.realm.DynamicRealm;
import io.realm.FieldAttribute;
import io.realm.DynamicRealmObject;
import io.realm.RealmMigration;
import io.realm.RealmObjectSchema;
import io.realm.RealmSchema;

import java.util.Date;

public class VulaRealmMigration implements RealmMigration {

    /**
     * Highest schema version the migrate steps reach; the block for version 9 is the last one.
     */
    public static final long DATABASE_FINAL_VERSION = 10;

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null)
            return false;
        Class<? extends Object> aClass = o.getClass();
        if (VulaRealmMigration.class != aClass)
            return false;
        // Since hashCode is the constant 10, any two instances of exactly this class compare
        // equal, while subclasses and other types do not.
        return this.hashCode() == o.hashCode();
    }

    @Override
    public void migrate(DynamicRealm realm, long oldVersion, long newVersion) {
        // A file at version 3, for example, is treated as 6 and then passes through the 6, 7, 8
        // and 9 blocks in turn.
        RealmSchema schema = realm.getSchema();
        // First time migrations
        // DynamicRealm exposes an editable schema, from version 1 to version 6
        if (oldVersion < 6) oldVersion = 6;
        // Migrate to version 6
        if (oldVersion == 6) {
            // add with transformer
            @SuppressWarnings("ConstantConditions") RealmObjectSchema pSchema = schema.get("RealmPatientsTable");
            // Creating the class when it is absent lets the field additions below work on files
            // that never had it.
            if (pSchema == null) {
                pSchema = schema.create("RealmPatientsTable");
            }
            pSchema.addField("assignedAtId", long.class);
            pSchema.addField("assignedAtIsNationalService", boolean.class);
            // The transform runs once for each existing patient object, writing 0 and false into
            // the two new fields.
            pSchema.transform(new RealmObjectSchema.Function() {
                @Override
                public void apply(DynamicRealmObject obj) {
                    obj.setLong("assignedAtId", 0L);
                    obj.setBoolean("assignedAtIsNationalService", false);
                }
            });

            // RealmUsersTable
            @SuppressWarnings("ConstantConditions") RealmObjectSchema userSchema = schema.get("RealmUsersTable");
            // if no schema by that name exists create one
            if (userSchema == null) {
                userSchema = schema.create("RealmUsersTable");
            }
            // add with transformer
            userSchema.addField("canAcceptReferrals", boolean.class);
            userSchema.transform(new RealmObjectSchema.Function() {
                @Override
                public void apply(DynamicRealmObject obj) {
                    // default to false
                    obj.setBoolean("canAcceptReferrals", false);
                }
            });

            // RealmFacilityTable
            @SuppressWarnings("ConstantConditions") RealmObjectSchema facilityObject = schema.get("RealmFacilityTable");
            // if no facility by that name exists create one
            if (facilityObject == null) {
                facilityObject = schema.create("RealmFacilityTable");
            }
            // Realm treats the boxed Double and Long fields here as nullable, while the primitive
            // double and long fields of the recent facility class below are required.
            facilityObject.addField("id", long.class, FieldAttribute.PRIMARY_KEY);
            facilityObject.addField("name", String.class);
            facilityObject.addField("facilityType", String.class);
            facilityObject.addField("address1", String.class);
            facilityObject.addField("address2", String.class);
            facilityObject.addField("address3", String.class);
            facilityObject.addField("locationLat", Double.class);
            facilityObject.addField("locationLong", Double.class);
            facilityObject.addField("city", String.class);
            facilityObject.addField("provinceId", Long.class);
            facilityObject.addField("province", String.class);
            facilityObject.addField("postalCode", String.class);

            // RealmRecentFacilityTable
            @SuppressWarnings("ConstantConditions") RealmObjectSchema recentFacilityObject = schema.get("RealmRecentFacilityTable");
            // if no facility by that name exists create one
            if (recentFacilityObject == null) {
                recentFacilityObject = schema.create("RealmRecentFacilityTable");
            }

            recentFacilityObject.addField("id", long.class, FieldAttribute.PRIMARY_KEY);
            recentFacilityObject.addField("name", String.class);
            recentFacilityObject.addField("facilityType", String.class);
            recentFacilityObject.addField("address1", String.class);
            recentFacilityObject.addField("address2", String.class);
            recentFacilityObject.addField("address3", String.class);
            recentFacilityObject.addField("locationLat", double.class);
            recentFacilityObject.addField("locationLong", double.class);
            recentFacilityObject.addField("city", String.class);
            recentFacilityObject.addField("provinceId", long.class);
            recentFacilityObject.addField("province", String.class);
            recentFacilityObject.addField("postalCode", String.class);

            @SuppressWarnings("ConstantConditions") RealmObjectSchema doctorObject = schema.get("RealmPracticeTable");
            // if no practice by that name exists create one
            if (doctorObject == null) {
                doctorObject = schema.create("RealmPracticeTable");
            }
            doctorObject.addField("id", long.class, FieldAttribute.PRIMARY_KEY);
            doctorObject.addField("name", String.class);
            doctorObject.addField("title", String.class);
            doctorObject.addField("facilityName", String.class);
            doctorObject.addField("practiceNumber", String.class);
            doctorObject.addField("practiceName", String.class);
            doctorObject.addField("email", String.class);
            doctorObject.addField("phoneNumber", String.class);
            doctorObject.addField("faxNumber", String.class);
            doctorObject.addField("mobileNumber", String.class);
            doctorObject.addField("pictureUrl", String.class);
            doctorObject.addField("address1", String.class);
            doctorObject.addField("address2", String.class);
            doctorObject.addField("address3", String.class);
            // Practice coordinates are stored as text, unlike the numeric coordinates of the two
            // facility classes.
            doctorObject.addField("locationLat", String.class);
            doctorObject.addField("locationLong", String.class);
            doctorObject.addField("city", String.class);
            doctorObject.addField("province", String.class);
            doctorObject.addField("postalCode", String.class);
            doctorObject.addField("facilityId", long.class);
            doctorObject.addField("specialisationId", long.class);
            // Both single links and the list point at the user class obtained above, so that class
            // has to exist before these calls.
            doctorObject.addRealmObjectField("onCallUser", userSchema);
            doctorObject.addRealmObjectField("user", userSchema);
            doctorObject.addRealmListField("usersTables",userSchema);

            doctorObject.addField("creationDate", Date.class);
            doctorObject.addField("description", String.class);
            doctorObject.addField("isNationalService", boolean.class);
            doctorObject.addField("isService", boolean.class);
            doctorObject.addField("practiceForServiceId", long.class);
            doctorObject.addField("status", String.class);
            doctorObject.addField("canAcceptReferrals", boolean.class);
            doctorObject.addField("provinceId", long.class);

            // RealmPracticeForm
            RealmObjectSchema practiceForm = schema.get("RealmPracticeForm");
            // if no form by that name exists create one
            if (practiceForm == null) {
                practiceForm = schema.create("RealmPracticeForm");
            }
            // Form data is one string per form row, tied to a practice only by the numeric
            // practiceId rather than a Realm link.
            practiceForm.addField("id", long.class, FieldAttribute.PRIMARY_KEY);
            practiceForm.addField("practiceId", long.class);
            practiceForm.addField("realmFormData", String.class);

            // RealmPatientsMessagesTable
            RealmObjectSchema messagesObject = schema.get("RealmPatientsMessagesTable");
            // only an existing messages table is migrated
            if (messagesObject != null) {
                messagesObject.addField("isServiceMessage", boolean.class);
                messagesObject.transform(new RealmObjectSchema.Function() {
                    @Override
                    public void apply(DynamicRealmObject obj) {
                        // default to false
                        obj.setBoolean("isServiceMessage", false);
                    }
                });
            }

            // Patient
            if (pSchema != null) {
                // The second set of patient fields in this block, added after the assignment
                // fields above.
                pSchema.addField("createdAtId", long.class);
                pSchema.addField("currentReferrerId", long.class);
                pSchema.addField("currentReferrerName", String.class);
                pSchema.addField("currentReferrerMobileNumber", String.class);
                pSchema.addField("currentReferrerPictureUrl", String.class);

                // Seeds the current referrer from the creator; a patient with creatorId 42 ends up
                // with currentReferrerId 42 and the creator's name, mobile number and picture URL
                // copied across.
                pSchema.transform(new RealmObjectSchema.Function() {
                    @Override
                    public void apply(DynamicRealmObject obj) {
                        // These fields are not added by this block, so they must already exist in
                        // the patient class.
                        long referrerId = obj.getLong("creatorId");
                        String referrerName = obj.getString("creatorName");
                        String referrerMobileNumber = obj.getString("creatorMobileNumber");
                        String referrerPictureUrl = obj.getString("creatorPictureUrl");

                        obj.setLong("currentReferrerId", referrerId);
                        obj.setString("currentReferrerName", referrerName);
                        obj.setString("currentReferrerMobileNumber", referrerMobileNumber);
                        obj.setString("currentReferrerPictureUrl", referrerPictureUrl);
                    }
                });
            }
            // Moves the local version to 7 so the next block runs in this same call.
            oldVersion++;
        }
        // RealmUser
        if (oldVersion == 7) {
            @SuppressWarnings("ConstantConditions") RealmObjectSchema userSchema = schema.get("RealmUsersTable");

            // The result of get is not null-checked here; the class exists once the version 6 step
            // has run.
            userSchema.removeField("lastUpdated");
            oldVersion++;
        }
        if (oldVersion == 8){
            //RealmFacilityTable Add countryId
            @SuppressWarnings("ConstantConditions") RealmObjectSchema facilityObject = schema.get("RealmFacilityTable");
            // countryId is a nullable Long on facilities, and then every stored facility object is
            // deleted, leaving the class empty.
            facilityObject.addField("countryId", Long.class);
            realm.delete("RealmFacilityTable");

            //RealmRecentFacilityTable Add countryId
            RealmObjectSchema recentFacilityObject = schema.get("RealmRecentFacilityTable");
            // Recent facilities keep their rows, so each existing one has a null countryId.
            recentFacilityObject.addField("countryId", Long.class);

            //RealmPracticeTable Add countryId
            RealmObjectSchema doctorObject = schema.get("RealmPracticeTable");
            // Practices get a required long countryId, and all stored practice objects are then
            // deleted, as with facilities.
            doctorObject.addField("countryId",long.class);
            realm.delete("RealmPracticeTable");
            oldVersion++;
        }
        if (oldVersion == 9){
            RealmObjectSchema doctorObject = schema.get("RealmPracticeTable");
            // patientFormId is nullable, so existing practices start with no form id.
            doctorObject.addField("patientFormId",Long.class);

            RealmObjectSchema form = schema.get("RealmPracticeForm");
            // compatibility holds a list of Long values, not of Realm objects.
            form.addRealmListField("compatibility",Long.class);

        }
    }

    @Override
    public int hashCode() {
        // Constant so that every instance hashes alike, which equals relies on.
        return 10;
    }

}
