package com.cyletix.vula.db.tables;

import com.cyletix.vula.model.messages.ChatMessage;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * Stored chat message of a patient. Messages are queried by the field names "patientId" and
 * "discussionId" and sorted by "creationDate".
 */
public class RealmPatientsMessagesTable extends RealmObject {
    @PrimaryKey
    private long id;

    private long patientId;
    private long discussionId;
    private long senderId;
    private String sender;
    private String text;
    private String pictureUrl;
    /**
     * Stored as the string ChatMessage produces (yyyy-MM-dd'T'HH:mm:ss, UTC), so sorting by it
     * sorts by time.
     */
    @DateHint
    private String creationDate;
    private int statusMessage;
    private boolean isServiceMessage;

    public long getId() {
        return id;
    }

    public long getPatientId() {
        return patientId;
    }

    public long getDiscussionId() {
        return discussionId;
    }

    public long getSenderId() {
        return senderId;
    }

    public String getSender() {
        return sender;
    }

    public String getText() {
        return text;
    }

    public String getPictureUrl() {
        return pictureUrl;
    }

    public String getCreationDate() {
        return creationDate;
    }

    public int getStatusMessage() {
        return statusMessage;
    }

    public void setStatusMessage(final int statusMessage) {
        this.statusMessage = statusMessage;
    }

    public boolean isServiceMessage() {
        return isServiceMessage;
    }

    /**
     * Copies every field of the given message. On a managed object this must run inside a Realm
     * write transaction.
     */
    public void updateFromChatMessage(final ChatMessage message) {
        this.id = message.getId();
        this.patientId = message.getPatientId();
        this.discussionId = message.getDiscussionId();
        this.senderId = message.getSenderId();
        this.sender = message.getSender();
        this.text = message.getText();
        this.pictureUrl = message.getPictureUrl();
        this.creationDate = message.getCreationDateString();
        this.statusMessage = message.statusMessage();
        this.isServiceMessage = message.isServiceMessage();
    }
}
