package com.cyletix.vula.model.messages;

import com.google.gson.u.c_2;

import java.util.UUID;

public class SendMessage {

    @c_2("text")
    private String text;

    @c_2("picture_url")
    private String pictureUrl;

    @c_2("uuid")
    private String uuid;

    /**
     * Every instance gets a new random uuid, so reuse the same object to keep the same uuid.
     */
    public SendMessage() {
        uuid = UUID.randomUUID().toString();
    }

    public void setPictureUrl(String pictureUrl) {
        this.pictureUrl = pictureUrl;
    }

    public void setText(String text) {
        this.text = text;
    }
}
