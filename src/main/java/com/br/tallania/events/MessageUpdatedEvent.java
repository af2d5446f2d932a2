package com.br.tallania.events;

import com.br.tallania.entity.MessageChat;

/**
 * Posted when a message was stored, received, or changed its mark or transfer state.
 */
public class MessageUpdatedEvent {

    private MessageChat message;

    public MessageUpdatedEvent(MessageChat message) {
        this.message = message;
    }

    public MessageChat getMessage() {
        return message;
    }
}
