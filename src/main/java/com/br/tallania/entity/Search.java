/*
 * Profile data of one search result; SearchDialog copies it into a TalkChat and a Presence.
 */
package com.br.tallania.entity;

import java.io.Serializable;
import java.util.Date;

public class Search implements Serializable {

    public String id;
    public int age;
    public String nick;
    public String img;
    public String imgThumb;
    public Date last;
    public boolean online;
    public String gender;
}
