package com.br.tallania.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.br.tallania.controller.MessageController;
import com.br.tallania.entity.MessageChat;
import com.br.tallania.entity.TalkChat;
import com.br.tallania.entity.UnreadCount;
import com.br.tallania.entity.type.StatusType;
import com.google.firebase.crash.FirebaseCrash;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the talks (one row per profile talked to) in the conversa table.
 * <p>
 * Every read comes from the table, so no in-memory copy can go stale: the lists and talks handed
 * out are new objects on each call and changing them changes nothing stored until one of the
 * write methods is called. clean() is the reset point MainActivity calls at start.
 * <p>
 * All methods are synchronized on the instance, so a check followed by a write (insert, the last
 * message update) cannot interleave with another thread's.
 */
public class TalkDao {

    private static final String TAG = "TalkDao";

    private static TalkDao instance = null;

    private TalkDao() {

    }

    public static synchronized TalkDao getInstance() {
        if (instance == null) {
            instance = new TalkDao();
        }
        return instance;
    }

    /**
     * The reset point MainActivity calls at start. This DAO holds no talks in memory (every read
     * goes to the table), so there is nothing stale to drop.
     */
    public synchronized void clean() {
        Log.d(TAG, "clean");
    }

    /**
     * Builds a talk from the current row of a cursor over the talk table (the search cursor
     * included). The last message itself is not loaded here, only its id.
     */
    public TalkChat populateFromCursor(Cursor cursor) {
        TalkChat t = new TalkChat();
        t.setId(getLong(cursor, BaseDao.TALK_COLUMN_ID));
        t.setIdProfile(getString(cursor, BaseDao.TALK_COLUMN_ID_PROFILE));
        t.setNick(getString(cursor, BaseDao.TALK_COLUMN_NICK));
        t.setAge((int) getLong(cursor, BaseDao.TALK_COLUMN_AGE));
        t.setGender(getString(cursor, BaseDao.TALK_COLUMN_GENDER));
        t.setImageProfile(getString(cursor, BaseDao.TALK_COLUMN_IMAGE_PROFILE));
        t.setImageProfileThumb(getString(cursor, BaseDao.TALK_COLUMN_IMAGE_PROFILE_THUMB));
        t.setLastUpdate(getLong(cursor, BaseDao.TALK_COLUMN_LAST_UPDATE));
        t.setLastMessageId(getLong(cursor, BaseDao.TALK_COLUMN_LAST_MESSAGE_ID));
        t.setNews(getLong(cursor, BaseDao.TALK_COLUMN_UNREAD));
        t.setBlocked(getLong(cursor, BaseDao.TALK_COLUMN_BLOCKED) != 0);
        t.setFavorite(getLong(cursor, BaseDao.TALK_COLUMN_FAVORITE) != 0);

        int statusIndex = cursor.getColumnIndex(BaseDao.TALK_COLUMN_STATUS);
        if (statusIndex >= 0 && !cursor.isNull(statusIndex)) {
            int status = cursor.getInt(statusIndex);
            if (status >= 0 && status < StatusType.values().length) {
                t.setStatus(StatusType.values()[status]);
            }
        }
        return t;
    }

    /**
     * Talks whose nick contains the query (a plain text match: % and _ in it are not wildcards),
     * newest first, with an "_id" column for a CursorAdapter. A null or empty query gives every
     * talk. The caller owns (and closes) the cursor; a failure gives null.
     */
    public synchronized Cursor search(String query) {
        try {
            SQLiteDatabase db = BaseDao.getInstance().getWritableDatabase();
            String sql = "SELECT " + BaseDao.TALK_COLUMN_ID + " AS _id, * FROM " + BaseDao.TALK_TABLE_NAME;
            String[] args = null;
            if (query != null && !query.trim().isEmpty()) {
                sql += " WHERE " + BaseDao.TALK_COLUMN_NICK + " LIKE ? ESCAPE '\\'";
                args = new String[]{"%" + escapeLike(query.trim()) + "%"};
            }
            sql += " ORDER BY " + BaseDao.TALK_COLUMN_LAST_UPDATE + " DESC, " + BaseDao.TALK_COLUMN_ID + " DESC";
            return db.rawQuery(sql, args);
        } catch (Throwable t) {
            FirebaseCrash.report(t);
            Log.e(BaseDao.TALK_TABLE_NAME, t.getMessage(), t);
        }
        return null;
    }

