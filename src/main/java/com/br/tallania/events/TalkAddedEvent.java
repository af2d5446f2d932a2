/*
 * Wraps the talk that was added so it travels as one event.
 */
package com.br.tallania.events;

import com.br.tallania.entity.TalkChat;

public class TalkAddedEvent {

    private TalkChat talk;

    public TalkAddedEvent(TalkChat talk) {
        this.talk = talk;
    }

    public TalkChat getTalk() {
        return talk;
    }
}
