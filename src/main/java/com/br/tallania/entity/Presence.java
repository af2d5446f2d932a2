/*
 * A user's last-seen time and online flag, serializable for intent extras.
 */
package com.br.tallania.entity;

import java.io.Serializable;
import java.util.Date;

public class Presence implements Serializable {

    public String id;
    public Date last;
    public boolean online;
}
