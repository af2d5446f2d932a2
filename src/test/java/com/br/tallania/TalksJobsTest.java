/*
 * Checks the talk lists on the main screen and the talk store beneath them: rows built from broker
 * messages, selection actions, toolbar search, search escaping, ordering and sync. start waits for
 * the tabs and a user, and list, row and text read a tab's RecyclerView by adapter position. A
 * second broker client made by peer plays the other users and watches the app's outgoing messages,
 * keeping only those naming my id. settled is called after each burst so later reads see a quiet
 * main thread. The last two tests work on TalkDao, TalkController and SubscribeDao directly,
 * without an activity.
 */
package com.br.tallania;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.support.v4.widget.CursorAdapter;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.br.tallania.controller.MessageController;
import com.br.tallania.controller.TalkController;
import com.br.tallania.controller.UserController;
import com.br.tallania.dao.SubscribeDao;
import com.br.tallania.dao.TalkDao;
import com.br.tallania.entity.MessageChat;
import com.br.tallania.entity.TalkChat;
import com.br.tallania.service.MQConnectionService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class TalksJobsTest extends AppTestBase {

    /**
     * Waits up to 30 seconds for the tab layout to show and a user to exist, the state the talk
     * tests start from.
     */
    private MainActivity start() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        idleUntil("tabs", 30000, () -> a.findViewById(R.id.tabLayout).getVisibility() == View.VISIBLE
                && UserController.getInstance().getUser() != null);
        return a;
    }

    private static TalkChat talk(String nick, String img) {
        TalkChat t = new TalkChat();
        // A random UUID after the nick keeps ids distinct even when nicks repeat.
        t.setIdProfile(nick + "-" + UUID.randomUUID());
        t.setNick(nick);
        t.setAge(30);
        t.setGender("M");
        t.setImageProfile(img);
        t.setImageProfileThumb(img);
        return t;
    }

    /** A Paho client (the peer's app and a watcher) keeping what arrives on the topics and names me. */
    private static MqttClient peer(List<String> seen, String me, String... topics) throws Exception {
        MqttClient c = brokerClient();
        for (String t : topics) c.subscribe(t, 1, (topic, m) -> {
            if (new String(m.getPayload()).contains(me)) seen.add(topic + " " + new String(m.getPayload()));
        });
        return c;
    }

    private static RecyclerView list(MainActivity a, int tab) {
        ViewPager pager = a.findViewById(R.id.viewPager);
        // Tab 0 holds every talk and tab 1 the favourites, as the later count checks show; the
        // fragment comes from the pager adapter's getItem.
        return ((TalksFragment) ((android.support.v4.app.FragmentPagerAdapter) pager.getAdapter()).getItem(tab))
                .getView().findViewById(R.id.recyclerTalks);
    }

    private static View row(MainActivity a, int tab, int pos) {
        // Throws if the row at pos is not laid out, so callers first wait for its view holder.
        return list(a, tab).findViewHolderForAdapterPosition(pos).itemView;
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** The main thread turns idle and stays so: nothing more arrives for it. */
    private static void settled() throws Exception {
        // Sleeps half a second before each check, so it returns only when the looper is idle after
        // a pause, not on a momentary gap.
        idleUntil("the main thread idle", 15000, () -> {
            Thread.sleep(500);
            return shadowOf(Looper.getMainLooper()).isIdle();
        });
    }

    /** Another user on the chat server: the profile, whose detail stays retained there, and a talk with me. */
    private static String peerStartsTalk(MqttClient c, String me, String nick, String img) throws Exception {
        // Random ids as in talk(); the profile is published before the talk that refers to it.
        String id = nick + "-" + UUID.randomUUID();
        pub(c, "profile/create", "{'id':'" + id + "','userDetail':{'nick':'" + nick + "','age':30,'gender':'M',"
                + "'imgProfile':'" + img + "','imgProfileThumb':'" + img + "'}}");
        pub(c, "talk/create", "{'from':'" + id + "','to':'" + me + "'}");
        return id;
    }

    @Test
    public void talkTabsShowOpenFavoriteAndDeleteTalks() throws Exception {
        MainActivity a = start();
        String me = UserController.getInstance().getUser().id;
        List<String> seen = Collections.synchronizedList(new ArrayList<>());
        MqttClient watch = peer(seen, me, "talk/delete", "talk/favorite");

        String img = "http://127.0.0.1:8082/ana.jpg";
        String ana = peerStartsTalk(watch, me, "Ana", img);
        idleUntil("Ana's talk", 10000, () -> list(a, 0).getAdapter().getItemCount() == 1);
        String ivo = peerStartsTalk(watch, me, "Ivo", "");
        idleUntil("Ivo's talk", 10000, () -> list(a, 0).getAdapter().getItemCount() == 2);
        settled();
        // Ana gets a local message of my own, so her row shows hello with the imgEnvio view
        // visible.
        MessageController.getInstance().insert(new MessageChat("hello", true), TalkController.getInstance().getTalk(ana));
        // Ivo's message from the server makes his talk the newest, moving him to row 0 with one
        // unread message and a time.
        pub(watch, "message/" + me, "{'act':'message','msg':{'idProfile':'" + me + "','idProfileFrom':'" + ivo
                + "','idDeviceFrom':7,'id':7,'mine':true,'status':'SENT','type':'TEXT','message':'hi there'}}");
        idleUntil("Ivo's message", 15000, () -> list(a, 0).findViewHolderForAdapterPosition(0) != null
                && "hi there".equals(text(row(a, 0, 0), R.id.textViewSubTitulo)));
        settled();
        assertEquals("Ivo", text(row(a, 0, 0), R.id.textViewTitulo));
        assertEquals("1", text(row(a, 0, 0), R.id.textViewNewMsg));
        assertFalse(text(row(a, 0, 0), R.id.textViewTime).isEmpty());
        assertEquals("Ana", text(row(a, 0, 1), R.id.textViewTitulo));
        assertEquals("hello", text(row(a, 0, 1), R.id.textViewSubTitulo));
        assertEquals(View.VISIBLE, row(a, 0, 1).findViewById(R.id.imgEnvio).getVisibility());
        // A profile/update changes the title of the existing row in place.
        pub(watch, "profile/update", "{'id':'" + ivo + "','userDetail':{'nick':'Ivo Two','age':31,'gender':'M'}}");
        idleUntil("Ivo's new nick", 10000, () -> "Ivo Two".equals(text(row(a, 0, 0), R.id.textViewTitulo)));
        settled();

        // A typing action replaces Ana's subtitle with the typing string.
        pub(watch, "message/" + me, "{'act':'typing','msg':{'idProfile':'" + ana + "','typing':true}}");
        String typing = a.getString(R.string.typing);
        idleUntil("typing", 10000, () -> typing.equals(text(row(a, 0, 1), R.id.textViewSubTitulo)));

        // A row click starts ChatActivity with the talk in the "conversa" extra.
        row(a, 0, 1).performClick();
        Intent chat = shadowOf(a).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(ana, ((TalkChat) chat.getSerializableExtra("conversa")).getIdProfile());

        // The avatar opens a profile dialog showing "nick, age"; its image button opens the full
        // image with the URL as "file".
        row(a, 0, 1).findViewById(R.id.roundedImageView).performClick();
        android.app.Dialog profile = ShadowDialog.getLatestDialog();
        assertEquals("Ana, 30", text(profile.getWindow().getDecorView(), R.id.valueApelido));
        profile.findViewById(R.id.valueImgChange).performClick();
        Intent full = shadowOf(a).getNextStartedActivity();
        assertEquals(SingleTouchImageViewActivity.class.getName(), full.getComponent().getClassName());
        assertEquals(img, full.getStringExtra("file"));
        profile.dismiss();

        // action mode: leaving the tab closes it
        TabLayout tabs = a.findViewById(R.id.tabLayout);
        // A long click enters action mode, shown by the static ON_ACTION_MODE, and selecting the
        // favourites tab must leave it.
        row(a, 0, 0).performLongClick();
        assertTrue(MainActivity.ON_ACTION_MODE);
        tabs.getTabAt(1).select();
        idle();
        assertFalse(MainActivity.ON_ACTION_MODE);
        tabs.getTabAt(0).select();
        idle();

        // Ivo is selected by the long click and Ana added by a plain click; favouriting both fills
        // tab 1 with two talks, ends action mode and sends two talk/favorite messages.
        row(a, 0, 0).performLongClick();
        row(a, 0, 1).performClick();
        idle();
        assertEquals(View.VISIBLE, row(a, 0, 1).findViewById(R.id.talkSelected).getVisibility());
        a.getWindow().getDecorView().findViewById(R.id.action_favorite).performClick();
        idleUntil("favorites tab", 10000, () -> list(a, 1).getAdapter().getItemCount() == 2);
        assertFalse(MainActivity.ON_ACTION_MODE);
        idleUntil("talk/favorite", 10000, () -> seen.size() == 2);
        assertTrue(seen.get(0).startsWith("talk/favorite") && seen.get(0).contains("\"favorite\":true"));
        settled();

        // Deleting Ana leaves one row, sends a third message, talk/delete naming her, removes her
        // messages and drops her from the favourites, while Ivo keeps his one message.
        row(a, 0, 1).performLongClick();
        a.getWindow().getDecorView().findViewById(R.id.action_delete).performClick();
        idleUntil("deleted row", 10000, () -> list(a, 0).getAdapter().getItemCount() == 1);
        idleUntil("talk/delete", 10000, () -> seen.size() == 3);
        assertTrue(seen.get(2).startsWith("talk/delete") && seen.get(2).contains(ana));
        settled();
        assertTrue(MessageController.getInstance().list(ana).isEmpty());
        assertEquals(1, MessageController.getInstance().list(ivo).size());
        assertEquals(1, list(a, 1).getAdapter().getItemCount());

        // Ana starts again: her talk follows her detail once more
        pub(watch, "talk/create", "{'from':'" + ana + "','to':'" + me + "'}");
        idleUntil("Ana's new talk", 10000, () -> list(a, 0).getAdapter().getItemCount() == 2);
        pub(watch, "profile/update", "{'id':'" + ana + "','userDetail':{'nick':'Ana Two','age':30,'gender':'M'}}");
        idleUntil("Ana's new nick", 10000, () -> "Ana Two".equals(text(row(a, 0, 0), R.id.textViewTitulo)));
        settled();

        // a talk a stranger's message starts has no details yet
        pub(watch, "message/" + me, "{'act':'message','msg':{'idProfile':'" + me + "','idProfileFrom':'stranger-" + me
                + "','idDeviceFrom':7,'id':8,'mine':true,'status':'SENT','type':'TEXT','message':'who am I'}}");
        idleUntil("the stranger's talk", 10000, () -> list(a, 0).getAdapter().getItemCount() == 3
                && "who am I".equals(text(row(a, 0, 0), R.id.textViewSubTitulo)));
        settled();
        row(a, 0, 0).findViewById(R.id.roundedImageView).performClick();
        assertEquals("Anonymous, 0", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.valueApelido));
        watch.disconnect();
    }

    @Test
    public void toolbarSearchSuggestsTalksByNickAndOpensChat() throws Exception {
        MainActivity a = start();
        TalkChat carlos = talk("Carlos", "");
        for (TalkChat t : new TalkChat[]{talk("Carla", ""), carlos, talk("Bruno", "")})
            TalkController.getInstance().insert(t);
        MenuItem item = ((Toolbar) a.findViewById(R.id.toolbar)).getMenu().findItem(R.id.search);
        item.expandActionView();
        SearchView search = (SearchView) item.getActionView();
        // "arlo" occurs in Carlos only; Carla has "arl" but not "arlo", and Bruno neither, so
        // exactly one suggestion is expected.
        search.setQuery("arlo", false);
        CursorAdapter adapter = search.getSuggestionsAdapter();
        idleUntil("suggestions", 10000, () -> adapter.getCount() == 1);
        // The suggestion view is built straight from the adapter and clicked, which must open
        // Carlos's chat.
        View suggestion = adapter.getView(0, null, new FrameLayout(a));
        assertEquals("Carlos", text(suggestion, R.id.search_item_name));
        suggestion.performClick();
        Intent chat = shadowOf(a).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(carlos.getIdProfile(), ((TalkChat) chat.getSerializableExtra("conversa")).getIdProfile());
    }

    private static List<String> nicks(Cursor c) {
        List<String> out = new ArrayList<>();
        while (c.moveToNext()) out.add(TalkDao.getInstance().populateFromCursor(c).getNick());
        c.close();
        return out;
    }

    @Test
    public void searchTakesWildcardsAndQuotesAsText() {
        // % and _ must match only themselves: "%" finds 50% off but not 500 off, "a_" finds a_b
        // but not axb, the quote in "o'n" finds O'Neil regardless of case, and an empty query
        // lists all five.
        for (String n : new String[]{"50% off", "500 off", "a_b", "axb", "O'Neil"}) TalkDao.getInstance().insert(talk(n, ""));
        assertEquals(Collections.singletonList("50% off"), nicks(TalkDao.getInstance().search("%")));
        assertEquals(Collections.singletonList("a_b"), nicks(TalkDao.getInstance().search("a_")));
        assertEquals(Collections.singletonList("O'Neil"), nicks(TalkDao.getInstance().search("o'n")));
        assertEquals(5, nicks(TalkDao.getInstance().search("")).size());
    }

    @Test
    public void listsAreNewestFirstAndSyncKeepsStoredTalks() {
        // Last updates 1000, 3000 and 2000 must come back as new, mid, old; every talk but index 1
        // is favourite, giving mid, old.
        String[] nicks = {"old", "new", "mid"};
        long[] times = {1000, 3000, 2000};
        for (int i = 0; i < 3; i++) {
            TalkChat t = talk(nicks[i], "");
            t.setIdProfile("p" + i);
            t.setLastUpdate(times[i]);
            t.setFavorite(i != 1);
            TalkDao.getInstance().insert(t);
        }
        List<String> order = new ArrayList<>();
        for (TalkChat t : TalkController.getInstance().list()) order.add(t.getNick());
        assertEquals(java.util.Arrays.asList("new", "mid", "old"), order);
        order.clear();
        for (TalkChat t : TalkController.getInstance().listFavorites()) order.add(t.getNick());
        assertEquals(java.util.Arrays.asList("mid", "old"), order);
        // offline, the listed profiles wait to be followed and a left one waits to be dropped
        MQConnectionService.getInstance().unsubscribeProfile("p7");
        assertEquals(java.util.Arrays.asList("profile/detail/p0", "profile/detail/p2", "profile/detail/p1"),
                SubscribeDao.getInstance().pendingSubscribeList());
        assertEquals(java.util.Arrays.asList("profile/detail/p7"), SubscribeDao.getInstance().needUnsubscribeList());

        // Sync keeps the stored nick of p0 but takes its blocked flag, and adds the unknown p9
        // with its favourite flag, which then heads the favourites.
        TalkController.getInstance().sync("[{\"idProfile\":\"p0\",\"nick\":\"changed\",\"blocked\":true},"
                + "{\"idProfile\":\"p9\",\"nick\":\"synced\",\"favorite\":true}]");
        TalkChat p0 = TalkController.getInstance().getTalk("p0");
        assertEquals("old", p0.getNick());
        assertTrue(p0.isBlocked());
        assertTrue(TalkController.getInstance().getTalk("p9").isFavorite());
        assertEquals("synced", TalkController.getInstance().listFavorites().get(0).getNick());
    }
}
