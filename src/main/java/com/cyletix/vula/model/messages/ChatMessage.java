/*
 * Holds one chat message of a patient discussion, filled either by Gson from the server's JSON or
 * from a stored RealmPatientsMessagesTable row. Creation dates move between Date and text through
 * VulaUtils UTC helpers with one shared pattern, so a date parsed in and formatted out uses the
 * same layout. A separate statusMessage value, which is not among the annotated JSON keys, marks
 * messages that only exist locally and chooses their display colour.
 */
package com.cyletix.vula.model.messages;

import android.graphics.Color;

import com.cyletix.vula.R;
import com.cyletix.vula.db.tables.RealmPatientsMessagesTable;
import com.cyletix.vula.main.VulaConstants;
import com.cyletix.vula.main.VulaUtils;
import com.google.gson.annotations.SerializedName;

import java.util.Date;

public class ChatMessage {

    /**
     * Pattern used both when parsing incoming date strings and when formatting them back, so the
     * two directions stay symmetric.
     */
    private static final String CREATED_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";

    @SerializedName("id")
    private long id;

    @SerializedName("picture_url")
    private String pictureUrl;

    @SerializedName("patient_id")
    private long patientId;

    @SerializedName("discussion_id")
    private long discussionId;

    @SerializedName("sender_id")
    private long senderId;

    @SerializedName("sender")
    private String sender;

    @SerializedName("text")
    private String text;

    @SerializedName("creation_date")
    private Date creationDate;

    @SerializedName("is_service_message")
    private boolean isServiceMessage;

    /**
     * Zero means the message is not local; a nonzero value is compared against a string resource
     * id in statusMessageColour.
     */
    private int statusMessage = 0;

    public ChatMessage() {
    }

    public Date getCreationDate() {
        return creationDate;
    }

    /**
     * Formats creationDate as UTC text with CREATED_FORMAT, the same form the String overload of
     * setCreationDate and the Realm constructor parse.
     */
    public String getCreationDateString() {
        return VulaUtils.dateToStringUTC(CREATED_FORMAT, creationDate, false);
    }

    public long getDiscussionId() {
        return discussionId;
    }

    public long getId() {
        return id;
    }

    public long getPatientId() {
        return patientId;
    }

    public String getPictureUrl() {
        return pictureUrl;
    }

    /**
     * Treats both a real null and the literal text "null" as no picture; otherwise the stored
     * relative path is appended to the web service base URL, e.g. "pics/1.jpg" becomes BASE_URL +
     * "pics/1.jpg".
     */
    public String getPictureUrlToWebsite() {
        if (pictureUrl == null || pictureUrl.equals("null")) {
            return null;
        }
        return VulaConstants.WebService.BASE_URL + pictureUrl;
    }

    public String getSender() {
        return sender;
    }

    public long getSenderId() {
        return senderId;
    }

    public String getText() {
        return text;
    }

    /**
     * Any nonzero status counts as local, including failure statuses, not only the sending one.
     */
    public boolean isLocal() {
        return statusMessage != 0;
    }

    public boolean isServiceMessage() {
        return isServiceMessage;
    }

    /**
     * Parses the text as UTC with CREATED_FORMAT and delegates to the Date overload.
     */
    public void setCreationDate(String creationDate) {
        setCreationDate(VulaUtils.stringToDateUTC(CREATED_FORMAT, creationDate));
    }

    public void setDiscussionId(long discussionId) {
        this.discussionId = discussionId;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setPatientId(long patientId) {
        this.patientId = patientId;
    }

    public void setPictureUrl(String pictureUrl) {
        this.pictureUrl = pictureUrl;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    public void setSenderId(long senderId) {
        this.senderId = senderId;
    }

    public void setServiceMessage(boolean serviceMessage) {
        isServiceMessage = serviceMessage;
    }

    public void setStatusMessage(int statusMessage) {
        this.statusMessage = statusMessage;
    }

    public void setText(String text) {
        this.text = text;
    }

    public int statusMessage() {
        return statusMessage;
    }

    /**
     * Only the sending status is shown in black; every other value, including 0, yields red.
     */
    public int statusMessageColour() {
        if (statusMessage == R.string.message_sending_status) {
            return Color.BLACK;
        } else {
            return Color.RED;
        }
    }

    public void setCreationDate(Date creationDate) {
        this.creationDate = creationDate;
    }

    /**
     * Copies each column of the stored row, parsing its date string with the same pattern used for
     * JSON, and restores the local status.
     */
    public ChatMessage(RealmPatientsMessagesTable message) {
        this.sender = message.getSender();
        this.text = message.getText();
        this.pictureUrl = message.getPictureUrl();
        this.creationDate = VulaUtils.stringToDateUTC(CREATED_FORMAT, message.getCreationDate());
        this.patientId = message.getPatientId();
        this.discussionId = message.getDiscussionId();
        this.senderId = message.getSenderId();
        this.id = message.getId();
        this.statusMessage = message.getStatusMessage();
        this.isServiceMessage = message.isServiceMessage();
    }
}
