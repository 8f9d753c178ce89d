package com.cyletix.vula.model.messages;

import com.google.gson.u.c_2;

import java.util.List;

public class MessagesData {

    public List<ChatMessage> getMessages() {
        return messages;
    }

    /**
     * Stays null until filled; unlike PatientsData there is no empty default list.
     */
    @c_2("messages")
    private List<ChatMessage> messages;

}
