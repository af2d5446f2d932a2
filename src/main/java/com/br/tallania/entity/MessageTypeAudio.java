package com.br.tallania.entity;

/**
 * An audio message; the app receives and lists it as a message of type AUDIO.
 */
public class MessageTypeAudio extends MessageChat {
}
