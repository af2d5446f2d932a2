package com.br.tallania.entity.type;

/**
 * Delivery marks of a message, in the order they are reached.
 */
public enum StatusType {
    SEND, SENT, OTHER_RECEIVED, OTHER_VISUALIZED, EXCLUDED
}
