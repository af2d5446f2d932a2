/*
 * Wraps the talk that changed so it travels as one event.
 */
package com.br.tallania.events;

import com.br.tallania.entity.TalkChat;

public class TalkUpdatedEvent {

    private TalkChat talk;

    public TalkUpdatedEvent(TalkChat talk) {
        this.talk = talk;
    }

    public TalkChat getTalk() {
        return talk;
    }
}
