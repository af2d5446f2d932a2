/*
 * Serializable user settings: search filters, notification preference, ban and image-edit
 * restrictions with times, token, version code and coordinates.
 */
package com.br.tallania.entity;

import java.io.Serializable;

public class UserConfig implements Serializable {
    public int ageFrom;
    public int ageTo;
    public String genderSearch;


    public boolean prefNotification;

    public String token;
    public boolean banned;
    public long bannedTime;
    public boolean editImageBlocked;
    public long editImageBlockedTime;
    public int versionCode;


    public double latitude;
    public double longitude;

}
