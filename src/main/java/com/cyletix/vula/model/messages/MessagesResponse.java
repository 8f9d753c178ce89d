/*
 * Reply wrapper whose "data" key, matched by field name, holds the message list.
 */
package com.cyletix.vula.model.messages;

import com.cyletix.vula.model.BaseResponse;

public class MessagesResponse extends BaseResponse {

    public MessagesData getData() {
        return data;
    }

    private MessagesData data;

}
