package com.cyletix.vula.analytics;

import android.app.Activity;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Single entry point for analytics. Each method fans out to FlurryWrapper and FirebaseWrapper
 * according to compile-time flags. onStart must be called first, since it creates the Firebase
 * instance that every later Firebase event depends on; onStop only ends the Flurry session. The
 * nested classes hold the string names used for events, screens, parameter keys and actions.
 */
public class GenericAnalytics {
    /**
     * Compile-time switches: with both true, every public method reaches both wrappers unless
     * another flag also gates the call.
     */
    private static final boolean FLURRY_ANALYTICS = true;
    private static final boolean FIREBASE_ANALYTICS = true;

    /**
     * Gates the Flurry side of the two logEvent overloads at the end; while it is false, those
     * overloads send to Firebase only.
     */
    private static final boolean IS_DEBUG = false;

    /**
     * Flurry gets a page view plus an event with a single-entry map {type: value}. Firebase gets
     * event as content type and type as item id, so value does not reach Firebase. A null type is
     * accepted by HashMap for Flurry, but FirebaseWrapper then skips the event.
     */
    public static void logEvent(String event, String type, String value, Long time) {
        if (FLURRY_ANALYTICS) {
            FlurryWrapper.onPageView();
            Map<String, String> params = new HashMap();
            params.put(type, value);
            FlurryWrapper.logEvent(event, params);
        }
        if (FIREBASE_ANALYTICS) {
            FirebaseWrapper.logEvent(event, type);
        }
    }

    /**
     * For pageName "HomeView" this logs a Flurry page view, a Flurry event named "HomeView", and a
     * Firebase SELECT_CONTENT with content type "ScreenView" and item id "HomeView".
     */
    public static void logPageView(String pageName) {
        if (FLURRY_ANALYTICS) {
            FlurryWrapper.onPageView();
            FlurryWrapper.logEvent(pageName);
        }
        if (FIREBASE_ANALYTICS) {
            FirebaseWrapper.onPageView(pageName);
        }
    }

    /**
     * Call from an activity's start, before any event method, so FirebaseWrapper has an instance
     * and does not skip events.
     */
    public static void onStart(Activity a) {
        if (FLURRY_ANALYTICS) {
            FlurryWrapper.onStartSession(a);
        }
        if (FIREBASE_ANALYTICS) {
            FirebaseWrapper.onStartSession(a);
        }
    }

    /**
     * Firebase has no matching end call here; its static instance stays set after onStop.
     */
    public static void onStop(Activity a) {
        if (FLURRY_ANALYTICS) {
            FlurryWrapper.onEndSession(a);
        }
    }

    /**
     * Sends an event with no parameters; on the Firebase side it arrives with a null bundle.
     */
    public static void logEvent(String event) {
        logEvent(event, null);
    }
    /**
     * Raw HashMap, so keys and values are unchecked until the copy loop casts them.
     */
    public static void logEvent(String event, HashMap params) {
        // With no parameters Firebase gets the bare event name; the Flurry call runs only when
        // IS_DEBUG is true.
        if (params==null) {
            if (FLURRY_ANALYTICS && IS_DEBUG) {
                FlurryWrapper.logEvent(event);
            }
            if (FIREBASE_ANALYTICS) {
                FirebaseWrapper.logFirebaseEvent(event);
            }
            return;
        }
        if (FLURRY_ANALYTICS && IS_DEBUG) {
            FlurryWrapper.logEvent(event, params);
        }
        // Only Integer, String and Long values are copied into the Bundle; any other value type,
        // or a null value, is dropped without notice. Keys are cast to String, so a non-String key
        // throws ClassCastException. Example: {"practiceId": 12, "facility": "Ward A", "flag":
        // true} yields a bundle with int practiceId 12 and string facility, and no flag.
        if (FIREBASE_ANALYTICS) {
            Bundle bundle = new Bundle();
            Set set = params.entrySet();
            Iterator iterator = set.iterator();
            while(iterator.hasNext()){
                Map.Entry mentry = (Map.Entry)iterator.next();
                if (mentry.getValue() instanceof Integer) {
                    bundle.putInt((String) mentry.getKey(), (Integer) mentry.getValue());
                } else if (mentry.getValue() instanceof String) {
                    bundle.putString((String) mentry.getKey(), (String) mentry.getValue());
                } else if (mentry.getValue() instanceof Long) {
                    bundle.putLong((String) mentry.getKey(), (Long) mentry.getValue());
                }
            }
            // The event is sent even if every entry was dropped, in which case the bundle is empty
            // rather than null.
            FirebaseWrapper.logFirebaseEvent(event, bundle);
        }
        
    }

