/*
 * Keeps one in-memory profile for the device user, rebuilds it from key-value entries stored
 * through ConfigController, and pushes changes to the server over MQConnectionService topics. On
 * init, a stored nick means the profile is read locally, any pending migration is sent and the
 * push token is refreshed. Without a stored nick, a default profile goes to profile/create with a
 * WaitAsynEvent, and the user field stays null until updateLocalUser or onUpdate sets it. update,
 * updateToken and onUpdate pair local writes with server messages, and EventBus events tell
 * listeners the profile changed or is banned.
 */
package com.br.tallania.controller;

import android.content.Context;
import android.preference.PreferenceManager;
import android.util.Log;

import com.br.tallania.MyApplication;
import com.br.tallania.R;
import com.br.tallania.dao.TalkDao;
import com.br.tallania.entity.TalkChat;
import com.br.tallania.entity.User;
import com.br.tallania.entity.UserConfig;
import com.br.tallania.entity.UserDetail;
import com.br.tallania.entity.WaitAsynEvent;
import com.br.tallania.events.BannedEvent;
import com.br.tallania.events.MigrateEvent;
import com.br.tallania.events.UpdateMeEvent;
import com.br.tallania.service.MQConnectionService;
import com.br.tallania.util.AppUtils;
import com.br.tallania.util.NotificationChat;
import com.google.firebase.crash.FirebaseCrash;
import com.google.firebase.iid.FirebaseInstanceId;

import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

public class UserController {

    private static final String TAG = "UserController";

    /**
     * Created lazily on the first getInstance call, with no locking.
     */
    private static UserController instance;

    /**
     * Null until init finds a stored profile or updateLocalUser or onUpdate sets it, so the public
     * checks below guard against null before reading it.
     */
    private User user;

    private UserController() {

    }

    public static UserController getInstance() {
        if (instance == null) {
            instance = new UserController();
        }

        return instance;
    }

    public User getUser() {
        return user;
    }

    public void init() {
        init(new CreateUserListener() {
            @Override
            public void onComplete() {
                //nothing to do...
            }
        });
    }

    /**
     * The listener fires only when a profile is already in memory or stored locally; in the create
     * branch it is never called from here.
     */
    public void init(final CreateUserListener listener) {
        if (user == null) {
            if (haveLocalDetail()) {
                user = getLocalUser();
                verifyMigrate();
                // The listener runs before verifyToken, so a token refresh happens after the
                // caller has been told the user is ready.
                listener.onComplete();

                verifyToken();
            } else {
               synchronizeOrCreateProfile();
            }
        } else {
            listener.onComplete();
        }
    }

    private void verifyMigrate() {
        try {
           String needMigrate = ConfigController.getInstance().getConfig("need_migrate");
            // Comparing from the literal side keeps a null config value from throwing.
            if ("true".equals(needMigrate)) {
                EventBus.getDefault().post(new MigrateEvent(false));

                MQConnectionService.getInstance().send("profile/migrate", AppUtils.gson().toJson(user));
                sendTalksMigrate(0);


                // The flag is cleared only if both sends finish without an exception, so a failure
                // leaves it "true" and the migration is retried on the next init.
                ConfigController.getInstance().insert("need_migrate", "false");
            }
        } catch (Exception e) {
            FirebaseCrash.report(e);
            Log.e(TAG, e.getMessage(), e);
        }
    }

    // Sends the talks in pages of 200, recursing while a full page was read
    private void sendTalksMigrate(int from) throws Exception {
        // Reads a page of up to 200 talks starting at offset from; for 450 talks the calls use
        // offsets 0, 200 and 400, and the last page of 50 ends the recursion. For exactly 400
        // talks, a third call at 400 sends an empty talks array.
        List<TalkChat> talkChats  = TalkDao.getInstance().listFromDatabase(false, 200, from);

        JSONObject send = new JSONObject();

        send.put("idProfile", user.id);

        JSONArray sendTalks = new JSONArray();

        TalkChat talk;
        for(int i =0; i< talkChats.size(); i++) {
           talk = talkChats.get(i);

            JSONObject t = new JSONObject();
            // Each entry uses short keys: t holds the talk's profile id and f its favourite flag.
            t.put("t", talk.getIdProfile());
            t.put("f", talk.isFavorite());

            sendTalks.put(t);
        }

        send.put("talks", sendTalks);

        MQConnectionService.getInstance().send("talk/migrate", send.toString());

        if (talkChats.size() >= 200) {
            sendTalksMigrate(talkChats.size() + from);
        }
    }

