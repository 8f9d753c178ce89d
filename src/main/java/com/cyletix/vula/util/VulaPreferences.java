/*
 * Keeps the app's per-install and per-session settings in one private SharedPreferences file,
 * mostly read and written through small typed helpers. Objects such as the current practice,
 * facilities, practice services, specialisations and adverts are stored as Gson JSON strings. Four
 * of them are also held in static fields that serve later reads, and doLogout resets the ones for
 * the practice and facilities. Sync progress uses a two-step timestamp: a pending value is written
 * first and is copied to the committed key only by commitLastModifiedPending. doLogout removes the
 * session keys, clears caches, Realm data and images, and restarts at the welcome screen.
 */
package com.cyletix.vula.util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;

import com.bumptech.glide.Glide;
import com.cyletix.vula.R;
import com.cyletix.vula.activity.WelcomeActivity;
import com.cyletix.vula.app.VulaApplication;
import com.cyletix.vula.db.RealmDatabaseHelper;
import com.cyletix.vula.model.advert.AdvertData;
import com.cyletix.vula.model.advert.AdvertInfo;
import com.cyletix.vula.model.advert.LocalAdvert;
import com.cyletix.vula.model.facilities.Facility;
import com.cyletix.vula.model.practice.Practice;
import com.cyletix.vula.model.specialisations.Specialisation;
import com.cyletix.vula.model.specialisations.SpecialisationsResponse;
import com.cyletix.vula.model.user.User;
import com.cyletix.vula.model.user.UserPracticeServiceResponse;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import me.leolin.shortcutbadger.ShortcutBadger;

public class VulaPreferences {

    /**
     * Name of the single private preferences file that every helper here opens; all keys below
     * live in it.
     */
    private static final String KPreferencesName = "VULA";

    private static final String PREFS_KEY_FULL_SYNC = "full_sync";

    /**
     * Committed sync timestamp read by getLastModified; only commitLastModifiedPending writes it.
     */
    private static final String PREFS_KEY_LAST_MODIFIED = "last_modified_v2";

    /**
     * Staging slot for a timestamp that becomes the committed one only once
     * commitLastModifiedPending runs.
     */
    private static final String PREFS_KEY_LAST_MODIFIED_PENDING = "last_modified_pending_v2";

    private static final String PREFS_KEY_CURRENT_USER_COUNTRY_ID = "PREFS_KEY_CURRENT_USER_COUNTRY_ID";

    private static final String PREFS_KEY_CURRENT_USER_PROVINCE_ID = "PREFS_KEY_CURRENT_USER_PROVINCE_ID";

    private static final String PREFS_KEY_CURRENT_USER_FACILITY = "PREFS_KEY_CURRENT_USER_FACILITY";

    private static final String PREFS_KEY_CURRENT_USER_PRACTICE = "PREFS_KEY_CURRENT_USER_PRACTICE";

    private static final String PREFS_KEY_CURRENT_USER_REFERRAL_FACILITY = "PREFS_KEY_CURRENT_USER_REFERRAL_FACILITY";

    private static final String PREFS_KEY_CURRENT_USER_PRACTICE_SERVICES = "PREFS_KEY_CURRENT_USER_PRACTICE_SERVICES";

    private static final String PREFS_KEY_CURRENT_DEFAULT_ADVERT_INFO = "PREFS_KEY_CURRENT_DEFAULT_ADVERT_INFO";

    /**
     * Format key for a type default advert; the advert type string is substituted for %s, as in
     * setTypeDefaultAdvert and getTypeDefaultAdvert.
     */
    private static final String PREFS_KEY_CURRENT_DEFAULT_TYPE_ADVERT_INFO = "PREFS_KEY_CURRENT_DEFAULT_ADVERT_INFO_%s";

    private static final String PREFS_KEY_CURRENT_DEFAULT_TYPE_ID_ADVERT_INFO = "PREFS_KEY_CURRENT_DEFAULT_ADVERT_INFO_%s_%d";

    /**
     * Prefix joined with a patient id, so each patient gets its own flag key, e.g. new_patient_42.
     */
    private static final String PREFS_KEY_NEW_PATIENT = "new_patient_";

    /**
     * Prefix for per-patient draft messages, e.g. PEND_MSG_42.
     */
    private static final String PREFS_KEY_PENDING_MSG = "PEND_MSG_";

    /**
     * Prefix for JSON string lists stored per notification id, e.g. FCM_CHAT_7.
     */
    private static final String PREFS_KEY_FCM_CHAT_PREFIX = "FCM_CHAT_";

