/*
 * Tests profile search end to end. Each test stores a local user with an age range and gender
 * filter, publishes peer profiles and presence through a side MQTT client, and launches
 * MainActivity. It then checks which chat or result list opens, what the drawer filters store and
 * send, and how PresenceController filters, pages and caches results. The side client records the
 * app's own profile/search payloads in mine and raises online when the app announces itself on
 * profile/connection. Results reach the test by EventBus, in tests that register, through the two
 * subscriber methods. After each test every peer made is set offline and the side client
 * disconnected.
 */
package com.br.tallania;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.br.tallania.controller.BlockProfileController;
import com.br.tallania.controller.ConfigController;
import com.br.tallania.controller.PresenceController;
import com.br.tallania.controller.UserController;
import com.br.tallania.entity.ResultSearchList;
import com.br.tallania.entity.Search;
import com.br.tallania.entity.TalkChat;
import com.br.tallania.entity.User;
import com.br.tallania.events.ResultSearchEvent;
import com.br.tallania.events.ResultSearchListEvent;
import com.br.tallania.service.MQConnectionService;
import com.br.tallania.util.AppConstants;
import com.br.tallania.util.AppUtils;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class SearchJobsTest extends AppTestBase {

    // A spot of its own for each test, so its peers are the nearest results.
    private final double lat = -60 + 120 * Math.random(), lon = -170 + 340 * Math.random();
    private final List<String> mine = new CopyOnWriteArrayList<>(); // my profile/search requests
    /**
     * Filled by onResultSearch; found() takes from its head.
     */
    private final List<ResultSearchEvent> events = new CopyOnWriteArrayList<>();
    private final List<ResultSearchListEvent> lists = new CopyOnWriteArrayList<>();
    /**
     * Ids of peers made in this test, set offline after it.
     */
    private final List<String> peers = new ArrayList<>();
    /**
     * Created once per test by mqtt().
     */
    private MqttClient peer;
    /**
     * The device id, set by storeUser.
     */
    private String me;
    /**
     * Written on the MQTT callback thread and polled on the test thread, hence volatile.
     */
    private volatile boolean online;

    @Test
    public void randomSearchOpensTheChatWithTheMatchingProfile() throws Exception {
        storeUser(90, 95, "M", false);
        // Only match fits the 90-95 men filter; the other two are online but out of range or of
        // the other gender.
        String match = peer(92, "M", 1, false);
        peer(96, "M", 0, true);
        peer(92, "H", 0, true);
        View fab = launch().findViewById(R.id.fab);
        locate();

        // nobody matching is online: it searches again, until the loader is cancelled
        fab.performClick();
        // At least two requests means the app searched again after finding no match online.
        idleUntil("a second search", 20000, () -> mine.size() >= 2);
        run(2200);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        run(3500);
        // Cancelling the loader stops the retries, so no chat opens.
        assertNull(shadowOf(app).getNextStartedActivity());

        fab.performClick();
        // The match comes online while the second search runs, so it is the one answered and
        // opened.
        presence(match, true);
        assertEquals(match, chatWith(started(ChatActivity.class)));
        String last = mine.get(mine.size() - 1);
        assertTrue(last.contains("\"ageFrom\":90,\"ageTo\":95,\"genderSearch\":\"M\""));
        // The request carries the fix from locate() and asks for online profiles only.
        assertTrue(last.contains("\"latitude\":" + lat) && last.contains("\"onlines\":true"));
        idleUntil("the fix sent with profile/update", 10000, () -> serverEntry().contains("\"latitude\":" + lat));
    }

    @Test
    public void listSearchShowsTheResultsAndOpensTheTappedChat() throws Exception {
        // A static switch, set back in finally so other tests keep the default.
        AppConstants.SHOW_RESULT_IN_LIST = true;
        try {
            storeUser(80, 85, "O", false);
            String near = peer(81, "M", 1, true);
            peer(84, "H", 3, false);
            launch().findViewById(R.id.fab).performClick();
            locate(); // the fix comes after the click: the search waits for it
            Intent list = started(ResultSearchActivity.class);
            ResultSearchActivity screen = Robolectric.buildActivity(ResultSearchActivity.class, list).setup().get();
            ListView view = (ListView) screen.findViewById(R.id.listResultSearch);
            // Rows come nearest first: the 1 km peer above the 3 km one.
            assertEquals("p81M", nick(view, 0));
            assertEquals("p84H", nick(view, 1));
            view.performItemClick(null, 0, 0);
            assertEquals(near, chatWith(started(ChatActivity.class)));

            // the loader is gone: a late result opens nothing; a reply with no page is still answered
            ResultSearchListEvent late = new ResultSearchListEvent();
            late.getResultSearchList().add(new Search());
            EventBus.getDefault().post(late);
            assertNull(shadowOf(app).getNextStartedActivity());
            EventBus.getDefault().register(this);
            ResultSearchList none = page("t0");
            none.result = null;
            PresenceController.getInstance().receiveSearch(none);
            // A page with a null result still yields a list event carrying its token.
            assertEquals("t0", lists.remove(0).getToken());
        } finally {
            AppConstants.SHOW_RESULT_IN_LIST = false;
        }
    }

    @Test
    public void drawerFiltersAreStoredSentAndShown() throws Exception {
        storeUser(18, 45, "O", true);
        MainActivity main = launch();
        Menu menu = ((NavigationView) main.findViewById(R.id.nav_view)).getMenu();

        menu.performIdentifierAction(R.id.nav_gender, 0);
        AlertDialog gender = (AlertDialog) ShadowDialog.getLatestDialog();
        // The second item is picked; it is stored as "M" below.
        gender.getListView().performItemClick(null, 1, 1); // women
        gender.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        menu.performIdentifierAction(R.id.nav_age, 0);
        AlertDialog age = (AlertDialog) ShadowDialog.getLatestDialog();
        ((NumberPicker) age.findViewById(R.id.numberPickerFrom)).setValue(40);
        ((NumberPicker) age.findViewById(R.id.numberPickerTo)).setValue(20);
        age.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Both toggles start unset in this test, so one action each stores true.
        menu.performIdentifierAction(R.id.nav_online, 0);
        menu.performIdentifierAction(R.id.nav_with_img, 0);
        idle();

        ConfigController stored = ConfigController.getInstance();
        for (String[] kv : new String[][]{{"sexo_search", "M"}, {"idade_de", "20"}, {"idade_ate", "40"},
                {"search_online", "true"}, {"search_with_image", "true"}}) assertEquals(kv[1], stored.getConfig(kv[0]));
        assertEquals("20 - 40", ((TextView) action(menu, R.id.nav_age, R.id.txt_age)).getText().toString());
        assertEquals(View.GONE, action(menu, R.id.nav_gender, R.id.valueGenderSearch1).getVisibility());
        assertEquals(R.drawable.female, image(action(menu, R.id.nav_gender, R.id.valueGenderSearch2)));
        assertEquals(R.drawable.ic_check_box_white_24dp, image(action(menu, R.id.nav_online, R.id.valueCheck)));
        assertEquals(R.drawable.ic_check_box_white_24dp, image(action(menu, R.id.nav_with_img, R.id.valueCheck)));

        idleUntil("the filters on the server", 10000, () -> serverEntry().contains("\"ageFrom\":20,\"ageTo\":40,\"genderSearch\":\"M\""));
        main.findViewById(R.id.fab).performClick();
        idleUntil("the search", 10000, () -> !mine.isEmpty());
        assertTrue(mine.get(0).contains("\"ageFrom\":20,\"ageTo\":40,\"genderSearch\":\"M\""));
        assertTrue(mine.get(0).contains("\"withImage\":true"));
    }

    @Test
    public void searchFiltersPagesAndCachesTheResults() throws Exception {
        storeUser(70, 72, "O", true);
        // Page size 4: two full pages mean a skip of 8 below.
        PresenceController.limit = 4;
        BlockProfileController.getInstance().receive("[\"blocked\"]");
        launch();
        idleUntil("connected", 10000, () -> MQConnectionService.getInstance().isConnected());
        EventBus.getDefault().register(this);
        PresenceController presence = PresenceController.getInstance();

        // own id, blocked and out of range skipped; both ends of the range are in
        presence.receiveSearch(page("t1", me + ":71", "blocked:71", "a69:69", "a70:70"));
        assertEquals("a70", found());
        presence.receiveSearch(page("t2", "a70:70", "a73:73", "a72:72", "a71:71"));
        // a70 was offered already and a73 is out of range, so a72 is the first fit.
        assertEquals("a72", found());
        // within the minute the cached page answers, without a request
        assertNull(presence.search(0));
        assertEquals("a71", found());
        assertNull(presence.search(0));
        assertNull(found());
        // two full pages received: the next request skips 8
        assertEquals(8, request(presence.search(0)).getInt("skip"));
        idleUntil("the answer", 10000, () -> !events.isEmpty());
        // The answer past skip 8 carries no search.
        assertNull(found()); // nothing past 8: a short page starts over

        presence.receiveSearch(page("t3", "a70:70"));
        // After starting over, profiles offered before are offered again.
        assertEquals("a70", found()); // offered again
        assertNull(presence.search(0));
        assertNull(found());
        assertEquals(0, request(presence.search(0)).getInt("skip"));
    }

    @Subscribe
    public void onResultSearch(ResultSearchEvent event) {
        events.add(event);
    }

    @Subscribe
    public void onResultSearchList(ResultSearchListEvent event) {
        lists.add(event);
    }

    @After
    public void peersOffline() throws Exception {
        // Peers left online could answer later tests' searches.
        for (String id : peers) presence(id, false);
        if (peer != null) peer.disconnect();
    }

    private void storeUser(int ageFrom, int ageTo, String genderSearch, boolean located) {
        me = AppUtils.getDeviceId();
        // Lenient Gson JSON with unquoted values; a user not located gets latitude and longitude
        // 0.
        UserController.getInstance().updateLocalUser(AppUtils.gson().fromJson("{id:'" + me + "',userDetail:{nick:t35,"
                + "age:30,gender:H,imgProfile:'',imgProfileThumb:''},userConfig:{ageFrom:" + ageFrom + ",ageTo:" + ageTo
                + ",genderSearch:" + genderSearch + ",latitude:" + (located ? lat : 0) + ",longitude:"
                + (located ? lon : 0) + "}}", User.class));
    }

    private MainActivity launch() throws Exception {
        // The side client subscribes before the app starts, so the online announcement is not
        // missed.
        mqtt();
        shadowOf(app).grantPermissions(ACCESS_COARSE_LOCATION, ACCESS_FINE_LOCATION);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The button must show, and the app be online, before a search can be answered.
        idleUntil("the search button", 5000, () -> main.findViewById(R.id.fab).getVisibility() == View.VISIBLE);
        // the app says it is online once it listens on its own topic: only then can a search be answered
        idleUntil("online", 10000, () -> online);
        return main;
    }

    private void locate() {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        // Idling delivers the simulated fix to the app's listeners.
        idle();
    }

    /** A client beside the app: it plays the other users and watches profile/search. */
    private MqttClient mqtt() throws Exception {
        if (peer == null) {
            peer = brokerClient();
            peer.subscribe("profile/search", (topic, m) -> {
                // Only requests naming this device as idProfile are recorded.
                if (new String(m.getPayload()).contains("\"idProfile\":\"" + me + "\"")) mine.add(new String(m.getPayload()));
            });
            // OR-ed, so once seen online it stays true; the id must come before online:true in the
            // payload.
            peer.subscribe("profile/connection", (topic, m) -> online |= new String(m.getPayload()).matches(".*\"id\":\"" + me + "\".*\"online\":true.*"));
        }
        return peer;
    }

    private static String chatWith(Intent chat) {
        return ((TalkChat) chat.getSerializableExtra("conversa")).getIdProfile();
    }

    private String peer(int age, String gender, double km, boolean online) throws Exception {
        String id = "t35" + UUID.randomUUID().toString().replace("-", "");
        peers.add(id);
        // QoS 1, not retained. km / 111 turns the distance into degrees of latitude north, so 1 km
        // is about 0.009 degrees.
        mqtt().publish("profile/create", ("{\"id\":\"" + id + "\",\"lastUpdate\":1,\"userDetail\":{\"nick\":\"p" + age
                + gender + "\",\"age\":" + age + ",\"gender\":\"" + gender + "\",\"imgProfile\":\"\"},\"userConfig\":"
                + "{\"latitude\":" + (lat + km / 111) + ",\"longitude\":" + lon + "}}").getBytes(), 1, false);
        if (online) presence(id, true);
        return id;
    }

    private void presence(String id, boolean online) throws Exception {
        mqtt().publish("profile/connection", ("{\"id\":\"" + id + "\",\"online\":" + online + "}").getBytes(), 1, false);
    }

    private JSONObject request(String token) throws Exception {
        // A null token means the answer came from the cache and no request was sent.
        assertNotNull(token);
        idleUntil("request " + token, 10000, () -> mine.toString().contains(token));
        // Once the token shows in any recorded request, the newest one is parsed.
        return new JSONObject(mine.get(mine.size() - 1));
    }

    private String found() {
        // Needs at least one recorded event; an event with no search gives null.
        Search search = events.remove(0).getSearch();
        return search == null ? null : search.id;
    }

    private Intent started(Class<?> screen) throws Exception {
        // One-element array so the lambda can hand out the intent it polled.
        Intent[] next = new Intent[1];
        idleUntil(screen.getSimpleName(), 20000, () -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals(screen.getName(), next[0].getComponent().getClassName());
        return next[0];
    }

    /** My profile as the chat server holds it (its `list` output). */
    private String serverEntry() throws Exception {
        serverCommand("list");
        String entry = "";
        // The newest listing wins: each line starting with two spaces, my id and a space
        // overwrites the last; none gives an empty string.
        for (String line : Files.readAllLines(Paths.get("/tmp/chat-servers/chat-server.log")))
            if (line.startsWith("  " + me + " ")) entry = line;
        return entry;
    }

    private static ResultSearchList page(String token, String... idAge) {
        ResultSearchList list = new ResultSearchList();
        list.token = token;
        list.result = new ArrayList<>();
        // Each "id:age" becomes lenient JSON, so "a70:70" reads as {id:'a70',age:70}.
        for (String s : idAge) list.result.add(AppUtils.gson().fromJson("{id:'" + s.replace(":", "',age:") + "}", Search.class));
        return list;
    }

    private static View action(Menu menu, int item, int view) {
        return menu.findItem(item).getActionView().findViewById(view);
    }

    private static int image(View view) {
        // The resource id the drawable was made from, as the shadow keeps it.
        return shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
    }

    private static String nick(ListView list, int position) {
        // The row is built fresh through the adapter, with no view to reuse.
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(R.id.textResultNick)).getText().toString();
    }
}