    private void verifyToken() {
        // getToken may return null; the stored token then becomes null and nothing is sent, so the
        // comparison repeats on the next init.
        if (user.userConfig.token == null || !user.userConfig.token.equalsIgnoreCase(FirebaseInstanceId.getInstance().getToken())) {
            user.userConfig.token = FirebaseInstanceId.getInstance().getToken();
            if (user.userConfig.token != null) {
                updateToken(user);
            }
        }
    }

    public void synchronizeOrCreateProfile() {
        User defaultUser = createDefault();

        // Posted before the create request so listeners can wait for the server's reply.
        EventBus.getDefault().post(new WaitAsynEvent());
        MQConnectionService.getInstance().send("profile/create", AppUtils.gson().toJson(defaultUser));
    }

    private User createDefault() {
        User user = new User();
        // The device id becomes the profile id; the remaining fields are fixed starting values,
        // with an age of 18 and a search range of 18 to 45.
        user.id = AppUtils.getDeviceId();
        user.lastUpdate = System.currentTimeMillis();

        UserDetail detail = new UserDetail();
        detail.imgProfile = "";
        detail.imgProfileThumb = "";
        detail.nick = MyApplication.getAppContext().getResources().getText(R.string.anonymous).toString();
        detail.age = 18;
        detail.gender = "H";
        detail.country = Locale.getDefault().getDisplayCountry();
        detail.language = Locale.getDefault().getDisplayLanguage();
        user.userDetail = detail;

        UserConfig config = new UserConfig();
        config.genderSearch = "O";
        config.banned = false;
        config.ageFrom = 18;
        config.ageTo = 45;
        config.versionCode = -1;
        config.token = FirebaseInstanceId.getInstance().getToken();
        config.prefNotification = true;
        user.userConfig = config;

        return user;
    }

    public boolean haveLocalDetail() {
        // A non-empty "apelido" entry, which updateLocalDetail writes, counts as a stored profile.
        return !ConfigController.getInstance().getConfig("apelido").isEmpty();
    }



    public void updateLocalUser(User u) {
        ConfigController conf = ConfigController.getInstance();

        // Falls back to the device id when the incoming profile carries no id.
        if (u.id != null && !u.id.isEmpty()) {
            conf.insert("device_id", u.id);
        } else {
            conf.insert("device_id", AppUtils.getDeviceId());
        }

        updateLocalConfig(u.userConfig);
        updateLocalDetail(u.userDetail);

        // The in-memory user is replaced only after both config and detail are written.
        user = u;
    }

    public void updateLocalConfig(UserConfig config) {
        ConfigController conf = ConfigController.getInstance();
        conf.insert("idade_de", String.valueOf(config.ageFrom));
        conf.insert("idade_ate", String.valueOf(config.ageTo));
        conf.insert("banned", String.valueOf(config.banned));
        // Times are stored as the decimal string of a long in milliseconds; getLocalUserConfig
        // parses them back with Long.parseLong, so the key names here must match its reads.
        conf.insert("banned_time", String.valueOf(config.bannedTime));
        conf.insert("img_blocked", String.valueOf(config.editImageBlocked));
        conf.insert("img_blocked_time", String.valueOf(config.editImageBlockedTime));

        conf.insert("sexo_search", config.genderSearch);

        conf.insert("token", config.token);

        // String.valueOf writes the numbers, and they are read back only when the longitude entry
        // is non-empty.
        conf.insert("longitude", String.valueOf(config.longitude));
        conf.insert("latitude", String.valueOf(config.latitude));
    }


    public void updateLocalDetail(UserDetail detail) {
        ConfigController conf = ConfigController.getInstance();
        conf.insert("imagem_perfil_thumb", detail.imgProfileThumb);
        conf.insert("imagem_perfil", detail.imgProfile);
        conf.insert("idade", String.valueOf(detail.age));

        conf.insert("language", detail.language);
        conf.insert("country", detail.country);

        conf.insert("sexo", detail.gender);
        // Written last; haveLocalDetail tests this key to decide whether a stored profile exists.
        conf.insert("apelido", detail.nick);
    }

