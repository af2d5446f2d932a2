package com.br.tallania.events;

/**
 * Read with Gson from the act "typing": the profile that is typing, or stopped.
 */
public class TypingEvent {

    private String idProfile;
    private boolean typing;

    public String getIdProfile() {
        return idProfile;
    }

    public boolean isTyping() {
        return typing;
    }
}
