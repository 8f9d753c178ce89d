/*
 * Catalogues the app's empty and error screens as enum constants. Each constant carries four
 * Android resource ids: an icon drawable, a title string, a message string and an action label
 * string, with -1 standing for a slot the screen leaves out. The ids are fixed at construction and
 * read through getters. Each constant also holds three optional text strings, which stay null
 * until a setter fills them. Because every constant is a single shared instance, text set on one
 * constant stays visible to every later reader of that constant until it is set again.
 */
package com.cyletix.vula.util;

import com.cyletix.vula.R;

/**
 * Constants with identical arguments, such as the PRACTICE_CHANGE and PRACTICE_FORWARD groups, are
 * still distinct values, so callers can tell them apart with == or a switch even though they carry
 * the same resource ids.
 */
public enum EmptyState {
    /**
     * LOADING_DEFAULT, SUCCESS_DEFAULT and EMPTY_SECTION_STATE carry -1 in all four slots, so
     * every resource getter returns -1 for them.
     */
    LOADING_DEFAULT(-1,-1,-1,-1),
    SUCCESS_DEFAULT(-1,-1,-1,-1),
    /**
     * Unlike the screen-specific no-internet constants below, this one has no icon (-1) but does
     * have a retry action label, while those have the error icon and no action (-1).
     */
    NO_INTERNET(-1, R.string.error_unable_to_connect, R.string.error_please_reconnect, R.string.retry_action),
    ON_BOARDING_PRACTICE_NO_INTERNET(R.drawable.ic_error, R.string.error_unable_to_connect, R.string.error_please_reconnect, -1),

