package com.br.tallania;

import android.app.Application;
import android.content.Context;

import com.br.tallania.util.AppConstants;
import com.evroren.chat.app.AppInitConfig;

public class MyApplication extends Application {

    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        AppInitConfig.init();

        // The one setting that points the app at the servers of another host (this machine in
        // every run and test); the ports stay those of AppInitConfig.
        String host = System.getProperty("chat.host");
        if (host != null && !host.isEmpty()) {
            AppConstants.URL = AppConstants.URL.replaceFirst("//[^/:]+", "//" + host);
            AppConstants.URL_MQTT = AppConstants.URL_MQTT.replaceFirst("//[^/:]+", "//" + host);
            AppConstants.URL_STORAGE = AppConstants.URL_STORAGE.replaceFirst("//[^/:]+", "//" + host);
        }
    }

    public static Context getAppContext() {
        return context;
    }
}
