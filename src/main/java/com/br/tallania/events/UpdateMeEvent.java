package com.br.tallania.events;

/**
 * Posted when the user's profile changed.
 */
public class UpdateMeEvent {
}
