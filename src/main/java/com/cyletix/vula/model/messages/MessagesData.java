/*
 * Gson target for the "messages" array inside a messages reply.
 */
package com.cyletix.vula.model.messages;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class MessagesData {

    public List<ChatMessage> getMessages() {
        return messages;
    }

    @SerializedName("messages")
    private List<ChatMessage> messages;

}