    private static final String PREFS_KEY_VERSION_IGNORED_PREFIX = "VERSION_IGNORED_";

    private static final String PREFS_KEY_UPDATE_PHOTOS = "update_photos";

    private static final String PREFS_KEY_USER_ID = "user_id";

    private static final String PREFS_KEY_SESSION_ID = "session_id";

    private static final String PREFS_KEY_FIRST_LAUNCH = "first_launch_v2";

    private static final String PREFS_KEY_FROM_LANDSCAPE = "from_landscape";

    private static final String PREFS_KEY_PUSH_TOKEN = "push_token";

    private static final String PREFS_KEY_SPECIALISATIONS = "specialisations";

    private static final String PREFS_KEY_USER_FAVOURITES_SET = "user_favourites_set";

    private static final String PREFS_KEY_IMAGE_SIZE = "image_size_v2";

    private static final String PREFS_KEY_DEVICE_ID = "device_id";

    /**
     * Flag telling getImageSize whether the stored image size should be used instead of the
     * default of 2.
     */
    private static final String PREFS_KEY_USER_SET_OWN_IMAGE_SIZE = "USER_SET_OWN_IMAGE_SIZE";

    /**
     * Lazily filled from the stored JSON by getSpecialisations and replaced by setSpecialisations;
     * doLogout does not reset it.
     */
    private static SpecialisationsResponse cachedSpecialisations;

    /**
     * Holds the practice once read or set; getDetailedCurrentPractice returns it without
     * rechecking the user, so doLogout nulls it.
     */
    private static Practice cachedCurrentPractice;

    private static Facility cachedCurrentReferralFacility;

    /**
     * Filled by setDetailedCurrentFacility or the first successful getDetailedCurrentFacility, and
     * reset by doLogout.
     */
    private static Facility cachedCurrentFacility;


    /**
     * apply() updates the in-memory map at once and writes to disk asynchronously, so a following
     * get in this process sees the value. A null value removes the key, as SharedPreferences
     * treats putString with null.
     */
    private static void setPreference(Context context, String key, String value) {
        SharedPreferences.Editor editor = context.getSharedPreferences(KPreferencesName, Context.MODE_PRIVATE).edit();
        editor.putString(key, value);
        editor.apply();
    }

    /**
     * Returns defVal when the key is absent; reading a key stored with another type throws
     * ClassCastException, which getUserId relies on.
     */
    private static String getPreference(Context context, String key, String defVal) {
        return context.getSharedPreferences(KPreferencesName, Context.MODE_PRIVATE).getString(key, defVal);
    }

    private static void clearPreference(Context context, String key) {
        SharedPreferences.Editor editor = context.getSharedPreferences(KPreferencesName, Context.MODE_PRIVATE).edit();
        editor.remove(key);
        editor.apply();
    }

    private static boolean getBooleanPreference(Context context, String key, boolean defVal) {
        return context.getSharedPreferences(KPreferencesName, Context.MODE_PRIVATE).getBoolean(key, defVal);
    }

    private static void setBooleanPreference(Context context, String key, boolean val) {
        SharedPreferences.Editor editor = context.getSharedPreferences(KPreferencesName, Context.MODE_PRIVATE).edit();
        editor.putBoolean(key, val);
        editor.apply();
    }

    private static long getLongPreference(Context context, String key, long defVal) {
        return context.getSharedPreferences(KPreferencesName, Context.MODE_PRIVATE).getLong(key, defVal);
    }

    private static void setLongPreference(Context context, String key, long val) {
        SharedPreferences.Editor editor = context.getSharedPreferences(KPreferencesName, Context.MODE_PRIVATE).edit();
        editor.putLong(key, val);
        editor.apply();
    }

    private static int getIntegerPreference(Context context, String key, int defVal) {
        return context.getSharedPreferences(KPreferencesName, Context.MODE_PRIVATE).getInt(key, defVal);
    }

    private static void setIntegerPreference(Context context, String key, int val) {
        SharedPreferences.Editor editor = context.getSharedPreferences(KPreferencesName, Context.MODE_PRIVATE).edit();
        editor.putInt(key, val);
        editor.apply();
    }

    /**
     * Doubles are kept as strings: the default is turned into text and parsed back, e.g. defVal
     * 1.5 gives "1.5" and then 1.5 when the key is absent. A stored non-numeric string makes
     * parseDouble throw NumberFormatException.
     */
    private static double getDoublePreference(Context context, String key, double defVal) {
        return Double.parseDouble(getPreference(context, key, defVal + ""));
    }

