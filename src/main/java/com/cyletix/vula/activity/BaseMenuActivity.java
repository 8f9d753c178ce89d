/*
 * Adds a navigation drawer to activities. initialiseDrawerMenu sets the toolbar, fills the drawer
 * list from a string array and attaches a drawer toggle. A tapped entry only records its position
 * and closes the drawer; its action runs once the drawer has finished closing, and the position is
 * then reset to -1. Subclasses must call initialiseDrawerMenu before onPostCreate, which syncs the
 * toggle and reads drawerToggle.
 */
package com.cyletix.vula.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import com.cyletix.vula.R;
import com.cyletix.vula.activity.diagnostic.DiagnosticActivity;
import com.cyletix.vula.analytics.GenericAnalytics;
import com.cyletix.vula.util.VulaPreferences;
import com.cyletix.vula.webservice.controller.AuthApiController;

public abstract class BaseMenuActivity extends BaseActivity {
    private DrawerLayout drawerLayout;
    private ListView drawerList;
    private androidx.appcompat.app.ActionBarDrawerToggle drawerToggle;
    /**
     * -1 means no pending selection, so handleMenuItemSelected matches no case for it.
     */
    private int selectedPosition = -1;

    public void initialiseDrawerMenu() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.title_vula));
        setSupportActionBar(toolbar);

        // setSupportActionBar has just run, so the action bar here is the toolbar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        drawerList = (ListView) findViewById(R.id.navList);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

        addDrawerItems();
        setupDrawer();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        drawerToggle.onConfigurationChanged(newConfig);
    }

    private void addDrawerItems() {
        String[] osArray = getResources().getStringArray(R.array.menu_array);
        // getView is overridden so every row draws its text in white.
        ArrayAdapter<String> mAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, osArray) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);

                TextView textView = (TextView) view.findViewById(android.R.id.text1);
                textView.setTextColor(Color.WHITE);
                return view;
            }
        };
        drawerList.setAdapter(mAdapter);
        drawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onMenuItemClicked(position);
            }
        });
    }

    /**
     * Only stores the position; the matching action runs from onDrawerClosed.
     */
    public void onMenuItemClicked(int position) {
        this.selectedPosition = position;
        drawerLayout.closeDrawers();
    }

    /**
     * Positions 0 to 5 follow the order of menu_array; position 0 only logs an event, and any
     * other value only resets the selection.
     */
    private void handleMenuItemSelected() {
        switch (selectedPosition) {
            case 0:
                GenericAnalytics.logEvent("evHBMenuSelected");
                break;
            case 1:
                GenericAnalytics.logEvent("evHBProfileSettingsSelected");
                startActivity(new Intent(this, SettingsActivity.class));
                break;
            case 2:
                GenericAnalytics.logEvent("evHBClinicalSupportSelected");
                startActivity(new Intent(this, DiagnosticActivity.class));
                break;
            case 3:
                GenericAnalytics.logEvent("evHBPatientPrivacySelected");
                WebActivity.start(this, "file:///android_asset/patient_privacy.html", getString(R.string.menu_patient_privacy));
                break;
            case 4:
                GenericAnalytics.logEvent("evHBContactUsSelected");
                supportEmailTapped(null);
                break;
            case 5:
                GenericAnalytics.logEvent("evHBLogoutSelected");
                AuthApiController.logout();
                VulaPreferences.doLogout(getApplicationContext());
                GenericAnalytics.logPageView("Logout");
                break;
        }
        selectedPosition = -1;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The settings action is consumed with no effect; otherwise the toggle gets the first
        // chance to handle the home button.
        if (item.getItemId() == R.id.action_settings) {
            return true;
        }
        if (drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    //Setup Drawer with drawer toggle
    private void setupDrawer() {
        drawerToggle = new androidx.appcompat.app.ActionBarDrawerToggle(this, drawerLayout,
                R.string.drawer_open, R.string.drawer_close) {
            // when the drawer is closed
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
                getSupportActionBar().setTitle(getString(R.string.title_vula));
                invalidateOptionsMenu();

                handleMenuItemSelected();
            }

            // when the drawer is opened
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                getSupportActionBar().setTitle(getString(R.string.title_vula));
                invalidateOptionsMenu();

            }
        };
        drawerToggle.setDrawerIndicatorEnabled(true);
        drawerLayout.addDrawerListener(drawerToggle);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        drawerToggle.syncState();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The null check covers activities that never called initialiseDrawerMenu; an open drawer
        // is closed when the screen resumes.
        if (drawerLayout != null) {
            drawerLayout.closeDrawers();
        }
    }
}
