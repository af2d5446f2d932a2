/*
 * Tracks topic subscriptions in the subscribe table. Each row holds a topic, a status code and the
 * time of its last change in milliseconds. Two in-memory lists, loaded once in the constructor,
 * hold the topics pending subscription and those already subscribed, counting only rows changed
 * within the two days before loading. add, updateStatus and remove write the table and then adjust
 * these lists, while needUnsubscribeList queries the table afresh on each call.
 */
package com.br.tallania.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.google.firebase.crash.FirebaseCrash;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class SubscribeDao {

    /**
     * These codes are stored in the status column. Only PENDING_SUBSCRIBE and SUBSCRIBED have an
     * in-memory list; topics with PENDING_UNSUBSCRIBE are found only through needUnsubscribeList.
     */
    public static final int STATUS_PENDING_UNSUBSCRIBE = 0;
    public static final int STATUS_SUBSCRIBED = 1;
    public static final int STATUS_PENDING_SUBSCRIBE = 2;

    private static SubscribeDao instance = null;

    /**
     * Each getter returns its list live and locks the DAO instance, while each change to a list
     * locks that list object itself.
     */
    private List<String> pendingSubscribe;
    private List<String> subscribedList;

    /**
     * Private, so the only instance comes from getInstance. Loading both lists here makes them
     * non-null before any method synchronizes on them.
     */
    private SubscribeDao() {
        pendingSubscribeList();
        subscribedList();
    }

    public static synchronized SubscribeDao getInstance() {
        if (instance == null) {
            instance = new SubscribeDao();
        }
        return instance;
    }

    /**
     * Always inserts a new row, even when the topic already has one. The status decides which list
     * gets the topic, and PENDING_UNSUBSCRIBE puts it in neither. Unlike updateStatus, it adds to
     * the list without a contains check.
     */
    public void add(String topic, int status) {
        try {

            SQLiteDatabase db = BaseDao.getInstance().getWritableDatabase();
            ContentValues contentValues = new ContentValues();
            contentValues.put(BaseDao.SUBSCRIBE_COLUMN_TOPIC, topic);
            contentValues.put(BaseDao.SUBSCRIBE_COLUMN_LAST_UPDATE, new Date().getTime());
            contentValues.put(BaseDao.SUBSCRIBE_COLUMN_STATUS, status);
            db.insert(BaseDao.SUBSCRIBE_TABLE_NAME, null, contentValues);

            if (status == STATUS_PENDING_SUBSCRIBE) {
                synchronized (pendingSubscribe) {
                    pendingSubscribe.add(topic);
                }
            } else if (status == STATUS_SUBSCRIBED) {
                synchronized (subscribedList) {
                    subscribedList.add(topic);
                }
            }
        } catch (Throwable t) {
            FirebaseCrash.report(t);
            Log.e(BaseDao.SUBSCRIBE_TABLE_NAME, t.getMessage(), t);
        }
    }

    /**
     * Updates every row for this topic and refreshes its timestamp. The matching list gains the
     * topic if it is absent, and the other list loses it. PENDING_UNSUBSCRIBE leaves both lists
     * unchanged. If no row exists, the update touches nothing, but the lists still change.
     */
    public void updateStatus(String topic, int status) {
        try {

            SQLiteDatabase db = BaseDao.getInstance().getWritableDatabase();
            ContentValues contentValues = new ContentValues();
            contentValues.put(BaseDao.SUBSCRIBE_COLUMN_LAST_UPDATE, new Date().getTime());
            contentValues.put(BaseDao.SUBSCRIBE_COLUMN_STATUS, status);

            db.update(BaseDao.SUBSCRIBE_TABLE_NAME, contentValues, BaseDao.SUBSCRIBE_COLUMN_TOPIC + " = ?", new String[]{topic});

            if (status == STATUS_PENDING_SUBSCRIBE) {
                synchronized (pendingSubscribe) {
                    if (!pendingSubscribe.contains(topic))
                        pendingSubscribe.add(topic);
                }
                synchronized (subscribedList) {
                    subscribedList.remove(topic);
                }
            } else if (status == STATUS_SUBSCRIBED) {
                synchronized (pendingSubscribe) {
                    pendingSubscribe.remove(topic);
                }
                synchronized (subscribedList) {
                    if (!subscribedList.contains(topic))
                        subscribedList.add(topic);
                }
            }
        } catch (Throwable t) {
            FirebaseCrash.report(t);
            Log.e(BaseDao.SUBSCRIBE_TABLE_NAME, t.getMessage(), t);
        }
    }

    /**
     * Deletes all rows for the topic and drops it from both lists, whichever status it had.
     */
    public void remove(String topic) {
        try {
            SQLiteDatabase db = BaseDao.getInstance().getWritableDatabase();
            db.delete(BaseDao.SUBSCRIBE_TABLE_NAME, BaseDao.SUBSCRIBE_COLUMN_TOPIC + " = ?", new String[]{topic});
            synchronized (pendingSubscribe) {
                pendingSubscribe.remove(topic);
            }
            synchronized (subscribedList) {
                subscribedList.remove(topic);
            }
        } catch (Throwable t) {
            FirebaseCrash.report(t);
            Log.e(BaseDao.SUBSCRIBE_TABLE_NAME, t.getMessage(), t);
        }
    }

    /**
     * Read from the table on every call, not cached. Picks topics whose last update is older than
     * the two-day cutoff, or whose status equals STATUS_PENDING_UNSUBSCRIBE.
     */
    public synchronized List<String> needUnsubscribeList() {
        // The cutoff is recomputed on each call and joined into the SQL as a plain number. For
        // example, a row last updated three days ago, or any row with status 0, is returned, while
        // a subscribed row from yesterday is not. A topic appears once for each matching row.
        List<String> remove = new ArrayList<>();

        Cursor res = null;
        try {
            SQLiteDatabase db = BaseDao.getInstance().getWritableDatabase();
            res = db.rawQuery("SELECT * FROM " + BaseDao.SUBSCRIBE_TABLE_NAME + " WHERE " + BaseDao.SUBSCRIBE_COLUMN_LAST_UPDATE + " < " + getExpireTime() + " OR " + BaseDao.SUBSCRIBE_COLUMN_STATUS + " = " + STATUS_PENDING_UNSUBSCRIBE, null);
            while (res.moveToNext()) {
                String value = res.getString(res.getColumnIndex(BaseDao.SUBSCRIBE_COLUMN_TOPIC));
                remove.add(value);
            }
        } catch (Throwable t) {
            FirebaseCrash.report(t);
            Log.e(BaseDao.SUBSCRIBE_TABLE_NAME, t.getMessage(), t);
        } finally {
            if (res != null) {
                res.close();
            }
        }

        return remove;
    }

    public synchronized List<String> pendingSubscribeList() {
        if (pendingSubscribe == null) {
            pendingSubscribe = new ArrayList<>();

            Cursor res = null;
            try {
                SQLiteDatabase db = BaseDao.getInstance().getWritableDatabase();
                // Uses the same two-day cutoff as needUnsubscribeList, inverted: rows at or after
                // the cutoff with pending-subscribe status. A topic that ages past the cutoff
                // after loading stays in the list until it is updated or removed.
                res = db.rawQuery("SELECT * FROM " + BaseDao.SUBSCRIBE_TABLE_NAME + " WHERE " + BaseDao.SUBSCRIBE_COLUMN_LAST_UPDATE + " >= " + getExpireTime() + " AND " + BaseDao.SUBSCRIBE_COLUMN_STATUS + " = " + STATUS_PENDING_SUBSCRIBE, null);

                while (res.moveToNext()) {
                    String value = res.getString(res.getColumnIndex(BaseDao.SUBSCRIBE_COLUMN_TOPIC));
                    synchronized (pendingSubscribe) {
                        pendingSubscribe.add(value);
                    }
                }
            } catch (Throwable t) {
                FirebaseCrash.report(t);
                Log.e(BaseDao.SUBSCRIBE_TABLE_NAME, t.getMessage(), t);
            } finally {
                if (res != null) {
                    res.close();
                }
            }

        }
        return pendingSubscribe;
    }

    public synchronized List<String> subscribedList() {
        if (subscribedList == null) {
            subscribedList = new ArrayList<>();

            Cursor res = null;
            try {

                SQLiteDatabase db = BaseDao.getInstance().getWritableDatabase();
                // Same window as pendingSubscribeList, but it selects rows with subscribed status.
                res = db.rawQuery("SELECT * FROM " + BaseDao.SUBSCRIBE_TABLE_NAME + " WHERE " + BaseDao.SUBSCRIBE_COLUMN_LAST_UPDATE + " >= " + getExpireTime() + " AND " + BaseDao.SUBSCRIBE_COLUMN_STATUS + " = " + STATUS_SUBSCRIBED, null);

                while (res.moveToNext()) {
                    String value = res.getString(res.getColumnIndex(BaseDao.SUBSCRIBE_COLUMN_TOPIC));
                    synchronized (subscribedList) {
                        subscribedList.add(value);
                    }
                }
            } catch (Throwable t) {
                FirebaseCrash.report(t);
                Log.e(BaseDao.SUBSCRIBE_TABLE_NAME, t.getMessage(), t);
            } finally {
                if (res != null) {
                    res.close();
                }
            }

        }
        return subscribedList;
    }

    /**
     * Returns the same local wall-clock time two calendar days before now, in epoch milliseconds,
     * which is the unit new Date().getTime() stores. Across a daylight-saving shift this can
     * differ from exactly 48 hours.
     */
    private long getExpireTime() {
        Calendar expire = Calendar.getInstance();
        expire.add(Calendar.DATE, -2);
        return expire.getTimeInMillis();
    }

}
