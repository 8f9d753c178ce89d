package com.cyletix.vula.app;

import android.content.Context;

import b.o.b_2;

import c.a.a.a.c_2;

import com.cyletix.vula.analytics.CrashLogger;
import com.cyletix.vula.db.DatabaseHelper;
import com.cyletix.vula.db.VulaRealmMigration;
import com.cyletix.vula.db.tables.RealmPatientsTable;
import com.cyletix.vula.model.patient.Patient;
import com.cyletix.vula.util.VulaPreferences;
import com.flurry.android.FlurryAgent;

import io.realm.a0;
import io.realm.w;

import java.util.ArrayList;
import java.util.List;

/**
 * Application entry point. onCreate sets up the database, stores the context, moves patients out
 * of the old database and then registers listeners, and that order matters.
 */
public class VulaApplication extends b_2 {

    private static Context context;

    /**
     * Returns null until onCreate has called setContext.
     */
    public static Context getContext() {
        return context;
    }

    public static void setContext(Context context) {
        VulaApplication.context = context;
    }

    /**
     * upgrade() works through the database set up here, so onCreate calls this before it.
     * VulaRealmMigration is passed along with the value 10.
     */
    public static void setupRealmDB(Context context) {
        w.i0(context);

        a0.a_2 builder = new a0.a_2();
        builder.d(10L);
        builder.c(new VulaRealmMigration());

        w.p0(builder.a());
    }

    /**
     * Moves patients from the old database into the new one. A full sync is forced and the
     * last-modified marker cleared whenever either list is non-empty, so the server copy is
     * fetched again.
     */
    public static void upgrade(Context context) {
        final DatabaseHelper oldHelper = DatabaseHelper.getInstance(context);
        // Read before the deletions below, so this list stays as it was before those rows are
        // removed.
        final List<Patient> localPatientsInOldDatabase = oldHelper.getPatients(true, false);

        // Clear out deleted patients from the old database
        final List<Patient> deletedPatientsInOldDatabase = oldHelper.getPatients(false, true);
        if (!deletedPatientsInOldDatabase.isEmpty()) {
            VulaPreferences.setFullSync(context, true);
            VulaPreferences.clearLastModified(context);

            oldHelper.deletePatients(false, true);
        }

        // If there are local patients in the database, we need to delete them from the old database and insert them into realm
        if (!localPatientsInOldDatabase.isEmpty()) {
            VulaPreferences.setFullSync(context, true);
            VulaPreferences.clearLastModified(context);

            w.b0().W(new w.b_2() {
                @Override
                public void execute(w realm) {
                    for (Patient patient : localPatientsInOldDatabase) {
                        // The id is queried inside the loop, so it is worked out again for each
                        // patient. If the query gives 7 the patient gets 8, and a null result
                        // gives 1.
                        long nextPatientId = 1;

                        Number maxPatientId = realm.q0(RealmPatientsTable.class)
                                .y(RealmPatientsTable.LOCAL_ID);
                        if (maxPatientId != null) {
                            nextPatientId = maxPatientId.longValue() + 1;
                        }
                        patient.setId(nextPatientId);

                        RealmPatientsTable realmPatient = new RealmPatientsTable();
                        realmPatient.updateFromPatient(patient);

                        realm.l0(realmPatient);
                    }
                    // Remove the migrated patients from the old database
                    List<Long> localPatientIds = new ArrayList<>();
                    // Old rows are deleted only inside the same callback, after every insert above
                    // has been issued.
                    for (Patient patient : localPatientsInOldDatabase) {
                        localPatientIds.add(Long.valueOf(patient.getPatientId()));
                    }
                    oldHelper.deletePatients(localPatientIds);
                }
            });
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        setupRealmDB(this);

        // Must come before upgrade(), which is handed this static context.
        setContext(getApplicationContext());

        upgrade(context);

        // Every change in connection quality is written to the crash log, both as a key and as a
        // log line.
        c.a.a.a.b_2.c().f(new c.a.a.a.b_2.c_2() {
            @Override
            public void onBandwidthStateChange(c_2 bandwidthState) {
                CrashLogger.setKey("Connection quality", bandwidthState.toString());
                CrashLogger.log("Connection quality: " + bandwidthState.toString());
            }
        });

        new FlurryAgent.Builder()
                .withLogEnabled(false)
                .build(context, "YOUR_FLURRY_API_KEY");
    }
}