    /**
     * Each onboarding NO_DATA constant pairs the add icon with an add action, and each
     * EMPTY_SEARCH constant uses the search icon with the same action; this layout repeats for the
     * practice, specialization, user type and facility screens.
     */
    ON_BOARDING_PRACTICE_NO_DATA(R.drawable.ic_add, R.string.error_title_no_practices_in_country, R.string.error_message_no_practices_in_country, R.string.error_action_add_practice),
    ON_BOARDING_PRACTICE_EMPTY_SEARCH(R.drawable.ic_search, R.string.error_title_practices_empty_search, R.string.error_message_practices_empty_search, R.string.error_action_add_practice),
    ON_BOARDING_SPECIALIZATION_NO_INTERNET(R.drawable.ic_error, R.string.error_unable_to_connect, R.string.error_please_reconnect, -1),
    ON_BOARDING_SPECIALIZATION_NO_DATA(R.drawable.ic_add, R.string.error_title_no_specializations_in_country, R.string.error_message_no_specializations_in_country, R.string.error_action_add_specialization),
    ON_BOARDING_SPECIALIZATION_EMPTY_SEARCH(R.drawable.ic_search, R.string.error_title_specializations_empty_search, R.string.error_message_specializations_empty_search, R.string.error_action_add_specialization),
    ON_BOARDING_USER_TYPE_NO_INTERNET(R.drawable.ic_error, R.string.error_unable_to_connect, R.string.error_please_reconnect, -1),
    ON_BOARDING_USER_TYPE_NO_DATA(R.drawable.ic_add, R.string.error_title_no_user_type_in_country, R.string.error_message_no_user_type_in_country, R.string.error_action_add_user_type),
    ON_BOARDING_USER_TYPE_EMPTY_SEARCH(R.drawable.ic_search, R.string.error_title_user_type_empty_search, R.string.error_message_user_type_empty_search, R.string.error_action_add_user_type),
    ON_BOARDING_FACILITY_NO_INTERNET(R.drawable.ic_error, R.string.error_unable_to_connect, R.string.error_please_reconnect, -1),
    ON_BOARDING_FACILITY_NO_DATA(R.drawable.ic_add, R.string.error_title_no_facility_in_country, R.string.error_message_no_facility_in_country, R.string.error_action_add_facility),
    ON_BOARDING_FACILITY_EMPTY_SEARCH(R.drawable.ic_search, R.string.error_title_facility_empty_search, R.string.error_message_facility_empty_search, R.string.error_action_add_facility),
    REFERRAL_FACILITY_NO_INTERNET(R.drawable.ic_error, R.string.error_unable_to_connect, R.string.error_please_reconnect, -1),
    REFERRAL_FACILITY_NO_DATA(R.drawable.ic_add, R.string.error_title_no_referral_facility_onboarded, R.string.error_message_no_facility_onboarded, R.string.error_action_contact_vula),
    /**
     * This constant and REFERRAL_PRACTICE_EMPTY_SEARCH have message -1, so only their title and
     * invite action point at text.
     */
    REFERRAL_FACILITY_EMPTY_SEARCH(R.drawable.ic_search, R.string.error_title_referral_facility_empty_search, -1, R.string.error_action_invite_colleague),
    /**
     * REFERRAL_FACILITY_NO_PROVINCE is the one referral constant that pairs the error icon with an
     * action label; the referral no-internet constants leave the action at -1.
     */
    REFERRAL_FACILITY_NO_PROVINCE(R.drawable.ic_error, R.string.error_title_referral_facility_no_region, R.string.error_message_facility_no_region, R.string.error_action_contact_vula),
    REFERRAL_PRACTICE_NO_INTERNET (R.drawable.ic_error, R.string.error_unable_to_connect, R.string.error_please_reconnect, -1),
    REFERRAL_PRACTICE_NO_DATA (R.drawable.ic_add, R.string.error_title_no_referral_practice_at_facility, R.string.error_message_no_referral_practices_at_facility, R.string.error_action_contact_vula),
    REFERRAL_PRACTICE_EMPTY_SEARCH(R.drawable.ic_search, R.string.error_title_referral_practice_empty_search, -1, R.string.error_action_invite_colleague),
    REFERRAL_NATIONAL_PRACTICE_NO_INTERNET (R.drawable.ic_error, R.string.error_unable_to_connect, R.string.error_please_reconnect, -1),
    REFERRAL_NATIONAL_PRACTICE_NO_DATA(R.drawable.ic_add, R.string.error_title_no_national_practices_in_country, R.string.error_message_no_national_practices_in_country, R.string.error_action_contact_vula),
    REFERRAL_NATIONAL_PRACTICE_EMPTY_SEARCH(R.drawable.ic_search, R.string.error_titlenational_practices_empty_search, R.string.error_message_national_practices_empty_search, R.string.error_action_contact_vula),
    PRACTICE_CHANGE_NO_INTERNET(R.drawable.ic_error, R.string.error_unable_to_connect , R.string.error_please_reconnect, -1),
    /**
     * The section variants have no icon (-1); NO_DATA sections also have no title and give only a
     * message and an action, while EMPTY_SEARCH sections have no message and give only a title and
     * an action.
     */
    PRACTICE_CHANGE_NO_DATA_SECTION_1(-1, -1, R.string.error_message_practice_change_section1,R.string.error_action_invite_colleague),
    PRACTICE_CHANGE_NO_DATA_SECTION_2(-1, -1 , R.string.error_message_practice_change_section2, R.string.error_action_contact_vula),
    PRACTICE_CHANGE_EMPTY_SEARCH_SECTION_1(-1, R.string.error_title_practice_change_empty, -1,  R.string.error_action_invite_colleague),
    PRACTICE_CHANGE_EMPTY_SEARCH_SECTION_2(-1, R.string.error_title_practice_change_empty, -1,  R.string.error_action_invite_colleague),
    PRACTICE_FORWARD_NO_INTERNET(R.drawable.ic_error, R.string.error_unable_to_connect , R.string.error_please_reconnect, -1),
    PRACTICE_FORWARD_NO_DATA_SECTION_1(-1, -1, R.string.error_message_practice_change_section1,R.string.error_action_invite_colleague),
    PRACTICE_FORWARD_NO_DATA_SECTION_2(-1, -1 , R.string.error_message_practice_change_section2, R.string.error_action_contact_vula),
    PRACTICE_FORWARD_EMPTY_SEARCH_SECTION_1(-1, R.string.error_title_practice_change_empty, -1,  R.string.error_action_invite_colleague),
    PRACTICE_FORWARD_EMPTY_SEARCH_SECTION_2(-1, R.string.error_title_practice_change_empty, -1,  R.string.error_action_invite_colleague),
    SERVICE_FORWARD_NO_INTERNET(R.drawable.ic_error, R.string.error_unable_to_connect , R.string.error_please_reconnect, -1),
    /**
     * The service and national service constants reuse the practice change section 1 message and
     * the practice change empty title, so editing those string resources changes the text behind
     * all of these constants at once.
     */
    SERVICE_FORWARD_NO_DATA(-1, -1, R.string.error_message_practice_change_section1,R.string.error_action_invite_colleague),
    SERVICE_FORWARD_EMPTY_SEARCH(-1, R.string.error_title_practice_change_empty, -1,  R.string.error_action_invite_colleague),

