package com.br.tallania;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;

import androidx.test.core.app.ApplicationProvider;

import com.br.tallania.controller.PresenceController;
import com.br.tallania.service.MQConnectionService;
import com.google.firebase.provider.FirebaseInitProvider;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.lang.reflect.Modifier;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;

import org.eclipse.paho.android.service.MqttAndroidClient;
import org.eclipse.paho.android.service.MqttService;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Does the host's part for each test (binds MqttService, as Android would) and gives every test a
 * fresh app: Robolectric keeps static fields between tests, so the singletons and screen flags of
 * the previous test are dropped.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public abstract class AppTestBase {

    private static final String[] STATIC_STATE = {
            "com.br.tallania.MainActivity", "com.br.tallania.ChatActivity", "com.br.tallania.EditProfileActivity",
            "com.br.tallania.ResultSearchActivity", "com.br.tallania.UserSettingActivity",
            "com.br.tallania.BlockedListActivity", "com.br.tallania.SingleTouchImageViewActivity",
            "com.br.tallania.controller.UserController",
            "com.br.tallania.controller.PresenceController", "com.br.tallania.controller.TalkController",
            "com.br.tallania.controller.MessageController", "com.br.tallania.controller.TypingController",
            "com.br.tallania.controller.BlockProfileController", "com.br.tallania.controller.ConfigController",
            "com.br.tallania.controller.CloudStorageController", "com.br.tallania.service.MQConnectionService",
            "com.br.tallania.dao.BaseDao", "com.br.tallania.dao.TalkDao", "com.br.tallania.dao.ConfigDao",
            "com.br.tallania.dao.BlockedDao", "com.br.tallania.dao.SubscribeDao",
            "com.br.tallania.util.PicassoBigCache", "com.br.tallania.task.UploadImageProfileTask",
            "org.greenrobot.eventbus.EventBus"};

    protected Application app;
    protected MqttService mqttService;

    @Before
    public void hostStart() throws Exception {
        resetStaticState();
        app = ApplicationProvider.getApplicationContext();
        // Android creates the manifest's providers with the app; Robolectric does not
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "com.evroren.chat.app.firebaseinitprovider");
        mqttService = Robolectric.buildService(MqttService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MqttService.class),
                mqttService.onBind(new Intent()));
    }

    /**
     * The app of this test goes away as its process would: its timer and client must not reach
     * the next test's singletons (a client reconnecting later would subscribe the next user's
     * topic, and an answer arriving late would be handled by the next test's controllers).
     */
    @After
    public void hostStop() throws Exception {
        PresenceController.getInstance().cancelDisconnect();
        MQConnectionService service = MQConnectionService.getInstance();
        service.close();
        idle();
        Field client = MQConnectionService.class.getDeclaredField("mqtt");
        client.setAccessible(true);
        MqttAndroidClient mqtt = (MqttAndroidClient) client.get(service);
        if (mqtt != null) mqtt.unregisterResources(); // what arrives late is not dispatched
        client.set(service, null);
    }

    private static void resetStaticState() throws Exception {
        for (String name : STATIC_STATE) {
            Class<?> type = Class.forName(name);
            for (Field f : type.getDeclaredFields()) {
                int mod = f.getModifiers();
                if (!Modifier.isStatic(mod) || Modifier.isFinal(mod)) continue;
                f.setAccessible(true);
                if (f.getType() == boolean.class) f.setBoolean(null, false);
                else if (f.getType() == int.class) f.setInt(null, 0);
                else if (f.getType() == long.class) f.setLong(null, 0);
                else if (f.getType() == type || f.getType() == EventBus.class) f.set(null, null);
            }
        }
        ChatActivity.CHAT_OPENED_ID = "";
        Field cache = Class.forName("com.br.tallania.controller.PresenceController").getDeclaredField("cache");
        cache.setAccessible(true);
        ((com.google.common.cache.Cache<?, ?>) cache.get(null)).invalidateAll();
        Field paths = Class.forName("android.support.v4.content.FileProvider").getDeclaredField("sCache");
        paths.setAccessible(true); // the provider's roots are the previous test's folders
        ((java.util.Map<?, ?>) paths.get(null)).clear();
        PresenceController.limit = 20;
    }

    /** Runs what is due on the main looper, moving its clock 50 ms so animations go on. */
    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /** Runs the main looper until the condition holds, failing after the deadline. */
    protected static void idleUntil(String what, long millis, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            idle();
            if (Boolean.TRUE.equals(condition.call())) return;
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            Thread.sleep(50);
        }
    }

    /** Lets the app run a while (network round trips, timers) with the main looper turning. */
    protected static void run(long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            idle();
            Thread.sleep(50);
        }
    }

    /** A plain Paho client on the broker beside the app, with the app's login: it plays other users and watches. */
    protected static MqttClient brokerClient() throws Exception {
        MqttClient c = new MqttClient("tcp://127.0.0.1:1883", "t-" + UUID.randomUUID(), new MemoryPersistence());
        MqttConnectOptions o = new MqttConnectOptions();
        o.setUserName("user");
        o.setPassword("MQTT_PASSWORD_PLACEHOLDER".toCharArray());
        c.connect(o);
        return c;
    }

    /** A broker client that keeps the payloads arriving on the topics, in order. */
    protected static MqttClient mqtt(List<String> got, String... topics) throws Exception {
        MqttClient c = brokerClient();
        for (String t : topics) c.subscribe(t, 1, (topic, m) -> got.add(new String(m.getPayload())));
        return c;
    }

    /** Publishes JSON written with single quotes. */
    protected static void pub(MqttClient c, String topic, String json) throws Exception {
        c.publish(topic, json.replace('\'', '"').getBytes(), 1, false);
    }

    /** The status code of a request to the servers beside the app (the image store). */
    protected static int http(String url, String method, byte[] body) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod(method);
        c.setDoOutput(body != null);
        if (body != null) c.getOutputStream().write(body);
        int code = c.getResponseCode();
        c.disconnect();
        return code;
    }

    /** A JPEG of one colour. */
    protected static byte[] jpeg(int w, int h, int color) {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /** A typed command to the chat server stand-in (stubs/servers.sh cmd). */
    protected static void serverCommand(String command) throws Exception {
        Process p = new ProcessBuilder("bash", "stubs/servers.sh", "cmd", command).inheritIO().start();
        if (p.waitFor() != 0) fail("server command failed: " + command);
    }
}
