/*
 * Prepares process-wide state when the app starts. It sets the default Realm configuration, keeps
 * the application context in a static field, moves patient records from the older DatabaseHelper
 * store into Realm, logs changes in connection quality to the crash logger, and starts Flurry. The
 * order in onCreate matters: upgrade calls Realm.getDefaultInstance(), so setupRealmDB must run
 * first, and upgrade receives the static context, so setContext must run before it.
 */
package com.cyletix.vula.app;

import android.content.Context;

import androidx.multidex.MultiDexApplication;

import com.facebook.network.connectionclass.ConnectionQuality;

import com.cyletix.vula.analytics.CrashLogger;
import com.cyletix.vula.db.DatabaseHelper;
import com.cyletix.vula.db.VulaRealmMigration;
import com.cyletix.vula.db.tables.RealmPatientsTable;
import com.cyletix.vula.model.patient.Patient;
import com.cyletix.vula.util.VulaPreferences;
import com.flurry.android.FlurryAgent;

import io.realm.RealmConfiguration;
import io.realm.Realm;

import java.util.ArrayList;
import java.util.List;

public class VulaApplication extends MultiDexApplication {

    /**
     * Shared application context; it is null until onCreate calls setContext.
     */
    private static Context context;

    public static Context getContext() {
        return context;
    }

    public static void setContext(Context context) {
        VulaApplication.context = context;
    }

    public static void setupRealmDB(Context context) {
        Realm.init(context);

        RealmConfiguration.Builder builder = new RealmConfiguration.Builder();
        // Realm files opened with an older schema version are upgraded through VulaRealmMigration
        // before use.
        builder.schemaVersion(10L);
        builder.migration(new VulaRealmMigration());

        Realm.setDefaultConfiguration(builder.build());
    }

    public static void upgrade(Context context) {
        final DatabaseHelper oldHelper = DatabaseHelper.getInstance(context);
        // Local patients are read before the deleted ones are purged below, so the purge cannot
        // change this list.
        final List<Patient> localPatientsInOldDatabase = oldHelper.getPatients(true, false);

        // Clear out deleted patients from the old database
        final List<Patient> deletedPatientsInOldDatabase = oldHelper.getPatients(false, true);
        if (!deletedPatientsInOldDatabase.isEmpty()) {
            // Any purge forces a full sync and clears the stored last-modified marker, the same as
            // a migration does below.
            VulaPreferences.setFullSync(context, true);
            VulaPreferences.clearLastModified(context);

            oldHelper.deletePatients(false, true);
        }

        // If there are local patients in the database, we need to delete them from the old database and insert them into realm
        if (!localPatientsInOldDatabase.isEmpty()) {
            VulaPreferences.setFullSync(context, true);
            VulaPreferences.clearLastModified(context);

            // The finally block closes this instance even when the transaction throws;
            // executeTransaction cancels the Realm writes on an exception and rethrows it.
            final Realm defaultRealm = Realm.getDefaultInstance();
            try {
            defaultRealm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    for (Patient patient : localPatientsInOldDatabase) {
                        // Each new id is the current maximum LOCAL_ID plus one. The query runs on
                        // every pass, so it sees rows inserted earlier in this transaction.
                        // Example: with an empty table, three patients get 1, 2 and 3; if the
                        // maximum is 7, they get 8, 9 and 10.
                        long nextPatientId = 1;

                        Number maxPatientId = realm.where(RealmPatientsTable.class)
                                .max(RealmPatientsTable.LOCAL_ID);
                        if (maxPatientId != null) {
                            nextPatientId = maxPatientId.longValue() + 1;
                        }
                        patient.setId(nextPatientId);

                        RealmPatientsTable realmPatient = new RealmPatientsTable();
                        realmPatient.updateFromPatient(patient);

                        realm.insert(realmPatient);
                    }
                    // Remove the migrated patients from the old database
                    List<Long> localPatientIds = new ArrayList<>();
                    for (Patient patient : localPatientsInOldDatabase) {
                        // The delete from the old store runs inside the transaction callback, so
                        // it only happens after every insert above has succeeded.
                        localPatientIds.add(Long.valueOf(patient.getPatientId()));
                    }
                    oldHelper.deletePatients(localPatientIds);
                }
            });
            } finally {
                defaultRealm.close();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Must come before upgrade, which opens the default Realm.
        setupRealmDB(this);

        setContext(getApplicationContext());

        // Runs on every launch on the main thread; once the old store has no local or deleted
        // patients, it only does the two reads.
        upgrade(context);

        // Each bandwidth change is recorded both as a crash-report key, which holds the latest
        // value, and as a log line.
        com.facebook.network.connectionclass.ConnectionClassManager.getInstance().register(new com.facebook.network.connectionclass.ConnectionClassManager.ConnectionClassStateChangeListener() {
            @Override
            public void onBandwidthStateChange(ConnectionQuality bandwidthState) {
                CrashLogger.setKey("Connection quality", bandwidthState.toString());
                CrashLogger.log("Connection quality: " + bandwidthState.toString());
            }
        });

        // Flurry's own logging is turned off.
        new FlurryAgent.Builder()
                .withLogEnabled(false)
                .build(context, "YOUR_FLURRY_API_KEY");
    }
}