    public User getLocalUser() {
        ConfigController conf = ConfigController.getInstance();

        User u = new User();
        u.id = conf.getConfig("device_id");
        // Regenerates and stores the device id when none was saved, then reads it back so u.id
        // matches the stored value.
        if (AppUtils.isEmpty(u.id)) {
            conf.insert("device_id", AppUtils.getDeviceId());
            u.id =  conf.getConfig("device_id");
        }

        u.userConfig = getLocalUserConfig();
        u.userDetail = getLocalUserDetail();

        Context context = MyApplication.getAppContext();
        // prefNotification lives in the default shared preferences, defaulting to true.
        boolean prefNotify = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("prefNotificacao", true);
        u.userConfig.prefNotification = prefNotify; // not among the stored keys

        // Refreshes the token only while notifications are on. When init calls this, the user
        // field is still null, so update(u) does nothing, and the later verifyToken call does the
        // sending.
        if (prefNotify) {
            if (u.userConfig.token == null || u.userConfig.token.isEmpty()) {
                u.userConfig.token = FirebaseInstanceId.getInstance().getToken();
                if (u.userConfig.token != null) {
                    update(u);
                }
            } else if (!u.userConfig.token.equalsIgnoreCase(FirebaseInstanceId.getInstance().getToken())) {
                u.userConfig.token = FirebaseInstanceId.getInstance().getToken();
                if (u.userConfig.token != null) {
                    update(u);
                }
            }
        }

        return u;
    }

    public UserDetail getLocalUserDetail() {
        ConfigController conf = ConfigController.getInstance();
        UserDetail detail = new UserDetail();
        detail.imgProfileThumb = conf.getConfig("imagem_perfil_thumb");
        detail.imgProfile = conf.getConfig("imagem_perfil");
        // Integer.parseInt throws on a missing or non-numeric stored value; nothing here catches
        // it, so the error reaches the caller.
        detail.age = Integer.parseInt(conf.getConfig("idade"));
        detail.language = conf.getConfig("language");
        detail.country = conf.getConfig("country");
        detail.gender = conf.getConfig("sexo");
        detail.nick = conf.getConfig("apelido");

        return detail;
    }

    public UserConfig getLocalUserConfig() {
        ConfigController conf = ConfigController.getInstance();
        UserConfig config = new UserConfig();
        config.ageFrom = Integer.parseInt(conf.getConfig("idade_de"));
        config.ageTo = Integer.parseInt(conf.getConfig("idade_ate"));
        config.banned = Boolean.parseBoolean(conf.getConfig("banned"));
        config.bannedTime = Long.parseLong(conf.getConfig("banned_time"));
        config.editImageBlocked = Boolean.parseBoolean(conf.getConfig("img_blocked"));
        config.editImageBlockedTime = Long.parseLong(conf.getConfig("img_blocked_time"));

        config.genderSearch = conf.getConfig("sexo_search");
        config.token = conf.getConfig("token");

        // Location is optional; both coordinates are read only when a longitude was stored.
        if (!conf.getConfig("longitude").isEmpty()) {
            config.longitude = Double.valueOf(conf.getConfig("longitude"));
            config.latitude = Double.valueOf(conf.getConfig("latitude"));
        }

        return config;
    }