    private static void setDoublePreference(Context context, String key, double val) {
        String value = val + "";
        setPreference(context, key, value);
    }

    /**
     * Logged in means only that a session id string is stored; the user id is not checked.
     */
    public static boolean isLoggedIn(Context context) {
        return getSessionId(context) != null;
    }

    /**
     * Defaults to 0 when nothing is stored.
     */
    public static long getUserId(Context context) {
        try {
            return getLongPreference(context, PREFS_KEY_USER_ID, 0);
        } catch (ClassCastException e) {
            // Older installs stored the user id as a string
            try {
                // Reading the string form and writing it back through setUserId converts the key
                // to a long, so the next call takes the first path; e.g. "42" becomes 42L.
                long id = Long.parseLong(getPreference(context, PREFS_KEY_USER_ID,
                        null));
                setUserId(context, id);
                return id;
            } catch (NumberFormatException e2) {
                // A missing or non-numeric string (parseLong(null) also throws
                // NumberFormatException) yields 0, as on a fresh install; the stored string is
                // left in place.
                return 0;
            }
        }
    }

    public static void setUserId(Context context, long userId) {
        setLongPreference(context, PREFS_KEY_USER_ID, userId);
    }

    public static String getSessionId(Context context) {
        return getPreference(context, PREFS_KEY_SESSION_ID, null);
    }

    public static void setSessionId(Context context, String sessionId) {
        setPreference(context, PREFS_KEY_SESSION_ID, sessionId);
    }

