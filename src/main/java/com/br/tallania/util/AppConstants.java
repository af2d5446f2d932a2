/*
 * Mutable static settings shared across the app; searches default to distance with results not
 * shown as a list, and the search icon defaults to the plain search drawable.
 */
package com.br.tallania.util;

import com.br.tallania.R;
import com.br.tallania.entity.SearchType;

/**
 * The app's settings. AppInitConfig.init() fills the addresses and flags when the app starts.
 */
public class AppConstants {

    public static String URL;
    public static String URL_MQTT;
    public static String URL_STORAGE;
    public static String URL_TERMS;
    public static String APP_PLAYSTORE;
    public static int VERSION;
    public static SearchType SEARCH_TYPE = SearchType.BY_DISTANCE;
    public static boolean SHOW_MENU_SEARCH_ONLINE;
    public static boolean SHOW_RESULT_IN_LIST = false;
    public static boolean NEED_WAIT_EVAL_PROFILE;
    public static int SEARCH_ICON = R.drawable.ic_search;
}
