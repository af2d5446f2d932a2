package com.br.tallania.events;

/**
 * Posted when the user is banned; the screens open the banned screen.
 */
public class BannedEvent {
}
