/*
 * Exercises the chat with the peer played by plain Paho clients on the same broker. startChat
 * starts MainActivity, waits for profile and connection, opens the inbox listener on the peer's
 * topic, then opens ChatActivity; await consumes the first matching envelope from inbox. peerSends
 * publishes through clients.get(0), which is that listener, so listen must run before any peer
 * message. messageRules alone calls the controllers directly.
 */
package com.br.tallania;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.graphics.*;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.*;

import com.br.tallania.controller.*;
import com.br.tallania.dao.*;
import com.br.tallania.entity.*;
import com.br.tallania.entity.type.*;
import com.br.tallania.service.MQConnectionService;
import com.br.tallania.util.AppUtils;

import java.io.*;
import java.net.*;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.paho.client.mqttv3.*;
import org.json.JSONObject;
import org.junit.*;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 10, 11, 13: the chat, against a peer app played by a plain Paho client. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChatJobsTest extends AppTestBase {

    /**
     * A fresh peer id per test, so messages and talks from earlier runs on the broker never match.
     */
    private final String peer = "peer-" + UUID.randomUUID();
    /**
     * Envelopes {act, msg} the app sends to the peer; await removes each one it matches, so the
     * same message is never matched twice.
     */
    private final List<JSONObject> inbox = new CopyOnWriteArrayList<>();
    /**
     * Every client opened by listen, in order; index 0 also sends as the peer.
     */
    private final List<MqttClient> clients = new ArrayList<>();
    private ActivityController<MainActivity> main;
    private ChatActivity chat;
    private String me;

    @After
    public void closeClients() throws Exception {
        for (MqttClient c : clients) c.disconnectForcibly(500);
    }

    private void listen(String topic, List<JSONObject> into) throws Exception {
        var c = brokerClient();
        c.subscribe(topic, 1, (t, m) -> into.add(new JSONObject(new String(m.getPayload()))));
        clients.add(c);
    }

    /** First start, then the chat with the peer opened as the search opens it. */
    private ActivityController<ChatActivity> startChat() throws Exception {
        main = Robolectric.buildActivity(MainActivity.class).setup();
        // 60 s for the first start, since both the profile and the MQTT connection must be in
        // place before the user id is read.
        idleUntil("profile", 60000, () -> UserController.getInstance().getUser() != null
                && MQConnectionService.getInstance().isConnected());
        me = UserController.getInstance().getUser().id;
        listen("message/" + peer, inbox);
        main.pause();
        return openChat(true);
    }

    /**
     * Builds the intent as the search does: a TalkChat under conversa, and nova true for a new
     * talk, false for reopening one already stored.
     */
    private ActivityController<ChatActivity> openChat(boolean nova) {
        TalkChat talk = new TalkChat();
        talk.setIdProfile(peer);
        talk.setNick("Peer");
        Intent i = new Intent(app, ChatActivity.class).putExtra("conversa", talk).putExtra("nova", nova);
        ActivityController<ChatActivity> c = Robolectric.buildActivity(ChatActivity.class, i).setup();
        chat = c.get();
        return c;
    }

    private JSONObject await(String act, String field, String value) throws Exception {
        JSONObject[] found = new JSONObject[1];
        // Each pass rescans inbox and decodes every msg string; the first envelope with the act
        // and field value is removed and its decoded message returned.
        idleUntil(act + " " + value, 15000, () -> {
            for (JSONObject j : inbox) {
                JSONObject m = new JSONObject(j.getString("msg"));
                if (found[0] == null && j.getString("act").equals(act) && value.equals(m.optString(field)) && inbox.remove(j)) found[0] = m;
            }
            return found[0] != null;
        });
        return found[0];
    }

    private void peerSends(String act, Object msg) throws Exception {
        // The envelope goes to the app's own topic, QoS 1 and not retained; msg may be a nested
        // object or a JSON string, as each caller needs.
        clients.get(0).publish("message/" + me, new JSONObject().put("act", act).put("msg", msg).toString().getBytes(), 1, false);
    }

    private void peerSays(String text, long id) throws Exception {
        // The message travels as a Gson string inside the envelope, from peer to me with device id
        // id.
        peerSends("message", AppUtils.gson().toJson(msg(new MessageChat(text, true), me, peer, id)));
    }

    /**
     * Fills the addressing the app reads: recipient, sender, sender's device id, status SENT and
     * sending time now; returns the same object for chaining.
     */
    private static <T extends MessageChat> T msg(T m, String to, String from, long id) {
        m.setIdProfile(to);
        m.setIdProfileFrom(from);
        m.setIdDeviceFrom(id);
        m.setStatus(StatusType.SENT);
        m.setDateSent(new Date());
        return m;
    }

    private <V extends View> V rowView(int position, int id) {
        var h = chat.<RecyclerView>findViewById(R.id.chat_list).findViewHolderForAdapterPosition(position);
        // Null while the row has no view holder, which callers treat as not shown yet.
        return h == null ? null : h.itemView.findViewById(id);
    }

    private String rowText(int position, int id) {
        TextView v = rowView(position, id);
        return v == null ? null : v.getText().toString();
    }

    private boolean marked(StatusType status, int icon) {
        // Both the stored status of the first message and the resource behind the row's status
        // icon must match, so a status stored but not drawn still fails.
        ImageView v = rowView(0, R.id.chat_status);
        return stored(0) == status && v != null && shadowOf(v.getDrawable()).getCreatedFromResId() == icon;
    }

    private StatusType stored(int index) {
        return MessageController.getInstance().list(peer).get(index).getStatus();
    }

    private String subtitle() {
        return String.valueOf(chat.getSupportActionBar().getSubtitle());
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * Paho's MqttService (1.1.1) stores a publish's details only after handing the message to its
     * sender thread; when the local broker's ack is handled first, it drops the delivery callback and
     * keeps the details for good. Seen here in about 1 of 13 sends on 2 cores.
     */
    private boolean pahoDroppedDeliveryOf(String text) throws Exception {
        // Reads MqttService's connections map and each connection's savedSentMessages by
        // reflection; the delivery counts as dropped when any kept message's text contains the
        // given text.
        java.lang.reflect.Field connections = mqttService.getClass().getDeclaredField("connections");
        connections.setAccessible(true);
        for (Object c : ((Map<?, ?>) connections.get(mqttService)).values()) {
            java.lang.reflect.Field kept = c.getClass().getDeclaredField("savedSentMessages");
            kept.setAccessible(true);
            for (Object m : ((Map<?, ?>) kept.get(c)).values()) if (m.toString().contains(text)) return true;
        }
        return false;
    }

    @Test
    public void chatText() throws Exception {
        ActivityController<ChatActivity> controller = startChat();
        await("create", "idProfile", me);
        clients.get(0).publish("profile/connection", ("{\"id\":\"" + peer + "\",\"online\":true}").getBytes(), 1, true);
        idleUntil("online", 10000, () -> subtitle().equals("online"));

        TextView input = chat.findViewById(R.id.chat_input);
        input.setText("hel");
        await("typing", "idProfile", me);
        input.setText("hello");
        chat.findViewById(R.id.chat_send).performClick();
        JSONObject sent = await("message", "message", "hello");
        try {
            idleUntil("sent", 5000, () -> marked(StatusType.SENT, R.drawable.ic_done_black_18dp));
        } catch (AssertionError e) {
            if (!pahoDroppedDeliveryOf("hello")) throw e;
        }
        // The peer answers with the same message JSON and a higher status each time, and the tick
        // icon must follow: done, done all, then the read icon.
        peerSends("message", sent.put("status", "OTHER_RECEIVED").toString());
        idleUntil("received", 5000, () -> marked(StatusType.OTHER_RECEIVED, R.drawable.ic_done_all_black_18dp));
        peerSends("message", sent.put("status", "OTHER_VISUALIZED").toString());
        idleUntil("read", 5000, () -> marked(StatusType.OTHER_VISUALIZED, R.drawable.ic_done_send_all_black_18dp));

        peerSends("typing", new JSONObject().put("idProfile", peer).put("typing", true));
        // The peer's typing flag becomes the subtitle; its message must then show at once as row
        // 1, after hello.
        idleUntil("typing", 5000, () -> subtitle().equals(chat.getString(R.string.typing)));
        peerSays("hi", 41);
        idleUntil("shown at once", 5000, () -> "hi".equals(rowText(1, R.id.chat_text)));

        // Chat closed, app in the background: the talk and a notification tell of the next message.
        controller.pause().stop().destroy();
        peerSays("there?", 42);
        // With the chat closed, the notification text, one unread and the talk's last message must
        // all report the new message.
        idleUntil("notification", 5000, () -> notifications().size() == 1);
        assertEquals("there?", notifications().get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        var talk = TalkController.getInstance().getTalk(peer);
        assertEquals(1, talk.getNews());
        assertEquals("there?", talk.getLastMessage().getMessage());
        main.resume();
        assertTrue(notifications().isEmpty());

        // Opening it again lists its messages and marks the new one read.
        openChat(false);
        // Three rows: hello, hi and there?. Opening the chat zeroes the unread count, stores the
        // last message as read, and an envelope for there? goes back to the peer.
        assertEquals(3, chat.<RecyclerView>findViewById(R.id.chat_list).getAdapter().getItemCount());
        assertEquals(0, TalkController.getInstance().getTalk(peer).getNews());
        assertEquals(StatusType.OTHER_VISUALIZED, stored(2));
        await("message", "message", "there?");
    }

    /** The picker is the device's part: its result (a 1280x960 JPEG) comes back as RC_PICK_IMAGE (300). */
    private void pick() throws IOException {
        // The JPEG is written into the cache dir and handed over as a file Uri, the form
        // onActivityResult receives from the picker.
        File picked = new File(app.getCacheDir(), "picked.jpg");
        java.nio.file.Files.write(picked.toPath(), jpeg(1280, 960, Color.BLUE));
        chat.onActivityResult(300, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
    }

    @Test
    public void chatImages() throws Exception {
        startChat();
        pick();
        JSONObject sent = await("message", "type", "IMAGE");
        String url = sent.getString("url");
        // The uploaded copy is 640 wide though 1280 was picked, the thumbnail is served, and a
        // local file exists at the stored url.
        assertEquals(640, BitmapFactory.decodeStream(new URL(url).openStream()).getWidth());
        assertEquals(200, http(sent.getString("urlThumb"), "GET", null));
        assertTrue(new File(((MessageTypeImage) MessageController.getInstance().list(peer).get(0)).getUrl()).exists());

        // From the peer: its (red) thumbnail shows; a tap downloads it and removes the server's copy.
        String full = url.replaceAll("[^/]*$", UUID.randomUUID() + ".jpg"), thumb = full.replace(".jpg", "t.jpg");
        // full and thumb reuse the sent url's folder with a fresh name, e.g. .../x.jpg becomes
        // .../<uuid>.jpg and .../<uuid>t.jpg.
        byte[] image = jpeg(800, 600, Color.GREEN);
        assertEquals(201, http(full, "PUT", image));
        assertEquals(201, http(thumb, "PUT", jpeg(24, 18, Color.RED)));
        // A peer image message: a MessageChat whose JSON gets the IMAGE type and both urls.
        peerSends("message", new JSONObject(AppUtils.gson().toJson(msg(new MessageChat("", true), me, peer, 51)))
                .put("type", "IMAGE").put("url", full).put("urlThumb", thumb).toString());
        idleUntil("thumbnail", 15000, () -> {
            ImageView v = rowView(1, R.id.chat_image);
            if (v == null || !(v.getDrawable() instanceof BitmapDrawable)) return false;
            Bitmap b = ((BitmapDrawable) v.getDrawable()).getBitmap();
            // The center pixel tells the red thumbnail from the green full image: red above 200
            // and green below 60.
            int p = b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
            return Color.red(p) > 200 && Color.green(p) < 60;
        });
        assertEquals(chat.getString(R.string.chat_tap_to_download), rowText(1, R.id.chat_image_state));
        rowView(1, R.id.chat_image_frame).performClick();
        // Done when the file at the stored url has exactly the uploaded size; afterwards both
        // server copies must answer 404.
        idleUntil("downloaded", 15000, () -> new File(((MessageTypeImage) MessageController.getInstance().list(peer)
                .get(1)).getUrl()).length() == image.length);
        idleUntil("server copy removed", 5000, () -> http(full, "GET", null) == 404 && http(thumb, "GET", null) == 404);

        // one the server no longer has: the tap ends in the retry state and the message keeps its url
        peerSends("message", new JSONObject(AppUtils.gson().toJson(msg(new MessageChat("", true), me, peer, 52)))
                .put("type", "IMAGE").put("url", full).put("urlThumb", thumb).toString());
        idleUntil("third image", 15000, () -> rowView(2, R.id.chat_image_frame) != null);
        rowView(2, R.id.chat_image_frame).performClick();
        idleUntil("retry", 15000, () -> chat.getString(R.string.chat_retry).equals(rowText(2, R.id.chat_image_state)));
        // A failed download leaves the remote url in place, so the retry can use it.
        assertEquals(full, ((MessageTypeImage) MessageController.getInstance().list(peer).get(2)).getUrl());
    }

    private static boolean blockedList(List<JSONObject> server, String ids) {
        // Matches only an envelope whose msg text equals ids exactly, e.g. ["peer-..."] or [].
        return server.stream().anyMatch(j -> j.optString("act").equals("blocked_list") && j.optString("msg").equals(ids));
    }

    @Test
    public void blockAndUnblock() throws Exception {
        startChat();
        List<JSONObject> server = new CopyOnWriteArrayList<>();
        listen("message/" + me, server);
        // Blocking goes through the menu and its confirmation; the peer is stored as blocked and
        // the chat closes.
        shadowOf(chat).clickMenuItem(R.id.action_block);
        confirm();
        assertTrue(BlockedDao.getInstance().list().contains(peer));
        assertTrue(chat.isFinishing());
        idleUntil("blocked_list", 5000, () -> blockedList(server, "[\"" + peer + "\"]"));

        peerSays("blocked?", 61);
        // A message from the blocked peer must still not be stored after 1.5 s.
        run(1500);
        assertTrue(MessageController.getInstance().list(peer).isEmpty());

        ListView list = Robolectric.buildActivity(BlockedListActivity.class).setup().get().findViewById(R.id.listBlocked);
        shadowOf(list).populateItems();
        assertEquals("Peer", ((TextView) list.getChildAt(0).findViewById(R.id.textBlockedName)).getText().toString());
        list.getChildAt(0).findViewById(R.id.buttonUnblock).performClick();
        // Unblocking empties both the store and the list, and the server gets an empty
        // blocked_list.
        confirm();
        assertFalse(BlockedDao.getInstance().list().contains(peer));
        assertEquals(0, list.getAdapter().getCount());
        idleUntil("empty blocked_list", 5000, () -> blockedList(server, "[]"));
    }

    @Test
    public void messageRules() {
        ConfigController.getInstance().insert("device_id", "me");
        MessageController mc = MessageController.getInstance();
        TalkChat a = new TalkChat();
        a.setIdProfile("a");
        TalkDao.getInstance().insert(a);
        MessageChat first = new MessageChat("first", true);
        mc.insert(first, a);
        mc.insert(new MessageChat("second", true), a);

        // Receipts of my message: one from another talk is ignored; the status never goes back.
        MessageChat receipt = msg(new MessageChat("first", true), "b", "me", first.getId());
        // A receipt of first addressed to talk b; the status must stay at SEND.
        receipt.setStatus(StatusType.OTHER_RECEIVED);
        mc.received(receipt);
        assertEquals(StatusType.SEND, mc.get(first.getId()).getStatus());
        receipt.setIdProfile("a");
        // Statuses arrive from highest to lowest through both received and updateDelivery; the
        // stored status must stay at OTHER_VISUALIZED and receipts do not change the last message.
        for (StatusType s : new StatusType[]{StatusType.OTHER_VISUALIZED, StatusType.OTHER_RECEIVED, StatusType.SENT}) {
            receipt.setStatus(s);
            mc.received(receipt);
            mc.updateDelivery(receipt);
        }
        assertEquals(StatusType.OTHER_VISUALIZED, mc.get(first.getId()).getStatus());
        assertEquals("second", TalkDao.getInstance().get("a").getLastMessage().getMessage());

        // Incoming: a duplicate is stored and counted once.
        for (long id : new long[]{7, 7, 8}) mc.received(msg(new MessageChat("b" + id, true), "me", "b", id));
        // Device ids 7, 7 and 8: the repeated 7 is stored once, giving two messages, two unread
        // and b8 as last.
        assertEquals(2, mc.list("b").size());
        assertEquals(2, TalkDao.getInstance().get("b").getNews());
        assertEquals("b8", TalkDao.getInstance().get("b").getLastMessage().getMessage());
        assertEquals(2, TalkDao.getInstance().getUnreadCount().messages);

        // A reply dated by a sender whose clock is behind still comes after what it answers.
        MessageChat late = msg(new MessageChat("late", true), "me", "a", 9);
        // Dated an hour before now, yet listed third in talk a, after first and second.
        late.setDateSent(new Date(System.currentTimeMillis() - 3600000));
        mc.received(late);
        assertEquals("late", mc.list("a").get(2).getMessage());
    }
}
