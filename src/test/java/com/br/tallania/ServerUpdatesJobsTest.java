/*
 * Drives the running app against a broker reached through brokerClient, checking that profile,
 * talk, sync and block-list messages from the server reach the talk list and stores, and that
 * settings changes go out as MQTT messages. startMain builds MainActivity and waits for the
 * floating button before any step. serverUpdatesReachTheScreens publishes as a second client and
 * polls the visible talk rows through talkNicks. settingsScreen clicks preferences through click
 * and looks up outgoing payloads in got through sent. got is shared between the watch client's
 * callbacks and the test thread, so it is cleared before each step whose message must be told
 * apart from an earlier one.
 */
package com.br.tallania;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.preference.PreferenceFragment;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.br.tallania.controller.*;
import com.br.tallania.dao.BlockedDao;
import com.br.tallania.entity.*;
import com.br.tallania.util.*;

import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.paho.client.mqttv3.*;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Jobs 12 (server-sent updates) and 14 (settings screen). */
public class ServerUpdatesJobsTest extends AppTestBase {

    /**
     * Filled by the client made with mqtt in settingsScreen; a copy-on-write list lets sent()
     * iterate it from the test thread while messages are still being added.
     */
    private final List<String> got = new CopyOnWriteArrayList<>();

    /**
     * Builds and sets up MainActivity, then waits up to 20 seconds for the floating button to turn
     * visible, which the tests take as the profile being ready; the controller is returned so
     * later steps can reach the activity.
     */
    static ActivityController<MainActivity> startMain() throws Exception {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        idleUntil("the profile", 20000, () -> main.get().findViewById(R.id.fab).getVisibility() == View.VISIBLE);
        return main;
    }

    static String next(android.app.Activity a) {
        // Takes the next queued started-activity intent off the shadow, so two calls in a row
        // return the first and second activities started, not the same one twice.
        return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
    }