    /**
     * Event name strings. These values are what get recorded when passed as the event argument, so
     * renaming a value splits its history in the analytics back end. Constants with the RBH, HB
     * and Referral prefixes group related screens.
     */
    public static class Events {
        public static final String EVENT_INCOMPLETE_LOGIN = "evIncompleteLoginSelected";
        public static final String EVENT_LOGIN_SELECTED = "evLoginSelected";
        public static final String EVENT_RESET_PASSWORD = "evLoginResetPassword";
        public static final String EVENT_START_REGISTRATION = "evRegisterStartPageEnter";
        public static final String EVENT_REGISTER_CUSTOM_FACILITY = "evRBHCustomFacilitySelected";
        public static final String EVENT_REGISTER_CUSTOM_PRACTICE = "evRBHCustomPracticeSelected";
        public static final String EVENT_REGISTER_CUSTOM_SPECIALISATION = "evRBHCustomSpecialisationSelected";
        public static final String EVENT_REGISTER_CUSTOM_USER_TYPE = "evRBHCustomUserTypeSelected";
        public static final String EVENT_INCOMPLETE_REGISTRATION = "evRegisterSubmitIncompleteSelected";
        public static final String EVENT_SUBMIT_REGISTRATION = "evRegisterSubmitFormSelected";
        public static final String EVENT_OPEN_APPLICATION = "evLoginPageEnter";
        public static final String EVENT_FORM_ENTER = "evRBHReferralFormEnter";
        public static final String EVENT_REFER_PATIENT_FORM_NOT_COMPATIBLE = "evRBHReferPatientFormNotCompatible";

        public static final String EVENT_REFERRAL_BACK_SELECTED = "evReferralBackSelected";

        public static final String EVENT_INVITE_COLLEAGUE = "evInviteColleagueSelected";
        public static final String EVENT_CONTACT_US = "evHBContactUsSelected";
        public static final String EVENT_LOGOUT = "evHBLogoutSelected";
        public static final String EVENT_PROFILE = "evHBProfileSettingsSelected";
        public static final String EVENT_SETTINGS_PAGE_ENTER = "evHBProfileSettingsPageEntered";
        public static final String EVENT_SETTINGS_SAVE = "evHBProfileSettingsSaveChangesSelected";
        public static final String EVENT_SETTINGS_DISCARD_CHANGES = "evHBProfileSettingsSaveChangesDiscardSelected";

        public static final String EVENT_SETTINGS_SAVE_CHANGES = "evHBProfileSettingsSaveChangesSaveSelected";
        public static final String EVENT_NATIONAL_SELECTED = "evNationalSelected";
        public static final String EVENT_NEW_REFERAL = "evNewReferralSelected";
        public static final String EVENT_PRIVACY = "evHBPatientPrivacySelected";
        public static final String EVENT_PRIVACY_ENTER = "evHBPatientPrivacyPageEnter";
        public static final String EVENT_CLINICAL_SUPPORT_ENTER = "evHBClinicalSupportPageEnter";
        public static final String EVENT_CLINICAL_SUPPORT_OPHTHALMOLOGY_ENTER = "evHBClinicalSupportOphthalmologyEnter";
        public static final String EVENT_CLINICAL = "evHBClinicalSupportSelected";
        public static final String EVENT_CLINICAL_SUPPORT_OPHTHALMOLOGY_SELECTED = "evHBClinicalSupportOphthalmologySelected";
        public static final String EVENT_HOME_MENU = "evHBMenuSelected";
        public static final String EVENT_REGISTER_COUNTRY_CHANGE_SELECTED = "evRBHCountryChangeSelected";
        public static final String EVENT_REGISTER_COUNTRY_CODE_SELECTED = "evRBHCountryCodeSelected";

