package com.br.tallania.controller;

import com.br.tallania.dao.ConfigDao;

/**
 * Reads and writes the app settings through ConfigDao.
 */
public class ConfigController {

    private static ConfigController instance;

    private ConfigController() {

    }

    public static synchronized ConfigController getInstance() {
        if (instance == null) {
            instance = new ConfigController();
        }
        return instance;
    }

    /**
     * The stored value, or "" when the setting was never set. Never null.
     */
    public String getConfig(String name) {
        String value = ConfigDao.getInstance().get(name);
        return value != null ? value : "";
    }

    /**
     * Sets or replaces the setting. A null value is stored as "".
     */
    public void insert(String name, String value) {
        ConfigDao.getInstance().insert(name, value != null ? value : "");
    }
}
