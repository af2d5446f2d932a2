package com.br.tallania.controller;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.br.tallania.ChatActivity;
import com.br.tallania.MyApplication;
import com.br.tallania.R;
import com.br.tallania.dao.BaseDao;
import com.br.tallania.dao.TalkDao;
import com.br.tallania.entity.MessageChat;
import com.br.tallania.entity.MessageTypeAudio;
import com.br.tallania.entity.MessageTypeImage;
import com.br.tallania.entity.TalkChat;
import com.br.tallania.entity.User;
import com.br.tallania.entity.type.MessageType;
import com.br.tallania.entity.type.StatusType;
import com.br.tallania.events.MessageUpdatedEvent;
import com.br.tallania.events.TalkAddedEvent;
import com.br.tallania.service.MQConnectionService;
import com.br.tallania.util.AppUtils;
import com.br.tallania.util.NotificationChat;
import com.br.tallania.util.SerialUtils;
import com.google.firebase.crash.FirebaseCrash;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

/**
 * Chat messages: stored in the mensagens table, sent app to app on message/&lt;peerId&gt; as
 * {"act":"message","msg":"&lt;MessageChat JSON&gt;"}, and their receipts.
 * <p>
 * A message I send carries idProfile = peer, idProfileFrom = me, id = idDeviceFrom = my row id.
 * The peer stores it with idProfile = sender, mine = false and id_servidor (and id_dvc_de) = the
 * sender's row id, and answers with the same message, status OTHER_RECEIVED (later
 * OTHER_VISUALIZED), on message/&lt;sender&gt;. A message whose idProfileFrom is my own id is
 * such a receipt for my row idDeviceFrom.
 * <p>
 * Statuses only move forward: SEND &lt; SENT &lt; OTHER_RECEIVED &lt; OTHER_VISUALIZED (the
 * update is conditional in SQL, so concurrent receipts cannot move one back).
 */
public class MessageController {

    private static final String TAG = "MessageController";

    private static MessageController instance;

    /**
     * Guards the check-then-insert of a received message, so a message delivered twice at once
     * is stored once.
     */
    private final Object receiveLock = new Object();

    private MessageController() {

    }

    public static synchronized MessageController getInstance() {
        if (instance == null) {
            instance = new MessageController();
        }
        return instance;
    }