    /**
     * A page of talks, newest (last_update) first, each with its last message loaded. from is the
     * number of talks skipped.
     */
    public synchronized List<TalkChat> listFromDatabase(boolean favoritesOnly, int limit, int from) {
        List<TalkChat> list = new ArrayList<>();

        Cursor res = null;
        try {
            SQLiteDatabase db = BaseDao.getInstance().getWritableDatabase();
            String selection = null;
            String[] args = null;
            if (favoritesOnly) {
                selection = BaseDao.TALK_COLUMN_FAVORITE + " = ?";
                args = new String[]{"1"};
            }
            String limitClause = null;
            if (limit > 0) {
                limitClause = Math.max(from, 0) + "," + limit;
            } else if (from > 0) {
                // The framework accepts only digits here ("offset,count"), so no "-1" for all.
                limitClause = from + "," + Integer.MAX_VALUE;
            }
            res = db.query(BaseDao.TALK_TABLE_NAME, null, selection, args, null, null,
                    BaseDao.TALK_COLUMN_LAST_UPDATE + " DESC, " + BaseDao.TALK_COLUMN_ID + " DESC", limitClause);
            while (res.moveToNext()) {
                list.add(populateFromCursor(res));
            }
        } catch (Throwable t) {
            FirebaseCrash.report(t);
            Log.e(BaseDao.TALK_TABLE_NAME, t.getMessage(), t);
        } finally {
            if (res != null) {
                res.close();
            }
        }

        for (TalkChat t : list) {
            loadLastMessage(t);
        }
        return list;
    }

    /**
     * The talk with this profile, its last message loaded, or null when there is none.
     */
    public synchronized TalkChat get(String idProfile) {
        if (idProfile == null) {
            return null;
        }

        TalkChat talk = null;
        Cursor res = null;
        try {
            SQLiteDatabase db = BaseDao.getInstance().getWritableDatabase();
            res = db.query(BaseDao.TALK_TABLE_NAME, null, BaseDao.TALK_COLUMN_ID_PROFILE + " = ?",
                    new String[]{idProfile}, null, null, BaseDao.TALK_COLUMN_ID + " ASC", "1");
            if (res.moveToFirst()) {
                talk = populateFromCursor(res);
            }
        } catch (Throwable t) {
            FirebaseCrash.report(t);
            Log.e(BaseDao.TALK_TABLE_NAME, t.getMessage(), t);
        } finally {
            if (res != null) {
                res.close();
            }
        }

        if (talk != null) {
            loadLastMessage(talk);
        }
        return talk;
    }

    /**
     * Stores a new talk and sets its row id on t. A talk with no last update gets the current
     * time, so it comes first in the lists. The table holds one talk per profile: when one
     * already exists, its profile details are updated instead and t gets that row's id.
     */
    public synchronized void insert(TalkChat t) {
        if (t == null || t.getIdProfile() == null) {
            return;
        }

        try {
            long existing = findId(t.getIdProfile());
            if (existing > 0) {
                t.setId(existing);
                updateDetail(t);
                return;
            }

            if (t.getLastUpdate() <= 0) {
                t.setLastUpdate(System.currentTimeMillis());
            }

            long lastMessageId = t.getLastMessageId();
            if (t.getLastMessage() != null && t.getLastMessage().getId() > 0) {
                lastMessageId = t.getLastMessage().getId();
            }

            ContentValues contentValues = new ContentValues();
            contentValues.put(BaseDao.TALK_COLUMN_ID_PROFILE, t.getIdProfile());
            contentValues.put(BaseDao.TALK_COLUMN_NICK, t.getNick());
            contentValues.put(BaseDao.TALK_COLUMN_AGE, t.getAge());
            contentValues.put(BaseDao.TALK_COLUMN_GENDER, t.getGender());
            contentValues.put(BaseDao.TALK_COLUMN_IMAGE_PROFILE, t.getImageProfile());
            contentValues.put(BaseDao.TALK_COLUMN_IMAGE_PROFILE_THUMB, t.getImageProfileThumb());
            contentValues.put(BaseDao.TALK_COLUMN_LAST_UPDATE, t.getLastUpdate());
            contentValues.put(BaseDao.TALK_COLUMN_LAST_MESSAGE_ID, lastMessageId);
            if (t.getStatus() != null) {
                contentValues.put(BaseDao.TALK_COLUMN_STATUS, t.getStatus().ordinal());
            }
            contentValues.put(BaseDao.TALK_COLUMN_BLOCKED, t.isBlocked() ? 1 : 0);
            contentValues.put(BaseDao.TALK_COLUMN_FAVORITE, t.isFavorite() ? 1 : 0);
            contentValues.put(BaseDao.TALK_COLUMN_UNREAD, Math.max(t.getNews(), 0));

            SQLiteDatabase db = BaseDao.getInstance().getWritableDatabase();
            long id = db.insert(BaseDao.TALK_TABLE_NAME, null, contentValues);
            if (id > 0) {
                t.setId(id);
            }
        } catch (Throwable e) {
            FirebaseCrash.report(e);
            Log.e(BaseDao.TALK_TABLE_NAME, e.getMessage(), e);
        }
    }

