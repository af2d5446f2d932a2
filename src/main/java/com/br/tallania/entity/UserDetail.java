package com.br.tallania.entity;

import java.io.Serializable;

/**
 * The public part of a profile. gender is "H" or "M".
 */
public class UserDetail implements Serializable {

    public String imgProfile;
    public String imgProfileThumb;
    public String nick;
    public int age;
    public String gender;
    public String country;
    public String language;
}