    /**
     * Returns true only while the block time is still in the future. If editImageBlockedTime is
     * one second in the past, now.after is true, so the flag is cleared, update sends it, and
     * false is returned.
     */
    public boolean verifyEditImageBlocked() {
        boolean blocked = false;

        try {
            if (user != null && user.userConfig != null && user.userConfig.editImageBlocked) {
                Date hora = new Date(user.userConfig.editImageBlockedTime);

                Date now = new Date();

                if (now.after(hora)) {
                    user.userConfig.editImageBlocked = false;

                    update(user);
                } else {
                    blocked = true;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            FirebaseCrash.report(e);
        }

        return blocked;
    }

    public void verifyAppBannedOrBloqued() {
        // Sends only the raw id bytes to profile/check, with QoS 1 (at least once) and no retained
        // copy, when the user is banned or image-blocked.
        if (user != null && user.userConfig != null && !AppUtils.isEmpty(user.id) && (user.userConfig.banned || user.userConfig.editImageBlocked)) {
            MqttMessage msg = new MqttMessage(user.id.getBytes());
            msg.setQos(1);
            msg.setRetained(false);
            MQConnectionService.getInstance().send("profile/check", msg);
        }
    }

    /**
     * Returns true for any stored banned flag whatever bannedTime holds; broadcast only decides
     * whether BannedEvent is posted.
     */
    public boolean verifyAppBanned(boolean broadcast) {
        try {
            Log.d(TAG, "verifyAppBanned");
            if (user != null && user.userConfig != null && user.userConfig.banned) {
                if (broadcast) {
                    EventBus.getDefault().post(new BannedEvent());
                }

                return true;
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            FirebaseCrash.report(e);
        }

        return false;
    }

    public void removeToken() {
        Context context = MyApplication.getAppContext();
        boolean prefNotify = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("prefNotificacao", true);

        // Only syncs prefNotification with the shared preference, sending update when the two
        // differ; update itself rewrites the token from Firebase.
        if (user != null && user.userConfig != null && user.userConfig.prefNotification != prefNotify) {
            user.userConfig.prefNotification = prefNotify;
            update(user);
        }
    }

    //Quando atualiza do servidor
    public void onUpdate(User userModify) {
        try {
            // The field is replaced before the local writes, so an exception in a later step still
            // leaves the new profile in memory.
            user = userModify;
            updateLocalDetail(userModify.userDetail);
            updateLocalConfig(userModify.userConfig);

            // The evaluation notification shows only while an image block is still running and the
            // user is not banned.
            if (user.userConfig.editImageBlocked && !user.userConfig.banned) {
                if (user.userConfig.editImageBlockedTime > System.currentTimeMillis())
                NotificationChat.showEvalProfileNotification();
            }

            if (user.userConfig.banned) {
                // BannedEvent is posted only while bannedTime is in the future; an expired ban
                // keeps its stored flag but is not broadcast here.
                if (user.userConfig.bannedTime > System.currentTimeMillis())
                verifyAppBanned(true);
            }

            Context context = MyApplication.getAppContext();
            boolean prefNotify = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("prefNotificacao", true);

            // Same token refresh as getLocalUser, but via updateToken, which stores and sends only
            // the token change instead of rewriting every key.
            if (prefNotify) {
                if (user.userConfig.token == null || user.userConfig.token.isEmpty()) {
                    user.userConfig.token = FirebaseInstanceId.getInstance().getToken();
                    if (user.userConfig.token != null) {
                        updateToken(user);
                    }
                } else if (!user.userConfig.token.equalsIgnoreCase(FirebaseInstanceId.getInstance().getToken())) {
                    user.userConfig.token = FirebaseInstanceId.getInstance().getToken();
                    if (user.userConfig.token != null) {
                        updateToken(user);
                    }
                }
            }

            // Posted only if every step above succeeded; an exception skips it.
            EventBus.getDefault().post(new UpdateMeEvent());
        } catch (Exception e) {
            FirebaseCrash.log("Falha ao atualizar userdetail");
            FirebaseCrash.report(e);
            Log.e(TAG, "erro atualizar user chield", e);
        }
    }

    public void update(User u) {
        // Does nothing when no profile is in memory yet.
        if (u != null && user != null) {
            if (AppUtils.isEmpty(user.id)) {
                user.id = AppUtils.getDeviceId();
            }

            // The outgoing profile always takes the in-memory id, whatever id u carried.
            u.id = user.id;

            // Token, versionCode, country and language are overwritten from Firebase and the
            // current locale, even if the token is null.
            u.userConfig.token = FirebaseInstanceId.getInstance().getToken();
            u.userConfig.versionCode = -1;
            u.userDetail.country = Locale.getDefault().getDisplayCountry();
            u.userDetail.language = Locale.getDefault().getDisplayLanguage();
            // Persisted locally and made current before the message is sent.
            updateLocalUser(u);
            String json = AppUtils.gson().toJson(u);
            MqttMessage msg = new MqttMessage(json.getBytes());
            msg.setQos(1);
            msg.setRetained(false);
            MQConnectionService.getInstance().send("profile/update", msg);
            EventBus.getDefault().post(new UpdateMeEvent());
        }

    }

    public void updateToken(User u) {
        ConfigController conf = ConfigController.getInstance();
        conf.insert("token", u.userConfig.token);
        // Needs a non-null user field; the message carries the in-memory user, not u, which are
        // the same object when callers pass user.
        user.userConfig.token = u.userConfig.token;

        MqttMessage msg = new MqttMessage(AppUtils.gson().toJson(user).getBytes());
        msg.setQos(1);
        msg.setRetained(false);
        MQConnectionService.getInstance().send("profile/update", msg);
    }

    /**
     * Callback for init once a profile is available.
     */
    public interface CreateUserListener {
        public void onComplete();
    }

}
