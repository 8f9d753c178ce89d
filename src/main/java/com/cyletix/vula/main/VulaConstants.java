/*
 * Holds shared string and number constants: a register key, an undefined marker, date and time
 * patterns, the support contact, web service URLs and urgency labels. The date patterns differ in
 * precision and zone. The AD format has six fractional-second digits, the plain ISO format ends
 * with a numeric offset, and the web service format has no zone. The time formats use a 12-hour
 * clock with an AM/PM marker.
 */
package com.cyletix.vula.main;

public class VulaConstants {

    public static final String REGISTER = "register";
    public static final int DEFAULT_UNDEFINED = -1;

    public static final String ISO8601_AD_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSSSS";
    public static final String ISO8601_FORMAT = "yyyy-MM-dd'T'HH:mm:ssZ";
    public static final String ISO8601_WEBSERVICE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";
    public static final String READABLE_DATE_FORMAT = "dd MMM yy";
    public static final String FORM_DATE_FORMAT = "dd MMM yyyy";
    public static final String READABLE_TIME_FORMAT = "hh:mm aa";
    public static final String FORM_TIME_FORMAT = "hh:mm aa";

    public static final String VULA_SUPPORT_EMAIL_ADDRESS = "support@example.com";

    public class WebService {
        static final String API_VERSION = "2.6";
        /**
         * The server, https://api.service.example/ unless the system property vula.server names another
         * (the start and the tests point it at the stand-in server on this machine).
         */
        public static final String SERVER_PROPERTY = "vula.server";
        /**
         * This is read once, when the class is initialised, so changing the property afterwards
         * has no effect. Any override must end with "/".
         */
        public static final String SERVER = System.getProperty(SERVER_PROPERTY, "https://api.service.example/");
        /**
         * For example, a server of "X/" gives "X/api/2.6/app/android/".
         */
        public static final String BASE_URL = SERVER + "api/" + API_VERSION + "/app/android/";
        public static final String VULA_URL = SERVER + "api/" + API_VERSION + "/vula/android/";
    }

    public class UrgencyStrings {
        public static final String REFERRAL_NOT_URGENT = "Referral not urgent";
        public static final String REFER_ASAP = "Refer as soon as possible";
        public static final String REFER_IMMEDIATELY = "Refer immediately";
        public static final String USUALLY_NO_REFERRAL = "Usually no referral";
    }
}
