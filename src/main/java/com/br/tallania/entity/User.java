package com.br.tallania.entity;

import java.io.Serializable;

/**
 * The user's profile as it is stored locally and sent to the server.
 */
public class User implements Serializable {

    public String id;
    public long lastUpdate;
    public UserDetail userDetail;
    public UserConfig userConfig;
}
