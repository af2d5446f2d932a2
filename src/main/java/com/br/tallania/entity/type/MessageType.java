/*
 * The three kinds of content a chat message can carry.
 */
package com.br.tallania.entity.type;

public enum MessageType {
    TEXT, AUDIO, IMAGE
}
