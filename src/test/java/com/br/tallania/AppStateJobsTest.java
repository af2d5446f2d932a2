/*
 * Checks how the app responds to server state: the version it reports, a ban or image review of
 * the user, and presence with push wake-ups. Each test changes state through serverCommand or a
 * direct UserController update, then turns the main looper with idleUntil until a dialog,
 * notification, finishing activity or MQTT state appears. presenceAndPush shares the got list with
 * lastOnline and onlines.
 */
package com.br.tallania;

import static com.br.tallania.ServerUpdatesJobsTest.next;
import static com.br.tallania.ServerUpdatesJobsTest.startMain;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.NotificationManager;
import android.os.Bundle;
import android.widget.TextView;

import com.br.tallania.controller.*;
import com.br.tallania.entity.User;
import com.br.tallania.events.BannedEvent;
import com.br.tallania.service.MQConnectionService;
import com.br.tallania.util.AppUtils;
import com.evroren.chat.app.service.*;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;

import java.text.DateFormat;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.greenrobot.eventbus.*;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 15 (app version), 16 (ban and review), 17 (presence and push). */
public class AppStateJobsTest extends AppTestBase {

    /**
     * Presence payloads in arrival order; copy-on-write because Paho's callback thread adds while
     * the test thread reads.
     */
    private final List<String> got = new CopyOnWriteArrayList<>();

    /**
     * True only when a latest dialog exists, is showing and has a message view whose text is
     * exactly please_update; any other dialog counts as none.
     */
    private boolean updateDialogShown() {
        Dialog d = ShadowDialog.getLatestDialog();
        TextView m = d == null ? null : d.findViewById(android.R.id.message);
        return m != null && d.isShowing() && m.getText().toString().equals(app.getString(R.string.please_update));
    }

    @Test
    public void newerVersionAsksForUpdate() throws Exception {
        ActivityController<MainActivity> main = startMain();
        try {
            serverCommand("version 13");
            idleUntil("the update dialog", 10000, this::updateDialogShown);
            serverCommand("version clear"); // the stored 13 stays
            ShadowDialog.getLatestDialog().dismiss();
            // The pause and resume must raise the dialog again from the stored 13, since the
            // server now sends no version.
            main.pause().resume();
            assertTrue(updateDialogShown());
            ShadowDialog.getLatestDialog().dismiss();
            serverCommand("version 12");
            idleUntil("version 12", 10000, () -> "12".equals(ConfigController.getInstance().getConfig("app_version")));
            main.pause().resume();
            assertFalse(updateDialogShown());
        } finally {
            serverCommand("version clear");
        }
    }

    @Test
    public void emptyOrNonNumericVersionShowsNothing() throws Exception {
        // Written into the config before the activity exists, so its first resume already reads
        // abc.
        ConfigController.getInstance().insert("app_version", "abc");
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        assertFalse(updateDialogShown());
        ConfigController.getInstance().insert("app_version", "");
        main.pause().resume();
        assertFalse(updateDialogShown());
    }

    @Test
    public void banAndReview() throws Exception {
        ActivityController<MainActivity> main = startMain();
        String me = UserController.getInstance().getUser().id;
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        serverCommand("review " + me + " 10");
        idleUntil("the review notification", 10000, () -> shadowOf(nm).size() == 1);
        assertEquals(app.getString(R.string.msg_eval_image), shadowOf(nm).getAllNotifications().get(0).extras.getString("android.text"));
        assertTrue(UserController.getInstance().verifyEditImageBlocked());

        serverCommand("ban " + me + " 5");
        // The ban shows as MainActivity finishing; next of it must name AppBannedActivity.
        idleUntil("the banned screen", 10000, () -> main.get().isFinishing());
        assertEquals(AppBannedActivity.class.getName(), next(main.get()));
        TextView text = Robolectric.buildActivity(AppBannedActivity.class).setup().get().findViewById(R.id.textBanned);
        // The expected text uses the stored bannedTime and the default date-time format, so the
        // screen must format the same instant the same way.
        Date until = new Date(UserController.getInstance().getUser().userConfig.bannedTime);
        assertEquals(app.getString(R.string.banned_screen_until, DateFormat.getDateTimeInstance().format(until)), text.getText().toString());

        EditProfileActivity edit = Robolectric.buildActivity(EditProfileActivity.class).setup().get();
        idleUntil("the banned screen from the profile", 10000, edit::isFinishing);
        assertEquals(AppBannedActivity.class.getName(), next(edit));
    }