    /**
     * Writes the profile details (nick, age, gender, images) of t to its row, found by the
     * profile id (by the row id when t has no profile id). Nothing else of the row changes.
     */
    public synchronized void updateDetail(TalkChat t) {
        if (t == null) {
            return;
        }

        try {
            ContentValues contentValues = new ContentValues();
            contentValues.put(BaseDao.TALK_COLUMN_NICK, t.getNick());
            contentValues.put(BaseDao.TALK_COLUMN_AGE, t.getAge());
            contentValues.put(BaseDao.TALK_COLUMN_GENDER, t.getGender());
            contentValues.put(BaseDao.TALK_COLUMN_IMAGE_PROFILE, t.getImageProfile());
            contentValues.put(BaseDao.TALK_COLUMN_IMAGE_PROFILE_THUMB, t.getImageProfileThumb());

            SQLiteDatabase db = BaseDao.getInstance().getWritableDatabase();
            if (t.getIdProfile() != null) {
                db.update(BaseDao.TALK_TABLE_NAME, contentValues, BaseDao.TALK_COLUMN_ID_PROFILE + " = ?",
                        new String[]{t.getIdProfile()});
            } else if (t.getId() > 0) {
                db.update(BaseDao.TALK_TABLE_NAME, contentValues, BaseDao.TALK_COLUMN_ID + " = ?",
                        new String[]{String.valueOf(t.getId())});
            }
        } catch (Throwable e) {
            FirebaseCrash.report(e);
            Log.e(BaseDao.TALK_TABLE_NAME, e.getMessage(), e);
        }
    }

    public synchronized void modifyStatus(String idProfile, StatusType status) {
        if (idProfile == null || status == null) {
            return;
        }
        ContentValues contentValues = new ContentValues();
        contentValues.put(BaseDao.TALK_COLUMN_STATUS, status.ordinal());
        update(idProfile, contentValues);
    }

    /**
     * Sets or clears the blocked flag (bloqueado) of the talk with this profile, if any.
     */
    public synchronized void updateBlocked(String idProfile, boolean blocked) {
        if (idProfile == null) {
            return;
        }
        ContentValues contentValues = new ContentValues();
        contentValues.put(BaseDao.TALK_COLUMN_BLOCKED, blocked ? 1 : 0);
        update(idProfile, contentValues);
    }

    /**
     * talks: how many talks have unread messages; messages: the sum of their unread counts.
     */
    public synchronized UnreadCount getUnreadCount() {
        UnreadCount count = new UnreadCount();

        Cursor res = null;
        try {
            SQLiteDatabase db = BaseDao.getInstance().getWritableDatabase();
            res = db.rawQuery("SELECT COUNT(*), SUM(" + BaseDao.TALK_COLUMN_UNREAD + ") FROM " + BaseDao.TALK_TABLE_NAME
                    + " WHERE " + BaseDao.TALK_COLUMN_UNREAD + " > ?", new String[]{"0"});
            if (res.moveToFirst()) {
                count.talks = res.getInt(0);
                count.messages = res.isNull(1) ? 0 : res.getLong(1);
            }
        } catch (Throwable t) {
            FirebaseCrash.report(t);
            Log.e(BaseDao.TALK_TABLE_NAME, t.getMessage(), t);
        } finally {
            if (res != null) {
                res.close();
            }
        }
        return count;
    }

    /**
     * The newest talks (up to limit), each with its last message.
     */
    public List<TalkChat> loadCache(int limit) {
        return listFromDatabase(false, limit, 0);
    }

    /**
     * The newest favorite talks (up to limit), each with its last message.
     */
    public List<TalkChat> loadCacheFavorites(int limit) {
        return listFromDatabase(true, limit, 0);
    }

    /**
     * Every stored talk, newest first.
     */
    public List<TalkChat> cache() {
        return listFromDatabase(false, 0, 0);
    }

    /**
     * Removes the talk row of this profile. Its messages are not touched here
     * (MessageController.cleanChat does that).
     */
    public synchronized void delete(String idProfile) {
        if (idProfile == null) {
            return;
        }
        try {
            SQLiteDatabase db = BaseDao.getInstance().getWritableDatabase();
            db.delete(BaseDao.TALK_TABLE_NAME, BaseDao.TALK_COLUMN_ID_PROFILE + " = ?", new String[]{idProfile});
        } catch (Throwable t) {
            FirebaseCrash.report(t);
            Log.e(BaseDao.TALK_TABLE_NAME, t.getMessage(), t);
        }
    }

