/*
 * Keeps one MQTT session for the app and routes everything that arrives on it. connect() builds
 * the client once, with file-backed persistence and a message callback. reconnect() then performs
 * the actual connect on a background thread, and afterConnect() restores subscriptions, publishes
 * presence and flushes queued publishes. Subscribe, unsubscribe and send calls made while offline
 * are parked in SubscribeDao, the in-memory subscribePresence list or pendingSend, and replayed
 * after the next successful connect. The status field is read and written from synchronized
 * methods, worker threads and client callbacks, and it decides whether connect, send and reconnect
 * start a new attempt.
 */
package com.br.tallania.service;

import android.util.Log;
import android.widget.Toast;

import com.br.tallania.ChatActivity;
import com.br.tallania.MyApplication;
import com.br.tallania.R;
import com.br.tallania.controller.BlockProfileController;
import com.br.tallania.controller.ConfigController;
import com.br.tallania.controller.MessageController;
import com.br.tallania.controller.PresenceController;
import com.br.tallania.controller.TalkController;
import com.br.tallania.controller.TypingController;
import com.br.tallania.controller.UserController;
import com.br.tallania.dao.SubscribeDao;
import com.br.tallania.entity.ConnectionStatus;
import com.br.tallania.entity.MessageChat;
import com.br.tallania.entity.MessageTypeAudio;
import com.br.tallania.entity.MessageTypeImage;
import com.br.tallania.entity.MqttPendingSend;
import com.br.tallania.entity.Presence;
import com.br.tallania.entity.ResultSearchList;
import com.br.tallania.entity.User;
import com.br.tallania.entity.UserDetail;
import com.br.tallania.entity.type.MessageType;
import com.br.tallania.events.MigrateEvent;
import com.br.tallania.events.TypingEvent;
import com.br.tallania.events.UpdateAppEvent;
import com.br.tallania.util.AppConstants;
import com.br.tallania.util.AppUtils;
import com.google.firebase.crash.FirebaseCrash;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.eclipse.paho.android.service.MqttAndroidClient;
import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClientPersistence;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.eclipse.paho.client.mqttv3.persist.MqttDefaultFilePersistence;
import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

/**
 * Singleton whose state is touched both by synchronized methods and by the unsynchronized
 * reconnect/afterConnect threads and MQTT callbacks, so no single lock guards every field.
 */
public class MQConnectionService {

    private static final String TAG = "MQConnectionService";

    /**
     * Created lazily by getInstance; the constructor is private, so every caller shares this one
     * client and its queues.
     */
    private static MQConnectionService instance;
    /**
     * Null until the first connect() with a non-empty id builds it; afterwards the same client
     * object is reused for every reconnect, and close() never clears it.
     */
    private MqttAndroidClient mqtt = null;
    /**
     * Shared across attempts: the will is set on each non-sync connect, while credentials, session
     * and inflight settings are set only when the client is first created.
     */
    private MqttConnectOptions options = new MqttConnectOptions();

    /**
     * File persistence prepared by the constructor, swapped for MemoryPersistence in connect() if
     * opening it fails.
     */
    private MqttClientPersistence persistence = null;

    private Gson gson = AppUtils.gson();
    /**
     * True for background connects started by a push or a token refresh. In that mode no will is
     * set, afterConnect skips sendPresence, and reconnect may proceed while the user is not
     * online.
     */
    private boolean sync;

    /**
     * Publishes that could not be sent. The list is synchronized because send(), the async publish
     * failure listener and the afterConnect thread all add to or remove from it.
     */
    private List<MqttPendingSend> pendingSend = Collections.synchronizedList(new ArrayList<MqttPendingSend>());

    /**
     * Presence topics requested while offline; only the shown code adds to it, so entries stay and
     * are resubscribed after every connect.
     */
    private List<String> subscribePresence = new ArrayList<String>();

    /**
     * Moves DISCONNECTED to CONNECTING in connect/reconnect, to CONNECTED in afterConnect, and to
     * DISCONNECTING in close until the disconnect listener sets DISCONNECTED again.
     */
    private ConnectionStatus status = ConnectionStatus.DISCONNECTED;

    /**
     * Kept so a new connect or close can interrupt a restore pass that is still running.
     */
    private Thread afterConnect = null;

    /**
     * Kept so a newer reconnect request can interrupt one still sleeping out its delay.
     */
    private Thread reconnect = null;