        /**
         * Events raised on the national service pages.
         */
        public static final String EVENT_NATIONAL_PAGE_ENTER = "evNationalPageEnter";
        public static final String EVENT_NATIONAL_PAGE_FORM_ENTER = "evNationalFormEntered";
        public static final String EVENT_NATIONAL_PAGE_PRACTICE_SELECTED = "evNationalSelectPractice";

        /**
         * Search and selection events for practices and facilities during registration or
         * referral.
         */
        public static final String EVENT_PRACTICE_SEARCH = "evRBHPracticeSearch";
        public static final String EVENT_PRACTICE_SELECTED = "evRBHPracticeSelected";

        public static final String EVENT_FACILITY_SEARCH = "evRBHFacilitySearch";
        public static final String EVENT_FACILITY_SELECTED = "evRBHFacilitySelected";
        public static final String EVENT_FACILITY_SCROLL = "evRBHFacilityScroll";
        public static final String EVENT_FACILITY_BACK_PRESS = "evRBHFacilityBackPressed";

        public static final String EVENT_RECENT_FACILITY_BACK_SELECTED = "evRecentFacilityBackPressed";

        public static final String EVENT_REFER_PATIENT_CHANGE = "evRBHReferPatientChange";
        public static final String EVENT_REFERRAL_VIEW = "evReferralViewSelected";
        public static final String EVENT_REFERRAL_FULL_TEAM_SELECTED = "evRBHShowFullTeamSelected" ;

        /**
         * Handover events share the patient-change pattern used by EVENT_REFER_PATIENT_CHANGE.
         */
        public static final String EVENT_HANDOVER_PATIENT_CHANGE = "evHandoverPatientChange";

        /**
         * Chat events, from opening a referral's chat to sending text or a photo.
         */
        public static final String EVENT_REFERRAL_CHAT_SELECTED = "evReferralChatSelected";
        public static final String EVENT_REFERRAL_CHAT_PAGE_ENTER = "evChatPageEnter";
        public static final String EVENT_REFERRAL_CHAT_TEXT_SENT = "evChatTextSent";
        public static final String EVENT_REFERRAL_CHAT_PHOTO_SENT = "evChatPhotoSent";

        public static final String EVENT_DOC_PHONE_SELECTED = "evRBHReferralFormDoctorPhoneSelected";
        public static final String EVENT_REFERRAL_FORM_ADD_PHOTO = "evRBHReferralFormAddPhotoSelected";
        public static final String EVENT_REFERRAL_FORM_REFER_PATIENT_INCOMPLETE = "evRBHReferralFormReferPatientIncomplete";
        public static final String EVENT_REFERRAL_FORM_REFER_PATIENT = "evRBHReferralFormReferPatientSelected";
        public static final String EVENT_REFERRAL_FORM_REFER_PATIENT_CHANGE = "evRBHReferralFormReferPatientChange";

        /**
         * Choices offered when leaving the referral form and on actions taken on an existing
         * referral.
         */
        public static final String EVENT_REFERRAL_FORM_BACK_SAVE_CHANGED_SELECTED = "evRBHReferralFormBackSaveChangesSelected";
        public static final String EVENT_REFERRAL_FORM_BACK_SAVE_LATER_SELECTED = "evRBHReferralFormSaveLaterSelected";
        public static final String EVENT_REFERRAL_FORM_BACK_SELECTED = "evRBHReferralFormBackSelected";
        public static final String EVENT_REFERRAL_HANDOVER_SELECTED = "evReferralHandoverSelected";
        public static final String EVENT_REFERRAL_FORWARD_SELECTED = "evReferralForwardSelected";
        public static final String EVENT_REFERRAL_SAVE_FOR_LATER_SELECTED = "evReferralSaveForLater";
        public static final String EVENT_REFERRAL_DELETE_SELECTED = "evReferralDeleteSelected";
        public static final String EVENT_REFERRAL_ARCHIVE_SELECTED = "evReferralArchiveSelected";
        public static final String EVENT_REFERRAL_REFER_SAVED = "evReferralReferSavedPatient";
        public static final String EVENT_REFERRAL_ARCHIVE_PAGE_ARCHIVE_SELECTED = "evReferralArchiveConfirmSelected";

