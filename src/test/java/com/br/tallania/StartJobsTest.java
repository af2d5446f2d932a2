/*
 * Checks what the app does when it starts: a first start creating a profile and opening the
 * drawer, and a later start over a database in an older schema, which is upgraded, sent to the
 * server for migration and synced. oldDatabase and addTalk write that database directly before the
 * app opens it, and setVersion makes BaseDao treat it as version 10 or 11. watch subscribes the
 * broker client peer, whose callback appends "topic payload" strings to seen for find to search,
 * and closePeer disconnects it after each test. Migrations collects the MigrateEvent flags posted
 * on the default EventBus.
 */
package com.br.tallania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.TextView;

import com.br.tallania.controller.ConfigController;
import com.br.tallania.controller.TalkController;
import com.br.tallania.controller.UserController;
import com.br.tallania.dao.BaseDao;
import com.br.tallania.entity.User;
import com.br.tallania.events.MigrateEvent;
import com.br.tallania.util.AppUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class StartJobsTest extends AppTestBase {

    /**
     * Created by watch and closed in closePeer; stays null in tests that never watch.
     */
    private MqttClient peer;
    /** "topic payload" of every message the watcher got. */
    private final List<String> seen = new CopyOnWriteArrayList<>();

    /**
     * EventBus subscriber recording each MigrateEvent's isMigrated flag in arrival order; the
     * copy-on-write list lets the test thread read it while events are added.
     */
    public static class Migrations {
        public final List<Boolean> got = new CopyOnWriteArrayList<>();

        @Subscribe
        public void on(MigrateEvent e) {
            got.add(e.isMigrated());
        }
    }

    @After
    public void closePeer() throws Exception {
        // Only tests that called watch have a client to close.
        if (peer != null) peer.disconnect();
    }

    @Test
    public void firstStartCreatesProfileAndOpensDrawerOnce() throws Exception {
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = first.get();
        Dialog wait = ShadowDialog.getLatestDialog(); // shown in onCreate (the answer may already have hidden it)
        // The waiting dialog must be a ProgressDialog with the creating_profile text, and it must
        // be hidden once both the button and the open drawer show.
        assertTrue(wait instanceof ProgressDialog);
        assertEquals(app.getString(R.string.creating_profile), shadowOf((ProgressDialog) wait).getMessage().toString());
        View fab = main.findViewById(R.id.fab);
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);

        // no frame is drawn here, so the drawer's slide is stepped as a draw pass would (computeScroll)
        idleUntil("profile created", 15000, () -> {
            drawer.computeScroll();
            return fab.getVisibility() == View.VISIBLE && drawer.isDrawerOpen(GravityCompat.START);
        });
        assertFalse(wait.isShowing());
        TabLayout tabs = main.findViewById(R.id.tabLayout);
        assertEquals(View.VISIBLE, tabs.getVisibility());
        // Two tabs are expected once the profile exists, and the new profile's nick, in both the
        // header and the apelido config, is the anonymous string.
        assertEquals(2, tabs.getTabCount());
        String anonymous = app.getString(R.string.anonymous);
        assertEquals(anonymous, nick(main));
        assertEquals(anonymous, ConfigController.getInstance().getConfig("apelido"));

        // the drawer opens only on the first start
        first.pause().stop().destroy();
        // A second activity over the stored profile must leave the drawer hidden after half a
        // second and one scroll step, while the button is still shown.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        DrawerLayout drawer2 = again.findViewById(R.id.drawer_layout);
        run(500);
        drawer2.computeScroll();
        assertFalse(drawer2.isDrawerVisible(GravityCompat.START));
        assertEquals(View.VISIBLE, again.findViewById(R.id.fab).getVisibility());
    }

    @Test
    public void laterStartGoesOnlineChecksAndMigratesUpgradedDatabase() throws Exception {
        // The two stored talks and the server-only talk get ids made from the device id with a, b
        // and c prefixes.
        String id = AppUtils.getDeviceId(), p1 = "a" + id, p2 = "b" + id, known = "c" + id;
        // Version 11 schema with the favorite column and no bulk talks; p1 is stored as favourite
        // and p2 not, so the migrated list must carry f true for one and f false for the other.
        SQLiteDatabase db = oldDatabase(11, id, 0);
        addTalk(db, p1, true);
        addTalk(db, p2, false);
        db.close();
        // The watcher subscribes before the app starts, since messages published before a
        // subscription could go unseen.
        watch("profile/presence/" + id, "profile/migrate", "talk/migrate", "profile/check");
        // a talk only the server knows, with a profile of its own
        peer.publish("profile/create", ("{\"id\":\"" + known + "\",\"userDetail\":{\"nick\":\"Synced\",\"age\":30,\"gender\":\"M\"},\"userConfig\":{}}").getBytes(), 1, false);
        peer.publish("talk/create", ("{\"from\":\"" + id + "\",\"to\":\"" + known + "\"}").getBytes(), 1, false);
        Migrations migrations = new Migrations();
        EventBus.getDefault().register(migrations);

        // With a stored profile there is no creating dialog, the button shows at once and the
        // header carries the old nick.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(View.VISIBLE, main.findViewById(R.id.fab).getVisibility());
        assertEquals("Old Nick", nick(main));

        // Waits for three things together: a presence message with online true, a MigrateEvent
        // reporting true, and the server-only talk in TalkController.
        idleUntil("online, migrated and synced", 20000, () -> find("profile/presence/" + id, "\"online\":true") != null
                && migrations.got.contains(true) && TalkController.getInstance().getTalk(known) != null);
        assertEquals("Synced", TalkController.getInstance().getTalk(known).getNick());
        assertEquals("false", ConfigController.getInstance().getConfig("need_migrate"));
        // The first MigrateEvent must report false, and need_migrate must end up "false".
        assertEquals(false, migrations.got.get(0));
        // The whole profile/check message is the topic, a space and the device id.
        assertEquals("profile/check " + id, find("profile/check", id));
        assertTrue(find("profile/migrate", id).contains("Old Nick"));
        // substring(13) drops "talk/migrate " (12 characters of topic plus the space), leaving the
        // JSON payload; each talk is sent as t for the peer id and f for favourite.
        String talks = new JSONObject(find("talk/migrate", id).substring(13)).getJSONArray("talks").toString();
        assertTrue(talks, talks.contains("{\"t\":\"" + p1 + "\",\"f\":true}") && talks.contains("{\"t\":\"" + p2 + "\",\"f\":false}"));
    }

    @Test
    public void upgradeFromVersion10AddsFavoriteAndVersion12Tables() throws Exception {
        // Opening through BaseDao runs the upgrade from 10: the version becomes 12, conversa gains
        // the favorite column and keeps its one row, and blockeds, subscribe and talk_favorite_idx
        // exist.
        SQLiteDatabase old = oldDatabase(10, "x", 0);
        addTalk(old, "p", false);
        old.close();
        SQLiteDatabase db = BaseDao.getInstance().getWritableDatabase();
        assertEquals(12, db.getVersion());
        Cursor c = db.rawQuery("SELECT favorite FROM conversa", null);
        assertEquals(1, c.getCount());
        c.close();
        c = db.rawQuery("SELECT name FROM sqlite_master WHERE name IN (?, ?, ?)", new String[]{"blockeds", "subscribe", "talk_favorite_idx"});
        assertEquals(3, c.getCount());
        c.close();
        // The upgrade sets need_migrate to "true", and the old talk, stored without a favourite
        // column, reads as not favourite.
        assertEquals("true", ConfigController.getInstance().getConfig("need_migrate"));
        assertFalse(TalkController.getInstance().getTalk("p").isFavorite());
    }

    @Test
    public void migrateSendsTalksInPagesOf200() throws Exception {
        String id = AppUtils.getDeviceId();
        // Stores 450 talks, even indexes favourite, and watches only talk/migrate.
        oldDatabase(11, id, 450).close();
        watch("talk/migrate");
        Robolectric.buildActivity(MainActivity.class).setup();
        List<Integer> pages = new ArrayList<>();
        // Rebuilds the page sizes from scratch on each poll, counting only messages naming this
        // device, until they add up to 450.
        idleUntil("450 talks migrated", 20000, () -> {
            pages.clear();
            int total = 0;
            for (String s : seen) {
                if (!s.contains(id)) continue;
                int n = new JSONObject(s.substring(13)).getJSONArray("talks").length();
                pages.add(n);
                total += n;
            }
            return total == 450;
        });
        // 450 talks in pages of 200 come out as 200, 200 and the remaining 50.
        assertEquals("[200, 200, 50]", pages.toString());
    }

    @Test
    public void localProfileRoundTripAndConfigReplace() throws Exception {
        ConfigController conf = ConfigController.getInstance();
        // An unset key reads as the empty string, and no local profile exists before one is
        // stored.
        assertEquals("", conf.getConfig("never_set"));
        assertFalse(UserController.getInstance().haveLocalDetail());
        // A second insert for the same key replaces the value, and a null value reads back as the
        // empty string.
        conf.insert("k", "a");
        conf.insert("k", "b");
        conf.insert("n", null);
        assertEquals("b", conf.getConfig("k"));
        assertEquals("", conf.getConfig("n"));

        // Every detail and config field is set, including a 13-digit bannedTime and negative
        // coordinates, so the Gson comparison covers all of them.
        User u = AppUtils.gson().fromJson("{'id':'me1','userDetail':{'nick':'Zoe','age':27,'gender':'M','imgProfile':'i.jpg','imgProfileThumb':'t.jpg',"
                + "'country':'BR','language':'pt'},'userConfig':{'ageFrom':20,'ageTo':30,'genderSearch':'H','prefNotification':true,'banned':true,"
                + "'bannedTime':1234567890123,'editImageBlocked':true,'editImageBlockedTime':99,'latitude':-23.5,'longitude':-46.6}}", User.class);
        u.userConfig.token = com.google.firebase.iid.FirebaseInstanceId.getInstance().getToken();
        // Storing and reading back the local user must give the same JSON as before storing.
        String before = AppUtils.gson().toJson(u);
        UserController.getInstance().updateLocalUser(u);
        assertTrue(UserController.getInstance().haveLocalDetail());
        assertEquals(before, AppUtils.gson().toJson(UserController.getInstance().getLocalUser()));
    }

    // ---- helpers ----

    private static String nick(MainActivity main) {
        return ((TextView) ((NavigationView) main.findViewById(R.id.nav_view)).getHeaderView(0).findViewById(R.id.textNick)).getText().toString();
    }

    /** The first message on the topic whose payload holds part, as "topic payload". */
    private String find(String topic, String part) {
        // Requiring the topic followed by a space keeps a topic from matching another topic that
        // merely starts with its name.
        for (String s : seen) if (s.startsWith(topic + " ") && s.contains(part)) return s;
        return null;
    }

    private void watch(String... topics) throws Exception {
        peer = brokerClient();
        // Paho runs subscription listeners on its own thread, so seen is a copy-on-write list;
        // subscriptions use QoS 1.
        for (String t : topics) peer.subscribe(t, 1, (topic, m) -> seen.add(topic + " " + new String(m.getPayload())));
    }

    /** The database file as an older version of the app left it: its schema, a stored profile and talks. */
    private SQLiteDatabase oldDatabase(int version, String id, int talks) {
        // Writes the file where the app looks for its database, creating the directory if it is
        // missing.
        File file = app.getDatabasePath(BaseDao.DATABASE_NAME);
        file.getParentFile().mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        db.execSQL("CREATE TABLE mensagens(id integer primary key, id_pessoa text, id_dvc_de text, id_servidor text, mensagem text,"
                + " situacao integer, hora integer, tipo integer, url text, url_thumb text, file_size integer, audio_seconds integer, minha integer)");
        db.execSQL("CREATE TABLE configuracao(id integer primary key, nick text unique, value text)");
        // The favorite column is only added above version 10, so a version 10 file leaves the
        // upgrade to add it.
        db.execSQL("CREATE TABLE conversa(id integer primary key, id_pessoa text, apelido text, sexo text, imagem text, image_thumb text,"
                + " last_update integer, last_msg_id integer, idade integer, situacao integer, bloqueado integer, nao_lidas integer"
                + (version > 10 ? ", favorite integer)" : ")"));
        // The stored version decides which upgrade steps BaseDao runs when it opens the file.
        db.setVersion(version);
        // Key and value pairs read two at a time into the nick and value columns.
        String[] rows = {"device_id", id, "apelido", "Old Nick", "idade", "30", "sexo", "M", "idade_de", "18", "idade_ate", "40",
                "banned", "false", "banned_time", "0", "img_blocked", "true" /* an old review: start asks profile/check */, "img_blocked_time", "1", "sexo_search", "O", "firstRun", "false"};
        for (int i = 0; i < rows.length; i += 2) {
            ContentValues v = new ContentValues();
            v.put("nick", rows[i]);
            v.put("value", rows[i + 1]);
            db.insert("configuracao", null, v);
        }
        // Bulk talks go in one transaction; even indexes are favourite, so 450 talks give 225
        // favourites.
        db.beginTransaction();
        for (int i = 0; i < talks; i++) addTalk(db, "t" + i + id, i % 2 == 0);
        db.setTransactionSuccessful();
        db.endTransaction();
        return db;
    }

    private static void addTalk(SQLiteDatabase db, String peer, boolean favorite) {
        ContentValues v = new ContentValues();
        v.put("id_pessoa", peer);
        v.put("apelido", "Nick " + peer);
        v.put("idade", 25);
        v.put("last_update", System.currentTimeMillis());
        // The favorite column exists only above version 10, so it is left out for older schemas.
        if (db.getVersion() > 10) v.put("favorite", favorite ? 1 : 0);
        db.insert("conversa", null, v);
    }
}
