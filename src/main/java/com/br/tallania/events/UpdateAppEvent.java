package com.br.tallania.events;

/**
 * Posted when the server sends a minimal app version.
 */
public class UpdateAppEvent {
}