    SERVICE_CHANGE_NO_INTERNET(R.drawable.ic_error, R.string.error_unable_to_connect , R.string.error_please_reconnect, -1),
    SERVICE_CHANGE_NO_DATA(-1, -1, R.string.error_message_practice_change_section1,R.string.error_action_invite_colleague),
    SERVICE_CHANGE_EMPTY_SEARCH(-1, R.string.error_title_practice_change_empty, -1,  R.string.error_action_invite_colleague),
    NATIONAL_SERVICE_CHANGE_NO_INTERNET(R.drawable.ic_error, R.string.error_unable_to_connect , R.string.error_please_reconnect, -1),
    NATIONAL_SERVICE_CHANGE_NO_DATA(-1, -1, R.string.error_message_practice_change_section1,R.string.error_action_invite_colleague),
    NATIONAL_SERVICE_CHANGE_EMPTY_SEARCH(-1, R.string.error_title_practice_change_empty, -1,  R.string.error_action_invite_colleague),
    NATIONAL_SERVICE_FORWARD_NO_INTERNET(R.drawable.ic_error, R.string.error_unable_to_connect , R.string.error_please_reconnect, -1),
    NATIONAL_SERVICE_FORWARD_NO_DATA(-1, -1, R.string.error_message_practice_change_section1,R.string.error_action_invite_colleague),
    NATIONAL_SERVICE_FORWARD_EMPTY_SEARCH(-1, R.string.error_title_practice_change_empty, -1,  R.string.error_action_invite_colleague),
    PROFILE_CHANGE_USER_RANK_NO_INTERNET(R.drawable.ic_error, R.string.error_unable_to_connect, R.string.error_please_reconnect, -1),
    PROFILE_CHANGE_USER_RANK_NO_DATA(R.drawable.ic_add, R.string.error_title_profile_no_user_type, R.string.error_message_no_user_type_in_country, R.string.error_action_contact_vula),
    PROFILE_CHANGE_USER_RANK_EMPTY_SEARCH(R.drawable.ic_search, R.string.error_title_profile_user_type_empty_search, R.string.error_message_profile_no_user_type_empty_search, R.string.error_action_contact_vula),
    EMPTY_SECTION_STATE(-1,-1,-1,-1);

    /**
     * Resource ids set once by the constructor; they are package-private and not final, so code in
     * this package can still overwrite them for every user of a constant.
     */
    int icon;
    int title;
    int message;
    int actionText;

    /**
     * Optional per-constant text, null until the matching setter runs; nothing in this enum
     * combines it with the resource ids.
     */
    String titleFormattingText;
    String messageFormattingText;
    String actionFormattingText;

    /**
     * Runs once per constant during class initialization, so these four ids are the only state a
     * constant has before any setter call.
     */
    EmptyState( int icon, int title, int message, int actionText){
        this.icon = icon;
        this.title = title;
        this.message = message;
        this.actionText = actionText;
    }

    /**
     * Returns null unless setActionFormattingText was called on this constant earlier; the other
     * formatting getters behave the same way.
     */
    public String getActionFormattingText() {
        return actionFormattingText;
    }

    public int getActionText() {
        return actionText;
    }

    public int getIcon() {
        return icon;
    }

    public int getMessage() {
        return message;
    }

    public String getMessageFormattingText() {
        return messageFormattingText;
    }

    public int getTitle() {
        return title;
    }

    public String getTitleFormattingText() {
        return titleFormattingText;
    }

    /**
     * Writes to the shared constant, so a value set for one screen remains for any other code
     * using the same constant until it is overwritten or cleared with null.
     */
    public void setActionFormattingText(String actionFormattingText) {
        this.actionFormattingText = actionFormattingText;
    }

    public void setMessageFormattingText(String messageFormattingText) {
        this.messageFormattingText = messageFormattingText;
    }

    public void setTitleFormattingText(String titleFormattingText) {
        this.titleFormattingText = titleFormattingText;
    }
}