    /**
     * With a message: it becomes the talk's last message (last_msg_id) and last_update moves to
     * its date (never backwards), unless the talk already points at a newer message (a receipt
     * for an older message must not replace the last one). increment adds one unread message.
     * With null: the last message is cleared; increment is ignored.
     */
    public synchronized void updateLastMessage(MessageChat lastMessage, String idProfile, boolean increment) {
        if (idProfile == null) {
            return;
        }

        Cursor res = null;
        try {
            SQLiteDatabase db = BaseDao.getInstance().getWritableDatabase();
            ContentValues contentValues = new ContentValues();

            if (lastMessage == null) {
                contentValues.put(BaseDao.TALK_COLUMN_LAST_MESSAGE_ID, 0);
            } else {
                res = db.query(BaseDao.TALK_TABLE_NAME, new String[]{BaseDao.TALK_COLUMN_LAST_MESSAGE_ID,
                                BaseDao.TALK_COLUMN_LAST_UPDATE, BaseDao.TALK_COLUMN_UNREAD},
                        BaseDao.TALK_COLUMN_ID_PROFILE + " = ?", new String[]{idProfile}, null, null, null, "1");
                if (!res.moveToFirst()) {
                    return;
                }
                long currentLastId = res.isNull(0) ? 0 : res.getLong(0);
                long currentLastUpdate = res.isNull(1) ? 0 : res.getLong(1);
                long news = res.isNull(2) ? 0 : res.getLong(2);

                if (lastMessage.getId() >= currentLastId) {
                    long date = lastMessage.getDateSent() != null ? lastMessage.getDateSent().getTime()
                            : System.currentTimeMillis();
                    contentValues.put(BaseDao.TALK_COLUMN_LAST_MESSAGE_ID, lastMessage.getId());
                    contentValues.put(BaseDao.TALK_COLUMN_LAST_UPDATE, Math.max(date, currentLastUpdate));
                }
                if (increment) {
                    contentValues.put(BaseDao.TALK_COLUMN_UNREAD, news + 1);
                }
            }

            if (contentValues.size() > 0) {
                db.update(BaseDao.TALK_TABLE_NAME, contentValues, BaseDao.TALK_COLUMN_ID_PROFILE + " = ?",
                        new String[]{idProfile});
            }
        } catch (Throwable t) {
            FirebaseCrash.report(t);
            Log.e(BaseDao.TALK_TABLE_NAME, t.getMessage(), t);
        } finally {
            if (res != null) {
                res.close();
            }
        }
    }

    public synchronized void updateFavorite(String idProfile, boolean favorite) {
        if (idProfile == null) {
            return;
        }
        ContentValues contentValues = new ContentValues();
        contentValues.put(BaseDao.TALK_COLUMN_FAVORITE, favorite ? 1 : 0);
        update(idProfile, contentValues);
    }

    /**
     * Sets the unread count of the talk back to 0.
     */
    public synchronized void resetNews(String idProfile) {
        if (idProfile == null) {
            return;
        }
        ContentValues contentValues = new ContentValues();
        contentValues.put(BaseDao.TALK_COLUMN_UNREAD, 0);
        update(idProfile, contentValues);
    }

    private void update(String idProfile, ContentValues contentValues) {
        try {
            SQLiteDatabase db = BaseDao.getInstance().getWritableDatabase();
            db.update(BaseDao.TALK_TABLE_NAME, contentValues, BaseDao.TALK_COLUMN_ID_PROFILE + " = ?",
                    new String[]{idProfile});
        } catch (Throwable t) {
            FirebaseCrash.report(t);
            Log.e(BaseDao.TALK_TABLE_NAME, t.getMessage(), t);
        }
    }

    /**
     * The row id of the talk with this profile, 0 when there is none.
     */
    private long findId(String idProfile) {
        long id = 0;
        Cursor res = null;
        try {
            SQLiteDatabase db = BaseDao.getInstance().getWritableDatabase();
            res = db.query(BaseDao.TALK_TABLE_NAME, new String[]{BaseDao.TALK_COLUMN_ID},
                    BaseDao.TALK_COLUMN_ID_PROFILE + " = ?", new String[]{idProfile}, null, null,
                    BaseDao.TALK_COLUMN_ID + " ASC", "1");
            if (res.moveToFirst()) {
                id = res.getLong(0);
            }
        } finally {
            if (res != null) {
                res.close();
            }
        }
        return id;
    }

    private void loadLastMessage(TalkChat t) {
        try {
            if (t.getLastMessageId() > 0) {
                t.setLastMessage(MessageController.getInstance().get(t.getLastMessageId()));
            } else {
                t.setLastMessage(null);
            }
        } catch (Throwable e) {
            FirebaseCrash.report(e);
            Log.e(BaseDao.TALK_TABLE_NAME, e.getMessage(), e);
        }
    }

    private static String escapeLike(String value) {
        return value.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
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
