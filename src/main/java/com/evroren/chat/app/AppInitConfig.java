/*
 * Writes the server endpoints and app-wide settings into static fields of AppConstants and
 * PresenceController. The static block runs init when the class is first loaded, and later calls
 * to init write the same values again.
 */
package com.evroren.chat.app;

import com.br.tallania.controller.PresenceController;
import com.br.tallania.entity.SearchType;
import com.br.tallania.util.AppConstants;

public class AppInitConfig {


    static {
        init();
    }

    public static void init() {
        initServerUrl();
    }

    public static void initServerUrl() {
        if (!"release".equalsIgnoreCase("debug")) {
            AppConstants.URL = "http://203.0.113.10:8081/";
            AppConstants.URL_MQTT = "tcp://203.0.113.10:1883";
            AppConstants.URL_STORAGE = "http://203.0.113.10:8082/";
        }else{
            //debug emulador
            AppConstants.URL = "http://10.0.2.2:8081/";
            AppConstants.URL_MQTT = "tcp://10.0.2.2:1883";
            AppConstants.URL_STORAGE = "http://10.0.2.2:8082/";//storage server
        }

        // These settings are assigned the same way on either branch.
        AppConstants.VERSION = 12;
        AppConstants.URL_TERMS = "http://203.0.113.10/privacypolicy.html";
        PresenceController.limit = 20;
        AppConstants.SHOW_MENU_SEARCH_ONLINE = false;
        AppConstants.APP_PLAYSTORE = "https://play.google.com/store/apps/details?id=com.evroren.chat.app";
        AppConstants.SEARCH_TYPE = SearchType.BY_DISTANCE;

        AppConstants.NEED_WAIT_EVAL_PROFILE = false;
    }

}