    /**
     * Collects the row titles of every fragment whose "type" argument is "talks"; only child views
     * the RecyclerView has laid out are read, so a talk scrolled out of view is not listed.
     */
    private static List<String> talkNicks(MainActivity main) {
        List<String> nicks = new ArrayList<>();
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (!"talks".equals(f.getArguments().getString("type"))) continue;
            RecyclerView list = f.getView().findViewById(R.id.recyclerTalks);
            for (int i = 0; i < list.getChildCount(); i++)
                nicks.add(((TextView) list.getChildAt(i).findViewById(R.id.textViewTitulo)).getText().toString());
        }
        return nicks;
    }

    @Test
    public void serverUpdatesReachTheScreens() throws Exception {
        ActivityController<MainActivity> main = startMain();
        // The peer id is the own id with a "p" prefix, and later ids use "s" and "b", so every id
        // used here is tied to this device's id.
        String me = UserController.getInstance().getUser().id, peer = "p" + me;
        MqttClient other = brokerClient();
        try {
            pub(other, "profile/create", "{'id':'" + peer + "','userDetail':{'nick':'Peer','age':30,'gender':'M'}}");
            pub(other, "talk/create", "{'from':'" + peer + "','to':'" + me + "'}");
            // The row only appears once the app has handled both the profile and the talk
            // messages, so the test polls for the nick instead of asserting right away.
            idleUntil("the peer's talk", 10000, () -> talkNicks(main.get()).contains("Peer"));
            pub(other, "profile/update", "{'id':'" + peer + "','userDetail':{'nick':'Peer Two','age':30,'gender':'M'}}");
            idleUntil("the changed nick", 10000, () -> talkNicks(main.get()).contains("Peer Two"));
            // A "sync" action on the own message topic carries talk entries; the entry with
            // idProfile "s"+me must show up as a row titled Synced.
            pub(other, "message/" + me, "{'act':'sync','msg':[{'idProfile':'s" + me + "','nick':'Synced','gender':'M'}]}");
            idleUntil("the synced talk", 10000, () -> talkNicks(main.get()).contains("Synced"));
            // A "blocked_list" action carries bare ids, which must end up in BlockedDao.
            pub(other, "message/" + me, "{'act':'blocked_list','msg':['b" + me + "']}");
            idleUntil("the blocked list", 10000, () -> BlockedDao.getInstance().list().contains("b" + me));

            // Blacklists the nick Bad on the server; the finally block lifts it again so it does
            // not carry into later tests.
            serverCommand("blacklist Bad");
            User user = UserController.getInstance().getUser();
            user.userDetail.nick = "Bad";
            // Asking for the nick Bad must be refused: the nickname_not_allowed toast shows, and
            // the header, the user and the stored "apelido" config all keep Anonymous.
            UserController.getInstance().update(user);
            idleUntil("the refused nick", 10000, () -> ShadowToast.showedToast(app.getString(R.string.nickname_not_allowed)));
            TextView nick = ((NavigationView) main.get().findViewById(R.id.nav_view)).getHeaderView(0).findViewById(R.id.textNick);
            idleUntil("the kept nick", 10000, () -> "Anonymous".equals(nick.getText().toString()));
            assertEquals("Anonymous", UserController.getInstance().getUser().userDetail.nick);
            assertEquals("Anonymous", ConfigController.getInstance().getConfig("apelido"));
        } finally {
            other.disconnect();
            serverCommand("unblacklist Bad");
        }
    }

    /**
     * Clicks the row whose adapter item is the very Preference object for key, compared by
     * identity, the way a tap would, then idles so the change is handled; an unknown key clicks
     * nothing.
     */
    private static void click(PreferenceFragment settings, String key) {
        ListView list = settings.getView().findViewById(android.R.id.list);
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getItemAtPosition(i) == settings.findPreference(key))
                list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getItemIdAtPosition(i));
        }
        idle();
    }

    /**
     * Returns the first collected payload whose field equals value, as a new JSONObject, or null;
     * a matching payload is parsed twice, once to test and once to return.
     */
    private JSONObject sent(String field, String value) throws Exception {
        for (String s : got) if (value.equals(new JSONObject(s).optString(field))) return new JSONObject(s);
        return null;
    }

    @Test
    public void settingsScreen() throws Exception {
        MainActivity main = startMain().get();
        String me = UserController.getInstance().getUser().id;
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_settings, 0);
        shadowOf(main).clickMenuItem(R.id.action_settings);
        assertEquals(UserSettingActivity.class.getName(), next(main));
        assertEquals(UserSettingActivity.class.getName(), next(main));
        // The settings activity is built separately because the shadow only records the intent;
        // its PreferenceFragment sits in android.R.id.content.
        PreferenceFragment settings = (PreferenceFragment) Robolectric.buildActivity(UserSettingActivity.class)
                .setup().get().getFragmentManager().findFragmentById(android.R.id.content);
        MqttClient watch = mqtt(got, "profile/update", "profile/search");
        PresenceController presence = PresenceController.getInstance();
        try {
            // Toggling prefNotificacao publishes a profile/update for the own id with
            // userConfig.prefNotification flipped, false first and then true.
            click(settings, "prefNotificacao");
            idleUntil("notifications off", 10000, () -> sent("id", me) != null);
            assertEquals(false, sent("id", me).getJSONObject("userConfig").getBoolean("prefNotification"));
            // Needed because sent returns the first match, which would otherwise still be the
            // earlier false message.
            got.clear();
            click(settings, "prefNotificacao");
            idleUntil("notifications on", 10000, () -> sent("id", me) != null);
            assertEquals(true, sent("id", me).getJSONObject("userConfig").getBoolean("prefNotification"));

            // With hide_talked_setting on, results for peers already talked to are dropped: t+me
            // (a talk just received) and n+me come in, and only n+me is kept.
            click(settings, "hide_talked_setting");
            TalkController.getInstance().receive("t" + me, new UserDetail());
            // A static flag seen by every test, so the finally block sets it back.
            AppConstants.SHOW_RESULT_IN_LIST = true;
            presence.receiveSearch(AppUtils.gson().fromJson("{token:'x',result:[{id:'t" + me + "',age:20},{id:'n" + me
                    + "',age:20}]}", ResultSearchList.class));
            assertEquals(1, presence.getLastSearchResult().size());
            assertEquals("n" + me, presence.getLastSearchResult().get(0).id);

            // The user gets a latitude before prefSearchLanguage is toggled; the profile/search
            // message carrying the token from searchList(0) must then have global set to 1.
            UserController.getInstance().getUser().userConfig.latitude = 1;
            click(settings, "prefSearchLanguage");
            String token = presence.searchList(0);
            idleUntil("the search", 10000, () -> sent("token", token) != null);
            assertEquals(1, sent("token", token).getInt("global"));
        } finally {
            AppConstants.SHOW_RESULT_IN_LIST = false;
            watch.disconnect();
        }
    }
}