    /**
     * Synchronized so two threads racing on the first call cannot create two clients.
     */
    public static synchronized MQConnectionService getInstance() {
        if (instance == null) {
            instance = new MQConnectionService();
        }
        return instance;
    }

    private MQConnectionService() {
        // Persistence lives under the app files dir in "mqttDir", created if missing; it is only
        // opened later in connect(), once the client id is known.
        final File mqttDir = new File(MyApplication.getAppContext().getFilesDir().toString(), "mqttDir");
        if (!mqttDir.exists()) mqttDir.mkdirs();
        persistence = new MqttDefaultFilePersistence(mqttDir.toString());
    }

    /**
     * At-least-once delivery, used for subscriptions, presence and the default send.
     */
    private static final int QoS = 1;
    /**
     * Fixed credentials, applied to the options only when the client is first built.
     */
    private static final String USER = "user";
    private static final String PASS = "MQTT_PASSWORD_PLACEHOLDER";

    /**
     * A DISCONNECTING status makes this report false while close() is shutting down, so concurrent
     * sends get queued instead of published. Any throwable from the client also yields false and
     * is reported.
     */
    public boolean isConnected() {
        boolean retorno = false;

        try {
            retorno = !status.equals(ConnectionStatus.DISCONNECTING) && mqtt != null && mqtt.isConnected();
        } catch (Throwable e) {
            Log.e(TAG, "isConnected", e);
            FirebaseCrash.report(e);
        }
        return retorno;
    }

