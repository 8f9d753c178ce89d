/*
 * Checks that VulaApplication.upgrade moves a patient saved through DatabaseHelper into Realm,
 * keeping its first name and surname, leaves the old store without patients and sets the full-sync
 * preference.
 */
package com.cyletix.vula;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.cyletix.vula.app.VulaApplication;
import com.cyletix.vula.db.DatabaseHelper;
import com.cyletix.vula.db.tables.RealmPatientsTable;
import com.cyletix.vula.model.patient.Patient;
import com.cyletix.vula.util.VulaPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import io.realm.Realm;

@RunWith(RobolectricTestRunner.class)
public class VulaApplicationUpgradeTest {

    @Test
    public void upgradeMovesALocalPatientFromTheOldDatabaseIntoRealm() {
        Context context = RuntimeEnvironment.getApplication();
        Patient patient = new Patient();
        patient.setFirstName("Thabo");
        patient.setSurname("Nkosi");
        // The patient is written only to the old store before the upgrade runs.
        DatabaseHelper.getInstance(context).addOrUpdatePatient(patient);

        VulaApplication.upgrade(context);

        List<RealmPatientsTable> moved = Realm.getDefaultInstance().where(RealmPatientsTable.class).findAll();
        assertEquals(1, moved.size());
        assertEquals("Thabo", moved.get(0).getFirstName());
        assertEquals("Nkosi", moved.get(0).getSurname());
        // The old store holds no patients afterwards, so the patient was moved rather than copied.
        assertTrue(DatabaseHelper.getInstance(context).getPatients(true, false).isEmpty());
        assertTrue(VulaPreferences.isFullSync(context));
    }
}
