/*
 * Gson-mapped advert details: a tag, and an expiry timestamp kept as text until getExpires parses
 * it.
 */
package com.cyletix.vula.model.advert;

import com.google.gson.annotations.SerializedName;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class AdvertInfo {

    @SerializedName("expires")
    private String expires;
    @SerializedName("tag")
    private String tag;

    public Date getExpires() {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSSSS", Locale.getDefault());
        Date expDate = null;
        try {
            // SimpleDateFormat reads every S digit as milliseconds, so the fraction is cut to
            // three digits first. ".123456" becomes ".123", which is 123 ms; left whole it would
            // be 123456 ms, about two minutes. Text that does not parse is logged and null is
            // returned.
            expDate = simpleDateFormat.parse(expires.replaceFirst("(\\.\\d{3})\\d+", "$1"));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return expDate;
    }

    public String getTag() {
        return tag;
    }

    public void setExpires(String expires) {
        this.expires = expires;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }


    public static String KEY_HOME_PAGE = "homepage";
    public static String KEY_POST_FORWARD = "post-forward";
    public static String KEY_POST_HANDOVER = "post-handover";
    public static String KEY_POST_REFERRAL = "post-referral";
}
