/*
 * Request body for posting a chat message, with text, an optional picture URL and a
 * client-generated uuid. The uuid is created once per instance and has no setter, so resending the
 * same object always carries the same uuid.
 */
package com.cyletix.vula.model.messages;

import com.google.gson.annotations.SerializedName;

import java.util.UUID;

public class SendMessage {

    @SerializedName("text")
    private String text;

    @SerializedName("picture_url")
    private String pictureUrl;

    @SerializedName("uuid")
    private String uuid;

    public SendMessage() {
        // Random type 4 UUID in its standard string form, fixed for this object's life.
        uuid = UUID.randomUUID().toString();
    }

    public void setPictureUrl(String pictureUrl) {
        this.pictureUrl = pictureUrl;
    }

    public void setText(String text) {
        this.text = text;
    }
}