    /**
     * All listed keys go through one editor and one apply, so they vanish together. Keys not
     * listed, such as the device id, first-launch flag, specialisations and per-patient entries,
     * survive logout.
     */
    public static void doLogout(Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences(KPreferencesName, Context.MODE_PRIVATE).edit();
        editor.remove(PREFS_KEY_USER_ID);
        editor.remove(PREFS_KEY_SESSION_ID);
        editor.remove(PREFS_KEY_FULL_SYNC);
        editor.remove(PREFS_KEY_PUSH_TOKEN);
        editor.remove(PREFS_KEY_LAST_MODIFIED);
        editor.remove(PREFS_KEY_LAST_MODIFIED_PENDING);

        editor.remove(PREFS_KEY_CURRENT_USER_COUNTRY_ID);
        editor.remove(PREFS_KEY_CURRENT_USER_PROVINCE_ID);
        editor.remove(PREFS_KEY_CURRENT_USER_FACILITY);
        editor.remove(PREFS_KEY_CURRENT_USER_PRACTICE);
        editor.remove(PREFS_KEY_CURRENT_USER_REFERRAL_FACILITY);
        editor.remove(PREFS_KEY_CURRENT_DEFAULT_ADVERT_INFO);
        editor.remove(String.format(PREFS_KEY_CURRENT_DEFAULT_TYPE_ADVERT_INFO, AdvertInfo.KEY_HOME_PAGE));
        editor.remove(PREFS_KEY_CURRENT_DEFAULT_TYPE_ID_ADVERT_INFO);
        editor.remove(PREFS_KEY_CURRENT_USER_PRACTICE_SERVICES);

        editor.apply();

        // The detailed getters return these caches without reading preferences, so without
        // resetting them the next user would see the previous user's practice and facilities.
        cachedCurrentPractice = null;
        cachedCurrentFacility = null;
        cachedCurrentReferralFacility = null;

        if (ShortcutBadger.isBadgeCounterSupported(context)) {
            ShortcutBadger.removeCount(context);
        }

        // Glide requires clearMemory on the main thread and clearDiskCache off it, hence the split
        // into this call and the background task.
        Glide.get(VulaApplication.getContext()).clearMemory();

        // The second clearing step runs off the main thread
        AsyncTask<Object, Void, Void> task = new AsyncTask<Object, Void, Void>() {
            @Override
            protected Void doInBackground(Object[] params) {
                Glide.get(VulaApplication.getContext()).clearDiskCache();
                return null;
            }
        };
        // The disk clear is not awaited; the activity switch below may happen before it finishes.
        task.execute();

        // Removes the stored patient and favourite records from Realm.
        RealmDatabaseHelper.getInstance(context).deleteAllPatientData();
        RealmDatabaseHelper.getInstance(context).deleteAllFavourites();

        Intent intent = new Intent(context, WelcomeActivity.class);
        // NEW_TASK is required when context is not an Activity; CLEAR_TASK drops the existing back
        // stack so Back cannot return to logged-in screens.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }

    public static boolean isFullSync(Context context) {
        // Defaults to true, so a fresh install, or one whose key was removed by logout, starts
        // with a full sync.
        boolean result = getBooleanPreference(context, PREFS_KEY_FULL_SYNC, true);
        return result;
    }

    public static void setFullSync(Context context, boolean fullSync) {
        setBooleanPreference(context, PREFS_KEY_FULL_SYNC, fullSync);
    }

    /**
     * Null removes the pending value instead of storing it.
     */
    public static void setLastModifiedPending(Context context, String lastModified) {
        if (lastModified == null) {
            clearPreference(context, PREFS_KEY_LAST_MODIFIED_PENDING);
        } else {
            setPreference(context, PREFS_KEY_LAST_MODIFIED_PENDING, lastModified);
        }
    }

    /**
     * Promotes the pending timestamp to the committed one and always clears pending. E.g. pending
     * "T2" over committed "T1" leaves committed "T2"; with no pending value the committed one
     * stays as it was.
     */
    public static void commitLastModifiedPending(Context context) {
        String lastModifiedPending = getPreference(context, PREFS_KEY_LAST_MODIFIED_PENDING, null);
        if (lastModifiedPending != null) {
            setPreference(context, PREFS_KEY_LAST_MODIFIED, lastModifiedPending);
        }
        clearPreference(context, PREFS_KEY_LAST_MODIFIED_PENDING);
    }

    public static void clearLastModified(Context context) {
        clearPreference(context, PREFS_KEY_LAST_MODIFIED);
    }

    /**
     * Null until a commit has happened, or after clearLastModified or logout.
     */
    public static String getLastModified(Context context) {
        return getPreference(context, PREFS_KEY_LAST_MODIFIED , null);
    }

    public static long getCurrentCountryId(Context context) {
        // -1 means unknown; these ids are written only by setDetailedCurrentPractice.
        return getLongPreference(context, PREFS_KEY_CURRENT_USER_COUNTRY_ID, -1);
    }

    public static long getCurrentProvinceId(Context context) {
        return getLongPreference(context, PREFS_KEY_CURRENT_USER_PROVINCE_ID, -1);
    }

    /**
     * Returns a colour resource id, not a resolved colour. Dark blue needs status on_call, a user
     * who can accept referrals and at least one non-service entry in the assigned list; e.g.
     * on_call with only services assigned gives turquoise. A missing user falls back to status
     * "neither" and turquoise.
     */
    public static int getCurrentThemeBackgroundColour(Context context) {
        User user = getCurrentUser(context);
        boolean canAcceptReferrals = false;
        // onlyRunning is false so the own practice is listed even when the practice itself cannot
        // accept referrals, leaving the decision to the user's flag.
        List<Practice> userPractices = getCurrentUserAssignedPractices(context, false);
        boolean userCanAcceptReferrals;
        String status;
        if (user != null) {
            userCanAcceptReferrals = user.isCanAcceptReferrals();
            status = user.getStatus();
        } else {
            status = "neither";
            userCanAcceptReferrals = false;
        }
        // Only the user's own practice (not a service) counts towards accepting referrals
        for (Practice practice : userPractices) {
            if (!practice.isService()) {
                canAcceptReferrals = userCanAcceptReferrals;
            }
        }
        if ("on_call".equals(status) && canAcceptReferrals) {
            return R.color.vula_dark_blue;
        }
        return R.color.vula_dark_turquoise;
    }

    /**
     * The stored facility is used only if its id matches the user's facility id; a mismatch
     * returns null without clearing it. Once cached, it is returned until logout
     * without checking the user again. user must be non-null whenever the cache is empty and a
     * value is stored.
     */
    public static Facility getDetailedCurrentFacility(Context context, User user) {
        if (null == cachedCurrentFacility) {
            String json = getPreference(context, PREFS_KEY_CURRENT_USER_FACILITY, null);
            if (json == null) {
                return null;
            }
            Facility facility = new Gson().fromJson(
                    json, Facility.class);
            if (facility.getId() != user.getFacilityId()) {
                return null;
            }
            cachedCurrentFacility = facility;
        }
        return cachedCurrentFacility;
    }

    /**
     * A null facility is ignored, leaving any stored one in place. The cache is set first, so the
     * next get returns this object without its id check against the user.
     */
    public static void setDetailedCurrentFacility(Context context, Facility facility) {
        if (facility == null) {
            return;
        }
        cachedCurrentFacility = facility;
        String json = new Gson().toJson(facility);
        setPreference(context, PREFS_KEY_CURRENT_USER_FACILITY, json);
    }

    /**
     * Parses fresh on every call with no cache, so changes to the returned objects are not saved
     * unless passed back to setCurrentUserPracticeServices.
     */
    public static UserPracticeServiceResponse getCurrentUserPracticeServices(Context context) {
        String json = getPreference(context, PREFS_KEY_CURRENT_USER_PRACTICE_SERVICES, null);
        if (json == null) {
            return null;
        }
        UserPracticeServiceResponse userPracticeService = new Gson().fromJson(json, UserPracticeServiceResponse.class);
        return userPracticeService;
    }

    public static void setCurrentUserPracticeServices(Context context, UserPracticeServiceResponse userPracticeServiceResponse) {
        if (userPracticeServiceResponse == null) {
            return;
        }
        // Services are flagged before serializing so the flag survives in the JSON and later
        // readers can tell services from the own practice. This mutates the caller's objects, and
        // getServices() must be non-null.
        for (Practice practice : userPracticeServiceResponse.getData().getServices()) {
            practice.setService(true);
        }
        String json = new Gson().toJson(userPracticeServiceResponse);
        setPreference(context, PREFS_KEY_CURRENT_USER_PRACTICE_SERVICES, json);
    }

    /**
     * Looks up the Realm user by the stored id; with no id stored this is a lookup for 0.
     */
    public static User getCurrentUser(Context context) {
        return RealmDatabaseHelper.getInstance(context.getApplicationContext()).getUser(VulaPreferences.getUserId(context));
    }

    /**
     * Always returns a new list, empty when no practice services are stored. The own practice
     * comes first when present, if its id equals the user's practice id, followed by the services
     * whose user is the current user. With onlyRunning, only entries whose practice or service
     * user can accept referrals remain. A current user must exist whenever services are stored.
     */
    public static List<Practice> getCurrentUserAssignedPractices(Context context, boolean onlyRunning) {
        User user = getCurrentUser(context);
        UserPracticeServiceResponse userPracticeServiceResponse = getCurrentUserPracticeServices(context);
        if (userPracticeServiceResponse == null) {
            return new ArrayList<Practice>();
        }
        List<Practice> userPractices = new ArrayList<Practice>();
        Practice userPractice = userPracticeServiceResponse.getData().getPractice();
        if (userPractice != null && (userPractice.isCanAcceptReferrals() || !onlyRunning) && userPractice.getId() == user.getPracticeId()) {
            // The display user is set on a freshly parsed object, so nothing is written back to
            // preferences.
            userPractice.setDisplayUser(user);
            userPractices.add(userPractice);
        }
        for (Practice service : userPracticeServiceResponse.getData().getServices()) {
            // A service with no user is skipped even when onlyRunning is false.
            if (service.getUser() == null || (!service.getUser().isCanAcceptReferrals() && onlyRunning)) {
                continue;
            }
            if (service.getUser().getId() == user.getId()) {
                service.setDisplayUser(user);
                userPractices.add(service);
            }
        }
        return userPractices;
    }

    /**
     * Same rules as getDetailedCurrentFacility, but the stored practice must match the user's
     * practice id; a mismatch returns null and leaves the stored JSON untouched.
     */
    public static Practice getDetailedCurrentPractice(Context context, User user) {
        if (null == cachedCurrentPractice) {
            String json = getPreference(context, PREFS_KEY_CURRENT_USER_PRACTICE, null);
            if (json == null) {
                return null;
            }
            Practice practice = new Gson().fromJson(
                    json, Practice.class);
            if (practice.getId() != user.getPracticeId()) {
                return null;
            }
            cachedCurrentPractice = practice;
        }
        return cachedCurrentPractice;
    }

    /**
     * Null is ignored; otherwise both the cache and the stored JSON are replaced.
     */
    public static void setDetailedCurrentReferralFacility(Context context, Facility facility) {
        if (facility == null) {
            return;
        }
        cachedCurrentReferralFacility = facility;
        String json = new Gson().toJson(facility);
        setPreference(context, PREFS_KEY_CURRENT_USER_REFERRAL_FACILITY, json);
    }

    /**
     * Checked against the user's facility id, the same id the current facility is compared with;
     * cached until logout or the next set.
     */
    public static Facility getDetailedCurrentReferralFacility(Context context, User user) {
        if (null == cachedCurrentReferralFacility) {
            String json = getPreference(context, PREFS_KEY_CURRENT_USER_REFERRAL_FACILITY, null);
            if (json == null) {
                return null;
            }
            Facility facility = new Gson().fromJson(
                    json, Facility.class);
            if (facility.getId() != user.getFacilityId()) {
                return null;
            }
            cachedCurrentReferralFacility = facility;
        }
        return cachedCurrentReferralFacility;
    }

    public static void setDetailedCurrentPractice(Context context, Practice practice) {
        if (practice == null) {
            return;
        }
        cachedCurrentPractice = practice;
        String json = new Gson().toJson(practice);

        // Besides the JSON, the practice's country and province ids go to their own keys, which
        // getCurrentCountryId and getCurrentProvinceId read; each write is a separate apply.
        setPreference(context, PREFS_KEY_CURRENT_USER_PRACTICE, json);
        setLongPreference(context, PREFS_KEY_CURRENT_USER_COUNTRY_ID, practice.getCountryId());
        setLongPreference(context, PREFS_KEY_CURRENT_USER_PROVINCE_ID, practice.getProvinceId());
    }

    public static String getPushToken(Context context) {
        return getPreference(context, PREFS_KEY_PUSH_TOKEN, null);
    }

    public static void setPushToken(Context context, String pushToken) {
        setPreference(context, PREFS_KEY_PUSH_TOKEN, pushToken);
    }

    public static boolean hasAppBeenLaunched(Context context) {
        // Defaults to false, so a first run reports not launched until setAppHasBeenLaunched(true)
        // is called.
        return getBooleanPreference(context, PREFS_KEY_FIRST_LAUNCH, false);
    }

    public static void setAppHasBeenLaunched(Context context, boolean launched) {
        setBooleanPreference(context, PREFS_KEY_FIRST_LAUNCH, launched);
    }

    public static boolean getFromLandscape(Context context) {
        return getBooleanPreference(context, PREFS_KEY_FROM_LANDSCAPE, false);
    }

    public static void setFromLandscape(Context context, boolean isFromLandscape) {
        setBooleanPreference(context, PREFS_KEY_FROM_LANDSCAPE, isFromLandscape);
    }

    /**
     * Null is ignored, keeping the previous cache and stored JSON.
     */
    public static void setSpecialisations(Context context, SpecialisationsResponse specialisationsResponse) {
        if (specialisationsResponse == null) {
            return;
        }
        cachedSpecialisations = specialisationsResponse;
        String json = new Gson().toJson(specialisationsResponse);
        setPreference(context, PREFS_KEY_SPECIALISATIONS, json);
    }

    /**
     * Parses the stored JSON once per process and then serves the cache; null when nothing was
     * ever stored.
     */
    public static SpecialisationsResponse getSpecialisations(Context context) {
        if (cachedSpecialisations == null) {
            String json = getPreference(context, PREFS_KEY_SPECIALISATIONS, null);
            if (json == null) {
                return null;
            }
            SpecialisationsResponse specialisationsResponse = new Gson().fromJson(json, SpecialisationsResponse.class);
            cachedSpecialisations = specialisationsResponse;
        }
        return cachedSpecialisations;
    }

    /**
     * Linear scan returning the first entry with the id, or null when none matches or nothing is
     * stored.
     */
    public static Specialisation getSpecialisation(Context context, long id) {
        SpecialisationsResponse specialisationsResponse = getSpecialisations(context);
        if (specialisationsResponse != null) {
            List<Specialisation> specialisations = specialisationsResponse.getData();
            for (Specialisation s : specialisations) {
                if (s.getId() == id) {
                    return s;
                }
            }
        }
        return null;
    }

    public static boolean hasFavouritesSet(Context context) {
        return getBooleanPreference(context, PREFS_KEY_USER_FAVOURITES_SET, false);
    }

    public static void setFavouritesSet(Context context, boolean favouritesSet) {
        setBooleanPreference(context, PREFS_KEY_USER_FAVOURITES_SET, favouritesSet);
    }

    /**
     * 2 is returned unless setImageSize has run, which sets the flag and the value together.
     */
    public static int getImageSize(Context context) {
        if (getBooleanPreference(context, PREFS_KEY_USER_SET_OWN_IMAGE_SIZE, false)) {
            return getIntegerPreference(context, PREFS_KEY_IMAGE_SIZE, 2);
        } else {
            return 2;
        }
    }

    public static boolean getPatientViewed(Context context, long patientId) {
        return getBooleanPreference(context, PREFS_KEY_NEW_PATIENT + patientId, false);
    }

    /**
     * Only ever stores true; logout does not remove these keys.
     */
    public static void setPatientViewed(Context context, long patientId) {
        setBooleanPreference(context, PREFS_KEY_NEW_PATIENT + patientId, true);
    }

    /**
     * Empty string, not null, when no draft is saved.
     */
    public static String getPendingChatMessage(Context context, long patientId) {
        return getPreference(context, PREFS_KEY_PENDING_MSG + patientId, "");
    }

    public static void setPendingChatMessage(Context context, long patientId, String pending) {
        setPreference(context, PREFS_KEY_PENDING_MSG + patientId, pending);
    }

    public static void clearPendingChatMessage(Context context, long patientId) {
        clearPreference(context, PREFS_KEY_PENDING_MSG + patientId);
    }

    public static boolean isPhotoAdded(Context context) {
        return getBooleanPreference(context, PREFS_KEY_UPDATE_PHOTOS, false);
    }

    public static void setPhotoAdded(Context context, boolean added) {
        setBooleanPreference(context, PREFS_KEY_UPDATE_PHOTOS, added);
    }

    /**
     * Both fields share fixed keys, so only one pending notification is held. A missing type means
     * nothing is stored and null is returned; a missing patient id reads as 0.
     */
    public static Bundle getFCMBundle(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences(KPreferencesName, Context.MODE_PRIVATE);
        String type = sharedPref.getString("FCM_TYPE", null);
        long patientId = sharedPref.getLong("FCM_PATIENT_ID", 0);

        if (type == null) {
            return null;
        }

        Bundle bundle = new Bundle();
        bundle.putString("FCM_TYPE", type);
        bundle.putLong("FCM_PATIENT_ID", patientId);

        return bundle;
    }

    /**
     * bundle.getLong gives 0 for a missing id; a null type removes FCM_TYPE, since putString with
     * null acts as remove, so a later getFCMBundle returns null.
     */
    public static void setFCMBundle(Context context, Bundle bundle) {
        String type = bundle.getString("FCM_TYPE");
        long patientId = bundle.getLong("FCM_PATIENT_ID");

        SharedPreferences sharedPref = context.getSharedPreferences(KPreferencesName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("FCM_TYPE", type);
        editor.putLong("FCM_PATIENT_ID", patientId);
        editor.apply();
    }

    public static void removeFCMBundle(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences(KPreferencesName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.remove("FCM_TYPE");
        editor.remove("FCM_PATIENT_ID");
        editor.apply();
    }

    /**
     * Gson returns null for a null string, so an absent key gives null rather than an empty list.
     */
    public static List<String> getNotificationsForId(Context context, int id) {
        SharedPreferences sharedPref = context.getSharedPreferences(KPreferencesName, Context.MODE_PRIVATE);
        String json = sharedPref.getString(PREFS_KEY_FCM_CHAT_PREFIX + id, null);

        Type listType = new TypeToken<List<String>>() {
        }.getType();
        List<String> contents = new Gson().fromJson(json, listType);

        return contents;
    }

    /**
     * Each notification id has its own key, e.g. FCM_CHAT_7, holding the list as JSON.
     */
    public static void setNotificationsForId(Context context, int id, List<String> vals) {
        SharedPreferences sharedPref = context.getSharedPreferences(KPreferencesName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        String json = new Gson().toJson(vals);
        editor.putString(PREFS_KEY_FCM_CHAT_PREFIX + id, json);
        editor.apply();
    }

    public static void removeNotificationsForId(Context context, int id) {
        clearPreference(context, PREFS_KEY_FCM_CHAT_PREFIX + id);
    }

    /**
     * Key is the prefix plus the raw version string; only true is ever stored, so absence means
     * not ignored.
     */
    public static boolean hasIgnoredVersion(Context context, String version) {
        return getBooleanPreference(context, PREFS_KEY_VERSION_IGNORED_PREFIX + version, false);
    }

    public static void setIgnoredVersion(Context context, String version) {
        setBooleanPreference(context, PREFS_KEY_VERSION_IGNORED_PREFIX + version, true);
    }

    public static void setImageSize(Context context, int imageSize) {
        setBooleanPreference(context, PREFS_KEY_USER_SET_OWN_IMAGE_SIZE, true);
        setIntegerPreference(context, PREFS_KEY_IMAGE_SIZE, imageSize);
    }

    /**
     * Generated once as a random UUID and persisted, so later calls return the same value; logout
     * does not remove it.
     */
    public static String getDeviceId(Context context) {
        String deviceId = getPreference(context, PREFS_KEY_DEVICE_ID, null);
        if (deviceId == null) {
            deviceId = UUID.randomUUID().toString();
            setPreference(context, PREFS_KEY_DEVICE_ID, deviceId);
        }
        return deviceId;
    }

    /**
     * The whole AdvertData is stored under the key of its first advert type; e.g. if that key is
     * X, it is saved as PREFS_KEY_CURRENT_DEFAULT_ADVERT_INFO_X. An empty type map makes next()
     * throw NoSuchElementException, and which entry is first depends on the map's iteration order.
     */
    public static void setTypeDefaultAdvert(Context context, AdvertData advertData) {
        if (advertData == null) {
            return;
        }
        String json = new Gson().toJson(advertData);
        Map.Entry<String, AdvertInfo> advert = advertData.getAdvertTypes().entrySet().iterator().next();
        String advertType = advert.getKey();

        setPreference(context, String.format(PREFS_KEY_CURRENT_DEFAULT_TYPE_ADVERT_INFO, advertType), json);
    }

    /**
     * The user's own default advert lives under a single fixed key, whatever types it contains.
     */
    public static void setMyDefaultAdvert(Context context, AdvertData advertData) {
        if (advertData == null) {
            return;
        }
        String json = new Gson().toJson(advertData);
        setPreference(context, PREFS_KEY_CURRENT_DEFAULT_ADVERT_INFO, json);
    }

    public static AdvertData getTypeDefaultAdvert(Context context, String advertType) {
        String json = getPreference(context, String.format(PREFS_KEY_CURRENT_DEFAULT_TYPE_ADVERT_INFO, advertType), null);
        if (json == null) {
            return null;
        }
        AdvertData advertData = new Gson().fromJson(json, AdvertData.class);
        return advertData;
    }

    public static AdvertData getMyDefaultAdvert(Context context) {
        String json = getPreference(context, PREFS_KEY_CURRENT_DEFAULT_ADVERT_INFO, null);
        if (json == null) {
            return null;
        }
        AdvertData advertData = new Gson().fromJson(json, AdvertData.class);
        return advertData;
    }

    /**
     * Prefers the user's own default: if it has an entry for type with an expiry date, that tag is
     * returned, marked expired when the expiry is not after now (an expiry equal to now counts as
     * expired). Otherwise the home-page type default is consulted, and its tag is returned only
     * while its expiry is still ahead.
     */
    public static LocalAdvert getAdvert(String type, Context context) {
        String tempTag = null;
        String defaultTag = null;
        AdvertData myDefaultAdvert = getMyDefaultAdvert(context);
        AdvertInfo tempAdvertInfo = null;
        if (myDefaultAdvert != null && myDefaultAdvert.getAdvertTypes().containsKey(type)) {
            tempAdvertInfo = myDefaultAdvert.getAdvertTypes().get(type);
        }
        if (tempAdvertInfo != null && tempAdvertInfo.getExpires() != null) {
            tempTag = tempAdvertInfo.getTag();
            boolean isExpired = !tempAdvertInfo.getExpires().after(new Date());
            return new LocalAdvert(tempTag, isExpired);
        } else {
            // Only the home-page type default is read here, whatever type was asked for.
            AdvertData typeDefaultAdvert = getTypeDefaultAdvert(context, AdvertInfo.KEY_HOME_PAGE);
            if (typeDefaultAdvert != null && typeDefaultAdvert.getAdvertTypes().containsKey(type)) {
                tempAdvertInfo = typeDefaultAdvert.getAdvertTypes().get(type);
            }
            if (tempAdvertInfo != null && tempAdvertInfo.getExpires() != null
                    && tempAdvertInfo.getExpires().after(new Date())) {
                defaultTag = tempAdvertInfo.getTag();
                return new LocalAdvert(defaultTag, false);
            }
        }
        if (defaultTag != null) {
            // Has home page advert, but expired
            return new LocalAdvert(defaultTag, true);
        } else if (tempTag != null) {
            // Has saved advert, but expired
            return new LocalAdvert(tempTag, true);
        }
        // Null when neither stored advert gives an entry with an expiry for this type, or when the
        // home-page entry has already expired.
        return null;
    }

}