    /**
     * Does nothing when already connected or when an attempt is in progress, so repeated calls are
     * harmless. The client id is the user id when one exists, otherwise the device id.
     */
    public synchronized void connect(boolean sync) {

        Log.d(TAG, "connect");
        if (!isConnected() && !status.equals(ConnectionStatus.CONNECTING)) {

            Log.d(TAG, "connect - start");

            // Stored before any attempt because reconnect() and the afterConnect thread read it
            // later.
            this.sync = sync;
            // Set before the client is built so a concurrent send() sees CONNECTING and does not
            // start its own reconnect.
            this.status = ConnectionStatus.CONNECTING;

            String tempId = AppUtils.getDeviceId();
            if (UserController.getInstance().getUser() != null && !AppUtils.isEmpty(UserController.getInstance().getUser().id)) {
                tempId = UserController.getInstance().getUser().id;
            }

            try {

                final String id = tempId;

                // With no usable id, no client is created and status returns to DISCONNECTED, so a
                // later call can try again.
                if (id.isEmpty()) {
                    this.status = ConnectionStatus.DISCONNECTED;
                    Log.e(TAG, "profile not created");
                } else {

                    // The will makes the broker publish a retained offline presence if the link
                    // drops without close(). Sync connects set no new will, but the shared options
                    // keep one set by an earlier non-sync connect.
                    if (!sync) {
                        Presence presence = new Presence();
                        presence.online = false;
                        presence.last = new Date();
                        presence.id = id;
                        options.setWill("profile/connection", gson.toJson(presence).getBytes(), QoS, true);
                    }

                    // The client is built only once; later calls skip straight to reconnect(0)
                    // with the existing client and options.
                    if (mqtt == null) {

                        // A persistent session means the broker keeps this client id's
                        // subscriptions and queued QoS 1 messages between connections. Automatic
                        // reconnect is off because connectionLost and onFailure drive retries
                        // through reconnect().
                        options.setCleanSession(false);
                        options.setUserName(USER); options.setPassword(PASS.toCharArray());
                        options.setAutomaticReconnect(false);
                        options.setMaxInflight(65000);


                        final String server = AppConstants.URL_MQTT;

                        try {
                            // Opening the file store with the id and server can fail; falling back
                            // to memory persistence still lets the client be created, only without
                            // on-disk state.
                            persistence.open(id, server);
                        } catch (Exception e) {
                            persistence = new MemoryPersistence();
                        }

                        mqtt = new MqttAndroidClient(MyApplication.getAppContext(), server, id, persistence);

                        mqtt.setTraceEnabled(false);
                        mqtt.setCallback(new MqttCallback() {

                            // Marks the session down and retries after one second; reconnect()
                            // only acts if the user is online or in sync mode.
                            @Override
                            public void connectionLost(Throwable cause) {
                                Log.e(TAG, "connectionLost", cause);
                                status = ConnectionStatus.DISCONNECTED;
                                reconnect(1000);
                            }

                            @Override
                            public void messageArrived(String topic, final MqttMessage message) throws Exception {
                                String msg = message.toString();
                                try {

                                    Log.i(TAG, "messageArrived : " + msg);
                                    if (topic.contains("message/")) {

                                        if (msg != null && !msg.trim().isEmpty()) {
                                            // The payload is an envelope {"act": ..., "msg": ...}
                                            // whose "msg" is itself a JSON string; a missing key
                                            // makes getString throw, which the outer catch logs.
                                            JSONObject json = new JSONObject(msg);
                                            final String action = json.getString("act");
                                            final String param = json.getString("msg");

                                            if (action.equalsIgnoreCase("message")) {

                                                // Parsed once as the base type just to read its
                                                // type, then reparsed as the audio or image subtype.
                                                // A null or TEXT type goes through as the base
                                                // object, and any other type is dropped.
                                                final MessageChat mchat = gson.fromJson(param, MessageChat.class);
                                                if (mchat.getType() != null && !mchat.getType().equals(MessageType.TEXT)) {

                                                    if (mchat.getType().equals(MessageType.AUDIO)) {
                                                        MessageController.getInstance().received(gson.fromJson(param, MessageTypeAudio.class));
                                                    } else if (mchat.getType().equals(MessageType.IMAGE)) {
                                                        MessageController.getInstance().received(gson.fromJson(param, MessageTypeImage.class));
                                                    }
                                                } else {

                                                    MessageController.getInstance().received(mchat);
                                                }


                                            } else if (action.equalsIgnoreCase("typing")) {
                                                TypingController.getInstance().receive(gson.fromJson(param, TypingEvent.class));
                                            } else if (action.equalsIgnoreCase("search")) {
                                                PresenceController.getInstance().receiveSearch(gson.fromJson(param, ResultSearchList.class));
                                            } else if (action.equalsIgnoreCase("create")) {
                                                JSONObject create = new JSONObject(param);
                                                String idProfile = create.getString("idProfile");
                                                UserDetail detail = gson.fromJson(create.getString("detail"), UserDetail.class);
                                                TalkController.getInstance().receive(idProfile, detail);
                                            } else if (action.equalsIgnoreCase("updateme")) {
                                                // After the user record is refreshed, presence is
                                                // republished so the retained presence reflects the
                                                // update, but only while the user is online.
                                                UserController.getInstance().onUpdate(gson.fromJson(param, User.class));

                                                if (AppUtils.userOnline()) {
                                                    sendPresence();
                                                }

                                            } else if (action.equalsIgnoreCase("sync")) {
                                                TalkController.getInstance().sync(param);
                                            } else if (action.equalsIgnoreCase("blocked_list")) {
                                                BlockProfileController.getInstance().receive(param);
                                            } else if (action.equalsIgnoreCase("notification")) {
                                                JSONObject notification = new JSONObject(param);
                                                // optString defaults to "", so a notification
                                                // without a type is ignored; only "blacklist" shows
                                                // the nickname toast.
                                                if (notification.optString("type", "").equals("blacklist")) {
                                                    Toast.makeText(MyApplication.getAppContext(), R.string.nickname_not_allowed, Toast.LENGTH_SHORT).show();
                                                }
                                            } else if (action.equalsIgnoreCase("migrated")) {
                                                EventBus.getDefault().post(new MigrateEvent(true));
                                            }
                                        }

                                    } else if (topic.contains("profile/detail")) {
                                        // substring(15) strips the 15-character prefix
                                        // "profile/detail/", so "profile/detail/42" gives "42". An
                                        // empty payload drops that profile's subscription instead
                                        // of updating it.
                                        String idProfile = topic.substring(15);
                                        if (msg != null && !msg.trim().isEmpty()) {
                                            TalkController.getInstance().changeProfileListener(idProfile, gson.fromJson(msg, UserDetail.class));
                                        } else {
                                            unsubscribeProfile(idProfile);
                                        }
                                    } else if (topic.contains("profile/presence/")) {

                                        if (msg != null && !msg.trim().isEmpty()) {

                                            Presence presence = gson.fromJson(msg, Presence.class);
                                            // Presence is forwarded to listeners only for the
                                            // profile whose chat is open. Any other profile's
                                            // presence is unsubscribed on its first update, so
                                            // presence subscriptions only persist for the open
                                            // chat.
                                            if (presence.id != null && presence.id.equalsIgnoreCase(ChatActivity.CHAT_OPENED_ID)) {
                                                EventBus.getDefault().post(presence);
                                            } else {
                                                unsubscribePresence(presence.id);
                                            }
                                        } else {
                                            // An empty payload carries no id, so it is taken from
                                            // the topic: substring(17) removes
                                            // "profile/presence/".
                                            String idProfile = topic.substring(17);
                                            unsubscribePresence(idProfile);
                                        }

                                    } else if (topic.contains("server/config")) {
                                        // Expects {"name", "value"}; only minimal_app_version is
                                        // acted on, stored as app_version before UpdateAppEvent is
                                        // posted so subscribers can read it.
                                        JSONObject config = new JSONObject(msg);
                                        String name = config.getString("name");
                                        String value = config.getString("value");

                                        if (name.equalsIgnoreCase("minimal_app_version")) {
                                            ConfigController.getInstance().insert("app_version", value);
                                            EventBus.getDefault().post(new UpdateAppEvent());
                                        }

                                    }

                                } catch (Exception e) {
                                    Log.e(TAG, "mqtt.setCallback messageArrived", e);
                                    FirebaseCrash.report(e);
                                }
                            }

                            @Override
                            public void deliveryComplete(IMqttDeliveryToken token) {
                                try {
                                    if (token.getMessage().toString().contains("message")) {

                                        JSONObject msg = new JSONObject(token.getMessage().toString());
                                        String param = msg.getString("msg");

                                        MessageChat mchat = gson.fromJson(param, MessageChat.class);
                                        if (mchat.getType() != null && !mchat.getType().equals(MessageType.TEXT)) {
                                            if (mchat.getType().equals(MessageType.AUDIO)) {
                                                MessageController.getInstance().updateDelivery(gson.fromJson(param, MessageTypeAudio.class));
                                            } else if (mchat.getType().equals(MessageType.IMAGE)) {
                                                MessageController.getInstance().updateDelivery(gson.fromJson(param, MessageTypeImage.class));
                                            }
                                        } else {
                                            MessageController.getInstance().updateDelivery(mchat);
                                        }
                                    }
                                } catch (Exception e) {
                                    Log.e(TAG, e.getMessage(), e);
                                }
                            }
                        });


                    }

                    // Both new and reused clients connect through the same path, with no delay.
                    reconnect(0);

                }
            } catch (Exception e) {
                // Any failure while building the client resets status so the next connect() is not
                // blocked by a stale CONNECTING.
                status = ConnectionStatus.DISCONNECTED;
                Log.e(TAG, "mqtt.connect", e);
                FirebaseCrash.report(e);
            }

        }
    }