        /**
         * Choices and page entry on the archive confirmation screen.
         */
        public static final String EVENT_REFERRAL_ARCHIVE_KEEP_FILE_SELECTED = "evReferralArchiveKeepFileSelected";
        public static final String EVENT_REFERRAL_ARCHIVE_CLOSE_FILE_SELECTED = "evReferralArchiveCloseFileSelected";
        public static final String EVENT_REFERRAL_ARCHIVE_PAGE_ENTER = "evReferralArchivePageEnter";
    }

    /**
     * Screen names suitable for logPageView, which passes them as the Firebase item id and the
     * Flurry event name.
     */
    public static class Screen {
        public static final String WELCOME = "WelcomeView";
        public static final String HOME = "HomeView";
        public static final String PATIENT_INFO = "PatientInfoView";
        public static final String PATIENT_CAPTURE = "PatientCaptureView";
        public static final String VISION_TEST = "VisionTestView";
        public static final String CHAT_IMAGE = "ChatImageView";
        public static final String CHAT = "ChatView";
        public static final String CLOSE_PATIENT = "ClosePatientView";
        public static final String EYE_CONDITIONS = "EyeConditionsView";
        public static final String BURNING_MAN = "BurningManView";
        public static final String SETTINGS = "SettingsView";
        public static final String ON_CALL = "OnCallView";
    }

    /**
     * Keys for the params map given to logEvent(String, HashMap); each becomes a Bundle key if its
     * value is an Integer, String or Long.
     */
    public static class Parameters {
        public static final String PARAMS_TITLE = "Title";
        public static final String PARAMS_VISION_RESULT = "VisionResult";
        public static final String PARAMS_ON_CALL = "oncall";
        public static final String PARAMS_SAME_TEAM = "sameteam";
        public static final String PARAMS_IMAGE_SIZE = "ImageSize";
        public static final String PARAMS_ACTION = "action";
        public static final String PARAMS_REFERRAL_TYPE = "referralType";
        public static final String PARAMS_FACILITY_ID = "facilityid";
        public static final String PARAMS_FACILITY = "facility";
        public static final String PARAMS_PRACTICE_ID = "practiceId";
        public static final String PARAMS_PRACTICE_NAME = "practiceName";
        public static final String PARAMS_FROM_PRACTICE_ID = "fromPracticeId";
        public static final String PARAMS_TO_PRACTICE_ID = "toPracticeId";
        public static final String PARAMS_SPECIALISATION_ID = "specialisationId";
        public static final String PARAMS_NATIONAL_SERVICE = "nationalService";
        public static final String PARAMS_SELECTED_ON = "selectedOn";
    }

    /**
     * Action names. ACTION_SCREENVIEW has the same value as the content type that
     * FirebaseWrapper.onPageView hard-codes.
     */
    public static class Action {
        public static final String ACTION_SCREENVIEW = "ScreenView";
        public static final String ACTION_GONE_ON_CALL = "GoneOnCall";
        public static final String ACTION_GONE_OFF_DUTY = "GoneOffDuty";
        public static final String ACTION_LOGIN = "Login";
        public static final String ACTION_LOGOUT = "Logout";
        public static final String ACTION_PATIENT_CREATED = "PatientCreated";
        public static final String ACTION_PATIENT_CLOSED = "PatientClosed";
        public static final String ACTION_MESSAGE_SENT = "MessageSent";
    }
}