    /**
     * Counts BannedEvent posts; with no thread mode given, EventBus delivers in the posting
     * thread, so the count is set when onUpdate returns.
     */
    public static class Seen {
        int banned;

        @Subscribe
        public void on(BannedEvent e) {
            banned++;
        }
    }

    /**
     * Ban and review end bannedIn and reviewIn ms from now: -1000 means a second ago, 60000 a
     * minute ahead.
     */
    private static void onUpdate(boolean banned, long bannedIn, boolean review, long reviewIn) {
        long now = System.currentTimeMillis();
        UserController.getInstance().onUpdate(AppUtils.gson().fromJson("{id:x,userDetail:{nick:n,gender:H},userConfig:{banned:"
                + banned + ",bannedTime:" + (now + bannedIn) + ",editImageBlocked:" + review + ",editImageBlockedTime:"
                + (now + reviewIn) + ",genderSearch:O}}", User.class));
    }

    @Test
    public void banAndReviewOnlyWhileAhead() throws Exception {
        Seen seen = new Seen();
        EventBus.getDefault().register(seen);
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        onUpdate(true, -1000, false, 0);
        assertEquals("an expired ban", 0, seen.banned);
        // Both ahead: one BannedEvent and no review notification while banned; then an ended
        // review gives nothing and one ahead gives one notification.
        onUpdate(true, 60000, true, 60000);
        assertEquals(1, seen.banned);
        assertEquals("no review notification while banned", 0, shadowOf(nm).size());
        onUpdate(false, 0, true, -1000);
        assertEquals("an expired review", 0, shadowOf(nm).size());
        onUpdate(false, 0, true, 60000);
        assertEquals(1, shadowOf(nm).size());
    }

    /**
     * Reads online from the newest payload; an empty list throws, so callers wait for a first
     * message.
     */
    private boolean lastOnline() throws Exception {
        return new JSONObject(got.get(got.size() - 1)).getBoolean("online");
    }

    private long onlines() {
        return got.stream().filter(s -> s.contains("\"online\":true")).count();
    }

    @Test
    public void presenceAndPush() throws Exception {
        ActivityController<MainActivity> main = startMain();
        String me = UserController.getInstance().getUser().id;
        MQConnectionService mq = MQConnectionService.getInstance();
        MqttClient watch = mqtt(got, "profile/presence/" + me);
        try {
            idleUntil("online", 5000, () -> !got.isEmpty() && lastOnline());
            // After the first online, a pause and resume a few seconds later must add no online
            // payload; this count is compared at the end.
            run(1000);
            long sent = onlines();
            main.pause();
            run(1500);
            main.resume();
            run(3000);
            assertTrue(lastOnline() && mq.isConnected());
            assertEquals("presence at most every 30 s", sent, onlines());
            // Once stopped, the app stays online and connected for at least 1.5 s, then goes
            // offline and disconnects within 5 s more.
            main.pause().stop();
            run(1500);
            assertTrue(lastOnline() && mq.isConnected());
            idleUntil("offline", 5000, () -> !lastOnline() && !mq.isConnected());

            Bundle push = new Bundle();
            push.putString("from", "push");
            // Delivers a push by calling the messaging service directly, as Firebase would; the
            // wake-up must reconnect MQTT.
            new MyFirebaseMessagingService().onMessageReceived(new RemoteMessage(push));
            idleUntil("connected by the push", 10000, mq::isConnected);
            long connected = System.currentTimeMillis();
            idleUntil("dropped", 40000, () -> !mq.isConnected());
            // The push connection must hold more than 25 s before dropping, checked within a 40 s
            // wait.
            assertTrue(System.currentTimeMillis() - connected > 25000);

            List<String> updates = new CopyOnWriteArrayList<>();
            watch.subscribe("profile/update", 1, (t, m) -> updates.add(new String(m.getPayload())));
            // A token refresh must publish a profile update whose userConfig.token is the current
            // Firebase token; subscribing first keeps it from being missed.
            new MyFirebaseInstanceIDService().onTokenRefresh();
            idleUntil("the token sent", 10000, () -> !updates.isEmpty());
            assertEquals(FirebaseInstanceId.getInstance().getToken(),
                    new JSONObject(updates.get(0)).getJSONObject("userConfig").getString("token"));
        } finally {
            watch.disconnect();
        }
    }
}
