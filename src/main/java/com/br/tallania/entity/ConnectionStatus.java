/*
 * Lists the four states a connection can be in.
 */
package com.br.tallania.entity;

public enum ConnectionStatus {
    DISCONNECTED, CONNECTING, CONNECTED, DISCONNECTING
}
