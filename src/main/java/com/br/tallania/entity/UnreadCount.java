package com.br.tallania.entity;

/**
 * Talks with unread messages and the sum of their unread messages.
 */
public class UnreadCount {

    public int talks;
    public long messages;
}
