/*
 * Wraps the talk that was deleted so it travels as one event.
 */
package com.br.tallania.events;

import com.br.tallania.entity.TalkChat;

public class TalkDeletedEvent {

    private TalkChat talk;

    public TalkDeletedEvent(TalkChat talk) {
        this.talk = talk;
    }

    public TalkChat getTalk() {
        return talk;
    }
}
