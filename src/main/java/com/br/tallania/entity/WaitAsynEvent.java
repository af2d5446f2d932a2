package com.br.tallania.entity;

/**
 * Posted while the profile is being created on the server.
 */
public class WaitAsynEvent {
}