    /**
     * Stores a message of the talk (all columns; url, url_thumb and size for an image) and
     * returns its row id, also set as the message's id (and, for my own message, as its
     * idDeviceFrom). When the talk is not stored yet it is created through TalkController.insert
     * (talk/create and the profile subscription). The talk's last message becomes this one.
     * Missing values are filled: idProfile from the talk, the date (now), idProfileFrom (me, for
     * my own message), the status (SEND for mine, OTHER_RECEIVED otherwise) and the type.
     * Returns 0 when nothing was stored.
     */
    public long insert(MessageChat m, TalkChat talk) {
        long id = 0;
        try {
            if (m == null) {
                return 0;
            }

            if (talk != null && talk.getIdProfile() != null) {
                if (m.getIdProfile() == null) {
                    m.setIdProfile(talk.getIdProfile());
                }

                TalkChat stored = TalkDao.getInstance().get(talk.getIdProfile());
                if (stored == null) {
                    // A talk object that still carries the id of a deleted row would only be
                    // updated by TalkController.insert, not stored again.
                    talk.setId(0);
                    TalkController.getInstance().insert(talk);
                } else if (talk.getId() <= 0) {
                    talk.setId(stored.getId());
                }
            }

            if (m.getDateSent() == null) {
                m.setDateSent(new Date());
            }
            if (m.isMine() && m.getIdProfileFrom() == null) {
                m.setIdProfileFrom(myId());
            }
            if (m.getStatus() == null) {
                m.setStatus(m.isMine() ? StatusType.SEND : StatusType.OTHER_RECEIVED);
            }
            if (m.getType() == null) {
                m.setType(typeOf(m));
            }

            id = insertRow(m, m.isMine() ? null : String.valueOf(m.getIdDeviceFrom()));
            if (id > 0) {
                m.setId(id);
                if (m.isMine() && m.getIdDeviceFrom() <= 0) {
                    m.setIdDeviceFrom(id);
                }
                if (m.getIdProfile() != null) {
                    TalkController.getInstance().updateLastMessage(m, false);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            FirebaseCrash.report(e);
        }
        return id;
    }

    /**
     * Publishes my message to the peer on message/&lt;talk.getIdProfile()&gt;. What goes out is a
     * copy in the protocol's shape: idProfile = peer, idProfileFrom = me, id = idDeviceFrom = my
     * row id, mine = true and status SENT (a SEND status is sent as SENT); m itself is not
     * changed. MQConnectionService keeps it until it can be delivered; its delivery comes back
     * through updateDelivery.
     */
    public void send(MessageChat m, TalkChat talk) {
        try {
            if (m == null) {
                return;
            }
            String peer = talk != null && talk.getIdProfile() != null ? talk.getIdProfile() : m.getIdProfile();
            if (peer == null) {
                Log.e(TAG, "send: no peer");
                return;
            }

            MessageChat out = SerialUtils.cloneObject(m);
            out.setIdProfile(peer);
            if (out.getIdProfileFrom() == null) {
                out.setIdProfileFrom(myId());
            }
            if (out.getIdDeviceFrom() <= 0) {
                out.setIdDeviceFrom(out.getId());
            }
            if (out.getId() <= 0) {
                out.setId(out.getIdDeviceFrom());
            }
            out.setMine(true);
            if (out.getStatus() == null || out.getStatus().equals(StatusType.SEND)) {
                out.setStatus(StatusType.SENT);
            }
            if (out.getType() == null) {
                out.setType(typeOf(out));
            }
            if (out.getDateSent() == null) {
                out.setDateSent(new Date());
            }

            publish(peer, out);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            FirebaseCrash.report(e);
        }
    }

    /**
     * A message that arrived on my topic (act "message"): a receipt for my own message when its
     * idProfileFrom is my id, otherwise a new message from the peer idProfileFrom.
     */
    public void received(MessageChat m) {
        try {
            if (m == null || AppUtils.isEmpty(m.getIdProfileFrom())) {
                return;
            }

            String me = myId();
            if (me == null) {
                // No profile yet: nothing can be addressed to it, and a receipt could not be told
                // from a message.
                Log.e(TAG, "message received before the profile exists, ignored");
            } else if (me.equals(m.getIdProfileFrom())) {
                receivedReceipt(m);
            } else {
                receivedMessage(m);
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            FirebaseCrash.report(e);
        }
    }

    /**
     * The delivery of a publish carrying a message: acts only for my own message (idProfileFrom is
     * me, status SEND or SENT; a receipt I sent has the peer as idProfileFrom and is skipped).
     * Its row goes from SEND to SENT, the chat and the talk are told (MessageUpdatedEvent with
     * the stored message, TalkController.updateLastMessage).
     */
    public void updateDelivery(MessageChat m) {
        try {
            if (m == null) {
                return;
            }
            String me = myId();
            if (me == null || !me.equals(m.getIdProfileFrom())) {
                return;
            }
            if (m.getStatus() != null && !m.getStatus().equals(StatusType.SEND)
                    && !m.getStatus().equals(StatusType.SENT)) {
                return;
            }

            long rowId = m.getIdDeviceFrom() > 0 ? m.getIdDeviceFrom() : m.getId();
            MessageChat row = get(rowId);
            if (row == null || !row.isMine()) {
                return;
            }

            raiseStatus(rowId, StatusType.SENT);
            row = get(rowId);
            if (row != null) {
                EventBus.getDefault().post(new MessageUpdatedEvent(row));
                TalkController.getInstance().updateLastMessage(row, false);
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            FirebaseCrash.report(e);
        }
    }

    /**
     * The messages of the talk with this profile, oldest first (image rows as MessageTypeImage,
     * audio rows as MessageTypeAudio).
     */
    public List<MessageChat> list(String idProfile) {
        List<MessageChat> list = new ArrayList<>();
        if (idProfile == null) {
            return list;
        }

        Cursor res = null;
        try {
            SQLiteDatabase db = BaseDao.getInstance().getWritableDatabase();
            res = db.query(BaseDao.MESSAGE_TABLE_NAME, null, BaseDao.MESSAGE_COLUMN_ID_PROFILE + " = ?",
                    new String[]{idProfile}, null, null,
                    BaseDao.MESSAGE_COLUMN_DATE_TIME + " ASC, " + BaseDao.MESSAGE_COLUMN_ID + " ASC");
            String me = myId();
            while (res.moveToNext()) {
                list.add(populateFromCursor(res, me));
            }
        } catch (Throwable t) {
            FirebaseCrash.report(t);
            Log.e(BaseDao.MESSAGE_TABLE_NAME, t.getMessage(), t);
        } finally {
            if (res != null) {
                res.close();
            }
        }
        return list;
    }

    /**
     * The stored message with this row id, or null.
     */
    public MessageChat get(long id) {
        if (id <= 0) {
            return null;
        }

        MessageChat m = null;
        Cursor res = null;
        try {
            SQLiteDatabase db = BaseDao.getInstance().getWritableDatabase();
            res = db.query(BaseDao.MESSAGE_TABLE_NAME, null, BaseDao.MESSAGE_COLUMN_ID + " = ?",
                    new String[]{String.valueOf(id)}, null, null, null, "1");
            if (res.moveToFirst()) {
                m = populateFromCursor(res, myId());
            }
        } catch (Throwable t) {
            FirebaseCrash.report(t);
            Log.e(BaseDao.MESSAGE_TABLE_NAME, t.getMessage(), t);
        } finally {
            if (res != null) {
                res.close();
            }
        }
        return m;
    }

    /**
     * Deletes every message of the talk with this profile. The talk row is left as it is.
     */
    public void cleanChat(String idProfile) {
        if (idProfile == null) {
            return;
        }
        try {
            SQLiteDatabase db = BaseDao.getInstance().getWritableDatabase();
            db.delete(BaseDao.MESSAGE_TABLE_NAME, BaseDao.MESSAGE_COLUMN_ID_PROFILE + " = ?", new String[]{idProfile});
        } catch (Throwable t) {
            FirebaseCrash.report(t);
            Log.e(BaseDao.MESSAGE_TABLE_NAME, t.getMessage(), t);
        }
    }

    /**
     * Marks a received message read: its row (and m) become OTHER_VISUALIZED and the receipt
     * OTHER_VISUALIZED goes to its sender. Nothing happens for my own message or one already
     * read.
     */
    public void updateReceivedMessage(MessageChat m) {
        try {
            if (m == null || m.isMine() || m.getId() <= 0) {
                return;
            }

            MessageChat row = get(m.getId());
            if (row == null || row.isMine() || row.getIdProfile() == null) {
                return;
            }

            if (raiseStatus(row.getId(), StatusType.OTHER_VISUALIZED)) {
                m.setStatus(StatusType.OTHER_VISUALIZED);
                row.setStatus(StatusType.OTHER_VISUALIZED);

                // Back in the shape the sender wrote it: to me, from the sender, its row id.
                MessageChat receipt = SerialUtils.cloneObject(row);
                receipt.setIdProfile(myId());
                receipt.setIdProfileFrom(row.getIdProfile());
                receipt.setIdDeviceFrom(row.getIdDeviceFrom());
                receipt.setId(row.getIdDeviceFrom());
                receipt.setMine(true);
                receipt.setStatus(StatusType.OTHER_VISUALIZED);
                publish(row.getIdProfile(), receipt);
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            FirebaseCrash.report(e);
        }
    }

    /**
     * Writes url, url_thumb and size of the image message's row, and its status when that moves
     * it forward.
     */
    public void updateImageDetails(MessageTypeImage m) {
        try {
            if (m == null || m.getId() <= 0) {
                return;
            }
            ContentValues contentValues = new ContentValues();
            contentValues.put(BaseDao.MESSAGE_COLUMN_URL, m.getUrl());
            contentValues.put(BaseDao.MESSAGE_COLUMN_URL_THUMB, m.getUrlThumb());
            contentValues.put(BaseDao.MESSAGE_COLUMN_SIZE, m.getSize());

            SQLiteDatabase db = BaseDao.getInstance().getWritableDatabase();
            db.update(BaseDao.MESSAGE_TABLE_NAME, contentValues, BaseDao.MESSAGE_COLUMN_ID + " = ?",
                    new String[]{String.valueOf(m.getId())});

            if (m.getStatus() != null) {
                raiseStatus(m.getId(), m.getStatus());
            }
        } catch (Throwable t) {
            FirebaseCrash.report(t);
            Log.e(BaseDao.MESSAGE_TABLE_NAME, t.getMessage(), t);
        }
    }

    /**
     * Deletes the image and its thumbnail from the storage server (local paths are ignored).
     */
    public void removeImageFromServer(MessageTypeImage m) {
        if (m == null) {
            return;
        }
        CloudStorageController.getInstance().deleteImage(m.getUrl());
        if (m.getUrlThumb() != null && !m.getUrlThumb().equals(m.getUrl())) {
            CloudStorageController.getInstance().deleteImage(m.getUrlThumb());
        }
    }

    /**
     * Builds a message from the current row of a cursor over the message table. idProfileFrom is
     * me (the given id) for my own rows and the peer for received ones. An image row whose url is
     * an existing local file comes back finished (progress 100).
     */
    public static MessageChat populateFromCursor(Cursor cursor, String myId) {
        boolean mine = getLong(cursor, BaseDao.MESSAGE_COLUMN_MINE) != 0;
        String text = getString(cursor, BaseDao.MESSAGE_COLUMN_MSG);

        MessageType type = MessageType.TEXT;
        int typeIndex = cursor.getColumnIndex(BaseDao.MESSAGE_COLUMN_TYPE);
        if (typeIndex >= 0 && !cursor.isNull(typeIndex)) {
            int t = cursor.getInt(typeIndex);
            if (t >= 0 && t < MessageType.values().length) {
                type = MessageType.values()[t];
            }
        }

        MessageChat m;
        if (MessageType.IMAGE.equals(type)) {
            MessageTypeImage image = new MessageTypeImage(text, mine);
            String url = getString(cursor, BaseDao.MESSAGE_COLUMN_URL);
            image.setUrl(url);
            image.setUrlThumb(getString(cursor, BaseDao.MESSAGE_COLUMN_URL_THUMB));
            image.setSize(getLong(cursor, BaseDao.MESSAGE_COLUMN_SIZE));
            if (url != null && url.startsWith("/") && new File(url).exists()) {
                image.setFinished(true);
                image.setProgress(100);
            }
            m = image;
        } else if (MessageType.AUDIO.equals(type)) {
            m = new MessageTypeAudio();
        } else {
            m = new MessageChat(text, mine);
        }

        m.setMessage(text);
        m.setMine(mine);
        m.setType(type);
        m.setId(getLong(cursor, BaseDao.MESSAGE_COLUMN_ID));
        String idProfile = getString(cursor, BaseDao.MESSAGE_COLUMN_ID_PROFILE);
        m.setIdProfile(idProfile);
        m.setIdProfileFrom(mine ? myId : idProfile);

        long idDeviceFrom = parseLong(getString(cursor, BaseDao.MESSAGE_COLUMN_ID_DEVICE_FROM));
        if (idDeviceFrom <= 0) {
            idDeviceFrom = parseLong(getString(cursor, BaseDao.MESSAGE_COLUMN_ID_SERVER));
        }
        if (idDeviceFrom <= 0 && mine) {
            idDeviceFrom = m.getId();
        }
        m.setIdDeviceFrom(idDeviceFrom);

        int statusIndex = cursor.getColumnIndex(BaseDao.MESSAGE_COLUMN_STATUS);
        if (statusIndex >= 0 && !cursor.isNull(statusIndex)) {
            int s = cursor.getInt(statusIndex);
            if (s >= 0 && s < StatusType.values().length) {
                m.setStatus(StatusType.values()[s]);
            }
        }
        if (m.getStatus() == null) {
            m.setStatus(mine ? StatusType.SEND : StatusType.OTHER_RECEIVED);
        }

        int dateIndex = cursor.getColumnIndex(BaseDao.MESSAGE_COLUMN_DATE_TIME);
        if (dateIndex >= 0 && !cursor.isNull(dateIndex)) {
            m.setDateSent(new Date(cursor.getLong(dateIndex)));
        }
        return m;
    }

    /**
     * A receipt for my own row idDeviceFrom: its status moves forward (never back), then the
     * talk's last message and the chat are refreshed.
     */
    private void receivedReceipt(MessageChat m) {
        StatusType status = m.getStatus();
        if (status == null || !(status.equals(StatusType.OTHER_RECEIVED) || status.equals(StatusType.OTHER_VISUALIZED))) {
            return;
        }

        long rowId = m.getIdDeviceFrom() > 0 ? m.getIdDeviceFrom() : m.getId();
        MessageChat row = get(rowId);
        if (row == null || !row.isMine()) {
            return;
        }
        // The receipt must come from the talk the row belongs to.
        if (m.getIdProfile() != null && row.getIdProfile() != null && !row.getIdProfile().equals(m.getIdProfile())) {
            return;
        }

        if (raiseStatus(rowId, status)) {
            row = get(rowId);
            if (row != null) {
                TalkController.getInstance().updateLastMessage(row, false);
                EventBus.getDefault().post(new MessageUpdatedEvent(row));
            }
        }
    }

    /**
     * A new message from the peer idProfileFrom: dropped when the peer is blocked, ignored when
     * already stored (same sender and id_servidor); otherwise stored (talk created if needed) and
     * the receipt OTHER_RECEIVED sent back. When its chat is open (ChatActivity.CHAT_OPENED_ID,
     * app in front) it is marked read and posted (MessageUpdatedEvent); else it counts as unread
     * on its talk and a notification is shown.
     */
    private void receivedMessage(MessageChat m) {
        final String from = m.getIdProfileFrom();

        if (BlockProfileController.getInstance().verifyBlocked(from)) {
            Log.d(TAG, "message from a blocked profile dropped");
            return;
        }

        if (m.getType() == null) {
            m.setType(typeOf(m));
        }
        MessageChat local = SerialUtils.cloneObject(m);
        synchronized (receiveLock) {
            if (m.getIdDeviceFrom() > 0 && existsReceived(from, m.getIdDeviceFrom())) {
                Log.d(TAG, "message already stored");
                return;
            }

            if (TalkDao.getInstance().get(from) == null) {
                createTalk(from);
            }

            local.setIdProfile(from);
            local.setIdProfileFrom(from);
            local.setMine(false);
            local.setStatus(StatusType.OTHER_RECEIVED);
            // Its arrival time here: the sender's clock differs and Gson drops the milliseconds, so
            // the sender's date could put a reply above the message it answers.
            local.setDateSent(new Date());
            if (local instanceof MessageTypeImage) {
                MessageTypeImage image = (MessageTypeImage) local;
                image.setStarted(false);
                image.setFinished(false);
                image.setFailed(false);
                image.setProgress(0);
            }

            long id = insertRow(local, String.valueOf(m.getIdDeviceFrom()));
            if (id <= 0) {
                return;
            }
            local.setId(id);
        }

        // The receipt: the message as the sender wrote it, with the new status.
        MessageChat receipt = SerialUtils.cloneObject(m);
        receipt.setStatus(StatusType.OTHER_RECEIVED);
        publish(from, receipt);

        if (from.equals(ChatActivity.CHAT_OPENED_ID) && AppUtils.userOnline()) {
            // The chat with the sender is on screen: the message is read at once (row and m
            // OTHER_VISUALIZED, receipt sent); a later updateReceivedMessage for it does nothing.
            TalkController.getInstance().updateLastMessage(local, false);
            updateReceivedMessage(local);
            EventBus.getDefault().post(new MessageUpdatedEvent(local));
        } else {
            TalkController.getInstance().updateLastMessage(local, true);
            TalkChat talk = TalkDao.getInstance().get(from);
            NotificationChat.showMessageNotification(local, talk);
        }
    }

    /**
     * A talk for a sender I have none with. Its details are not known here: the nick is a
     * placeholder until the retained profile/detail/&lt;id&gt; (subscribed here) fills them in.
     */
    private void createTalk(String idProfile) {
        TalkChat talk = new TalkChat();
        talk.setIdProfile(idProfile);
        try {
            talk.setNick(MyApplication.getAppContext().getResources().getText(R.string.anonymous).toString());
        } catch (Exception e) {
            talk.setNick("");
        }
        talk.setGender("");
        talk.setImageProfile("");
        talk.setImageProfileThumb("");
        talk.setStatus(StatusType.SENT);
        TalkDao.getInstance().insert(talk);

        MQConnectionService.getInstance().subscribeProfile(idProfile);
        EventBus.getDefault().post(new TalkAddedEvent(TalkDao.getInstance().get(idProfile)));
    }

    private boolean existsReceived(String from, long idDeviceFrom) {
        boolean exists = false;
        Cursor res = null;
        try {
            SQLiteDatabase db = BaseDao.getInstance().getWritableDatabase();
            res = db.query(BaseDao.MESSAGE_TABLE_NAME, new String[]{BaseDao.MESSAGE_COLUMN_ID},
                    BaseDao.MESSAGE_COLUMN_ID_PROFILE + " = ? AND " + BaseDao.MESSAGE_COLUMN_ID_SERVER + " = ? AND "
                            + BaseDao.MESSAGE_COLUMN_MINE + " = ?",
                    new String[]{from, String.valueOf(idDeviceFrom), "0"}, null, null, null, "1");
            exists = res.moveToFirst();
        } catch (Throwable t) {
            FirebaseCrash.report(t);
            Log.e(BaseDao.MESSAGE_TABLE_NAME, t.getMessage(), t);
        } finally {
            if (res != null) {
                res.close();
            }
        }
        return exists;
    }

    /**
     * Inserts the row; for my own message id_dvc_de is its own row id, otherwise the sender's
     * (idDeviceFrom), which also goes into id_servidor.
     */
    private long insertRow(MessageChat m, String serverId) {
        long id = 0;
        try {
            ContentValues contentValues = new ContentValues();
            contentValues.put(BaseDao.MESSAGE_COLUMN_ID_PROFILE, m.getIdProfile());
            contentValues.put(BaseDao.MESSAGE_COLUMN_MSG, m.getMessage());
            contentValues.put(BaseDao.MESSAGE_COLUMN_MINE, m.isMine() ? 1 : 0);
            contentValues.put(BaseDao.MESSAGE_COLUMN_STATUS, m.getStatus() != null ? m.getStatus().ordinal() : 0);
            contentValues.put(BaseDao.MESSAGE_COLUMN_DATE_TIME,
                    m.getDateSent() != null ? m.getDateSent().getTime() : System.currentTimeMillis());
            contentValues.put(BaseDao.MESSAGE_COLUMN_TYPE, m.getType() != null ? m.getType().ordinal() : 0);
            if (serverId != null) {
                contentValues.put(BaseDao.MESSAGE_COLUMN_ID_SERVER, serverId);
            }
            if (m.getIdDeviceFrom() > 0) {
                contentValues.put(BaseDao.MESSAGE_COLUMN_ID_DEVICE_FROM, String.valueOf(m.getIdDeviceFrom()));
            }
            if (m instanceof MessageTypeImage) {
                MessageTypeImage image = (MessageTypeImage) m;
                contentValues.put(BaseDao.MESSAGE_COLUMN_URL, image.getUrl());
                contentValues.put(BaseDao.MESSAGE_COLUMN_URL_THUMB, image.getUrlThumb());
                contentValues.put(BaseDao.MESSAGE_COLUMN_SIZE, image.getSize());
            }

            SQLiteDatabase db = BaseDao.getInstance().getWritableDatabase();
            id = db.insert(BaseDao.MESSAGE_TABLE_NAME, null, contentValues);

            if (id > 0 && m.isMine() && m.getIdDeviceFrom() <= 0) {
                ContentValues device = new ContentValues();
                device.put(BaseDao.MESSAGE_COLUMN_ID_DEVICE_FROM, String.valueOf(id));
                db.update(BaseDao.MESSAGE_TABLE_NAME, device, BaseDao.MESSAGE_COLUMN_ID + " = ?",
                        new String[]{String.valueOf(id)});
            }
        } catch (Throwable t) {
            FirebaseCrash.report(t);
            Log.e(BaseDao.MESSAGE_TABLE_NAME, t.getMessage(), t);
        }
        return id;
    }

    /**
     * Sets the row's status only when that moves it forward (or it had none). True when the row
     * changed.
     */
    private boolean raiseStatus(long id, StatusType status) {
        if (id <= 0 || status == null) {
            return false;
        }
        try {
            ContentValues contentValues = new ContentValues();
            contentValues.put(BaseDao.MESSAGE_COLUMN_STATUS, status.ordinal());

            SQLiteDatabase db = BaseDao.getInstance().getWritableDatabase();
            int updated = db.update(BaseDao.MESSAGE_TABLE_NAME, contentValues,
                    BaseDao.MESSAGE_COLUMN_ID + " = ? AND (" + BaseDao.MESSAGE_COLUMN_STATUS + " IS NULL OR "
                            + BaseDao.MESSAGE_COLUMN_STATUS + " < ?)",
                    new String[]{String.valueOf(id), String.valueOf(status.ordinal())});
            return updated > 0;
        } catch (Throwable t) {
            FirebaseCrash.report(t);
            Log.e(BaseDao.MESSAGE_TABLE_NAME, t.getMessage(), t);
        }
        return false;
    }

    /**
     * Publishes {"act":"message","msg":"&lt;message JSON&gt;"} on message/&lt;to&gt;.
     */
    private void publish(String to, MessageChat m) {
        try {
            JSONObject payload = new JSONObject();
            payload.put("act", "message");
            payload.put("msg", AppUtils.gson().toJson(m));
            MQConnectionService.getInstance().send("message/" + to, payload.toString());
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            FirebaseCrash.report(e);
        }
    }

    private static MessageType typeOf(MessageChat m) {
        if (m instanceof MessageTypeImage) {
            return MessageType.IMAGE;
        } else if (m instanceof MessageTypeAudio) {
            return MessageType.AUDIO;
        }
        return MessageType.TEXT;
    }

    /**
     * My user id: the loaded user's, else the stored device_id setting; null when neither is
     * known yet.
     */
    private static String myId() {
        User user = UserController.getInstance().getUser();
        if (user != null && !AppUtils.isEmpty(user.id)) {
            return user.id;
        }
        String stored = ConfigController.getInstance().getConfig("device_id");
        return AppUtils.isEmpty(stored) ? null : stored;
    }

    private static long parseLong(String value) {
        if (value == null || value.trim().isEmpty()) {
            return 0;
        }
        try {
            return Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static String getString(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        return index >= 0 && !cursor.isNull(index) ? cursor.getString(index) : null;
    }

    private static long getLong(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        return index >= 0 && !cursor.isNull(index) ? cursor.getLong(index) : 0;
    }
}