    /**
     * Cancels any restore pass first, so one from a previous session stops before a new one is
     * started. An older reconnect still sleeping is interrupted, so only the latest delay counts.
     * When the guard below fails, status is left untouched.
     */
    public void reconnect(final long wait) {
        interruptAfterConnect();
        // a push or token refresh connects (sync) with no screen in front
        // with no client yet (a send before connect) only connect() can start one
        if ((AppUtils.userOnline() || sync) && mqtt != null) {
            if (reconnect != null && reconnect.isAlive()) {
                reconnect.interrupt();
            }
            status = ConnectionStatus.CONNECTING;
            reconnect = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {

                        if (wait > 0) Thread.sleep(wait);
                        // The MQTT client id was fixed when the client was built; this id only
                        // names the "message/" topic that afterConnect subscribes to.
                        String tempId = AppUtils.getDeviceId();
                        if (UserController.getInstance().getUser() != null && !AppUtils.isEmpty(UserController.getInstance().getUser().id)) {
                            tempId = UserController.getInstance().getUser().id;
                        }
                        final String id = tempId;
                        // Asynchronous: the listener runs on the client's callback thread after
                        // the broker answers, not on this thread.
                        mqtt.connect(options, null, new IMqttActionListener() {
                            @Override
                            public void onSuccess(IMqttToken asyncActionToken) {
                                Log.i(TAG, "connected");
                                afterConnect(id);
                            }

                            @Override
                            public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                                status = ConnectionStatus.DISCONNECTED;
                                Log.e(TAG, "mqtt.connect onFailure", exception);
                                // Retries every 1.5 seconds for as long as the guard in
                                // reconnect() holds.
                                reconnect(1500);
                            }
                        });
                    } catch (InterruptedException e) {
                        Log.e(TAG, "reconnect", e);
                    } catch (Exception e) {
                        Log.e(TAG, "reconnect", e);
                        FirebaseCrash.report(e);
                    }
                }
            });
            reconnect.start();
        }
    }

    /**
     * Marks the session CONNECTED right away, then does the restore work on its own thread so the
     * client callback thread returns quickly.
     */
    public void afterConnect(final String id) {
        Log.i(TAG, "afterConnect");
        status = ConnectionStatus.CONNECTED;
        interruptAfterConnect();


        afterConnect = new Thread(new Runnable() {
            @Override
            public void run() {
                try {

                    // Every step re-checks isConnected, so if the link drops mid-pass the
                    // remaining work is skipped. DAO rows not yet processed stay pending for the
                    // next pass.
                    if (mqtt != null && mqtt.isConnected()) {
                        mqtt.subscribe("server/config", QoS);
                        mqtt.subscribe("message/" + id, QoS);
                    }

                    List<String> subscribeTemp = new ArrayList<String>();
                    // Iterates a copy. A row is marked SUBSCRIBED only after its subscribe call
                    // returns without throwing.
                    subscribeTemp.addAll(SubscribeDao.getInstance().pendingSubscribeList());
                    for (String topic : subscribeTemp) {
                        if (mqtt != null && mqtt.isConnected()) {
                            mqtt.subscribe(topic, QoS);
                            SubscribeDao.getInstance().updateStatus(topic, SubscribeDao.STATUS_SUBSCRIBED);
                        }
                    }
                    subscribeTemp.clear();

                    // Copied because subscribePresence() may add to this plain ArrayList while the
                    // loop runs.
                    subscribeTemp.addAll(subscribePresence);
                    for (String topic : subscribeTemp) {
                        if (mqtt != null && mqtt.isConnected()) {
                            mqtt.subscribe(topic, QoS);
                        }
                    }


                    List<String> unsubscribeTemp = new ArrayList<String>();
                    // A pending-unsubscribe row is removed from the DAO only after its unsubscribe
                    // call returns.
                    unsubscribeTemp.addAll(SubscribeDao.getInstance().needUnsubscribeList());
                    for (String topic : unsubscribeTemp) {
                        if (mqtt != null && mqtt.isConnected()) {
                            mqtt.unsubscribe(topic);
                            SubscribeDao.getInstance().remove(topic);
                        }
                    }

                    // Background (sync) sessions publish no online presence.
                    if (!sync) sendPresence();


                    // Works on a snapshot and removes each handled entry. Entries on a topic
                    // containing "connection" are discarded without resending, so any current
                    // presence comes from sendPresence above. A resend that fails again is queued
                    // anew by send() and waits for the next connect.
                    List<MqttPendingSend> resend = new ArrayList<MqttPendingSend>();
                    resend.addAll(pendingSend);

                    for (MqttPendingSend send : resend) {
                        if (!send.getTopic().contains("connection")) {
                            send(send.getTopic(), send.getMessage());
                        }
                        pendingSend.remove(send);
                    }

                } catch (InterruptedException e) {
                    Log.e(TAG, "afterConnect", e);
                } catch (Exception e) {
                    Log.e(TAG, "afterConnect", e);
                    FirebaseCrash.report(e);
                }
            }
        });
        afterConnect.start();
    }

    /**
     * Does nothing without a user id. The online flag follows userOnline, so this can also publish
     * offline. The message is retained so later subscribers get the last state, and it goes
     * through send() so it is queued when offline.
     */
    public void sendPresence() throws Exception {
        if (UserController.getInstance().getUser() != null && !AppUtils.isEmpty(UserController.getInstance().getUser().id)) {
            Presence presence = new Presence();
            presence.online = AppUtils.userOnline();
            presence.last = new Date();
            presence.id = UserController.getInstance().getUser().id;

            MqttMessage online = new MqttMessage(gson.toJson(presence).getBytes());
            online.setRetained(true);
            online.setQos(QoS);
            send("profile/connection", online);
        }
    }

    /**
     * When connected, subscribes and records the topic as SUBSCRIBED. A topic already in the
     * subscribed list is not re-sent to the broker, only re-marked, relying on the persistent
     * session. Offline, a single PENDING_SUBSCRIBE row is stored for afterConnect to subscribe
     * later.
     */
    public synchronized void subscribeProfile(String idProfile) {

        try {
            String topic = "profile/detail/" + idProfile;
            if (isConnected()) {
                if (!SubscribeDao.getInstance().subscribedList().contains(topic)) {
                    mqtt.subscribe(topic, QoS);
                    SubscribeDao.getInstance().add(topic, SubscribeDao.STATUS_SUBSCRIBED);
                } else {
                    SubscribeDao.getInstance().updateStatus(topic, SubscribeDao.STATUS_SUBSCRIBED);
                }
            } else {
                if (!SubscribeDao.getInstance().pendingSubscribeList().contains(topic)) {
                    SubscribeDao.getInstance().add(topic, SubscribeDao.STATUS_PENDING_SUBSCRIBE);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Error close connection", e);
            FirebaseCrash.report(e);
        }
    }


    /**
     * Not tracked in SubscribeDao; offline requests go to the in-memory list, deduplicated by
     * topic, and are lost if the process ends.
     */
    public synchronized void subscribePresence(String idProfile) {

        try {
            String topic = "profile/presence/" + idProfile;
            if (isConnected()) {
                mqtt.subscribe(topic, QoS);
            } else {
                if (!subscribePresence.contains(topic)) {
                    subscribePresence.add(topic);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Error close connection", e);
            FirebaseCrash.report(e);
        }
    }

    /**
     * Offline, a PENDING_UNSUBSCRIBE row is added once; afterConnect unsubscribes it and deletes
     * the row.
     */
    public synchronized void unsubscribePresence(String idProfile) {

        try {
            String topic = "profile/presence/" + idProfile;
            if (isConnected()) {
                mqtt.unsubscribe(topic);
            } else {
                if (!SubscribeDao.getInstance().needUnsubscribeList().contains(topic)) {
                    SubscribeDao.getInstance().add(topic, SubscribeDao.STATUS_PENDING_UNSUBSCRIBE);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Error close connection", e);
            FirebaseCrash.report(e);
        }

    }

    /**
     * Connected: unsubscribes and deletes the DAO row right away. Offline: adds a single
     * pending-unsubscribe row for afterConnect.
     */
    public synchronized void unsubscribeProfile(final String idProfile) {

        try {
            final String topic = "profile/detail/" + idProfile;
            if (isConnected()) {
                mqtt.unsubscribe(topic);
                SubscribeDao.getInstance().remove(topic);
            } else {
                if (!SubscribeDao.getInstance().needUnsubscribeList().contains(topic)) {
                    SubscribeDao.getInstance().add(topic, SubscribeDao.STATUS_PENDING_UNSUBSCRIBE);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Error close connection", e);
            FirebaseCrash.report(e);
        }
    }


    /**
     * Only requests interruption; does nothing if no restore thread exists or it has already
     * finished.
     */
    public synchronized void interruptAfterConnect() {
        if (afterConnect != null && afterConnect.isAlive()) {
            afterConnect.interrupt();
        }
    }

    /**
     * Publishes a retained offline presence before disconnecting, because under MQTT a normal
     * disconnect does not fire the will. DISCONNECTING is set first so sends arriving during
     * shutdown are queued instead of published.
     */
    public synchronized void close() {
        Log.d(TAG, "start disconnect");
        try {
            interruptAfterConnect();

            if (isConnected()) {

                status = ConnectionStatus.DISCONNECTING;
                if (UserController.getInstance().getUser() != null && !AppUtils.isEmpty(UserController.getInstance().getUser().id)) {
                    Presence presence = new Presence();
                    presence.online = false;
                    presence.last = new Date();
                    presence.id = UserController.getInstance().getUser().id;

                    MqttMessage online = new MqttMessage(gson.toJson(presence).getBytes());
                    online.setRetained(true);
                    online.setQos(QoS);
                    mqtt.publish("profile/connection", online);
                }


                // Both outcomes end DISCONNECTED; the client object is kept, so a later connect()
                // reuses it.
                mqtt.disconnect(null, new IMqttActionListener() {
                    @Override
                    public void onSuccess(IMqttToken asyncActionToken) {
                        Log.d(TAG, "mqtt disconnect onSuccess");
                        status = ConnectionStatus.DISCONNECTED;
                    }

                    @Override
                    public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                        Log.e(TAG, "mqtt disconnect onFailure", exception);
                        status = ConnectionStatus.DISCONNECTED;
                    }
                });

            }
        } catch (NullPointerException e) {
            Log.e(TAG, "Closed connection", e);
            status = ConnectionStatus.DISCONNECTED;
        } catch (Exception e) {
            Log.e(TAG, "Error close connection", e);
            FirebaseCrash.report(e);
            status = ConnectionStatus.DISCONNECTED;
        }
    }


    /**
     * QoS 1, not retained; the message id comes from the MqttMessage overload.
     */
    public synchronized int send(String queue, String msg) {
        MqttMessage send = new MqttMessage(msg.getBytes());
        send.setQos(QoS);
        send.setRetained(false);
        return send(queue, send);
    }


    /**
     * Same as above but with a caller-chosen QoS, which the pending queue keeps for a later
     * resend.
     */
    public synchronized int send(String queue, String msg, final int qos) {
        MqttMessage send = new MqttMessage(msg.getBytes());
        send.setQos(qos);
        send.setRetained(false);
        return send(queue, send);
    }

    /**
     * Returns the client's message id when publishing, otherwise 0 (queued or failed). For
     * example, a send while DISCONNECTED adds one entry to pendingSend and calls reconnect(500).
     * Once afterConnect runs, the entry is published and removed. If reconnect's guard fails, the
     * entry just waits in the queue.
     */
    public synchronized int send(final String queue, final MqttMessage send) {

        Log.d(TAG, "send - " + queue + " : " + new String(send.getPayload()));
        try {

            if (isConnected()) {
                IMqttDeliveryToken token = mqtt.publish(queue, send, MyApplication.getAppContext(), new IMqttActionListener() {
                    @Override
                    public void onSuccess(IMqttToken iMqttToken) {
                        Log.d(TAG, "send mqtt.publish onSuccess");
                    }

                    @Override
                    public void onFailure(IMqttToken iMqttToken, Throwable throwable) {
                        // An asynchronous publish failure requeues the message for the next
                        // afterConnect pass.
                        Log.d(TAG, "send mqtt.publish onSuccess");
                        try {
                            pendingSend.add(new MqttPendingSend(send, queue));
                        } catch (Exception e) {
                            Log.e(TAG, "send mqtt.publish onSuccess", e);
                            FirebaseCrash.report(e);

                        }
                    }
                });
                return token.getMessageId();
            } else {
                pendingSend.add(new MqttPendingSend(send, queue));
                // Skipped while CONNECTING, because that attempt's afterConnect will flush the
                // queue.
                if (!status.equals(ConnectionStatus.CONNECTING)) reconnect(500);
            }


        } catch (Exception e) {
            // A publish that throws synchronously is also queued rather than lost.
            pendingSend.add(new MqttPendingSend(send, queue));
            Log.e(TAG, "send mqtt.publish onSuccess", e);
            FirebaseCrash.report(e);

        }
        return 0;
    }

    /**
     * Runs once UserController.init completes. When the user is not online it first connects in
     * sync mode, then stores the new token on the user through update, and finally calls
     * startDisconnect(30, false) so the background session does not stay open.
     */
    public static void onTokenRefresh() {
        UserController.getInstance().init(new UserController.CreateUserListener() {
            @Override
            public void onComplete() {
                // Get updated InstanceID token.
                String refreshedToken = FirebaseInstanceId.getInstance().getToken();
                if (!AppUtils.userOnline()) MQConnectionService.getInstance().connect(true);
                if (UserController.getInstance().getUser() != null) {
                    User user = UserController.getInstance().getUser();

                    user.userConfig.token = refreshedToken;
                    UserController.getInstance().update(user);
                    if (!AppUtils.userOnline()) {
                        PresenceController.getInstance().startDisconnect(30, false);
                    }
                }

                Log.d(TAG, "Refreshed token: " + refreshedToken);
            }
        });
    }

    /**
     * The push payload itself is not read here. The push only wakes a sync-mode connection, so
     * messages the broker kept for this session can arrive. When the user is not online,
     * startDisconnect(30, false) then winds it down again.
     */
    public static void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, "From: " + remoteMessage.getFrom());


        UserController.getInstance().init(new UserController.CreateUserListener() {
            @Override
            public void onComplete() {
                try {
                    if (!AppUtils.userOnline()) MQConnectionService.getInstance().connect(true);
                    if (UserController.getInstance().getUser() != null && !AppUtils.userOnline()) {
                        PresenceController.getInstance().startDisconnect(30, false);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "onMessageReceived", e);
                }
            }
        });


    }

}
