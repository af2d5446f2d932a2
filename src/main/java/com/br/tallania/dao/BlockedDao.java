/*
 * Keeps blocked profile ids in the blocked table and mirrors them in an in-memory list that is
 * loaded once, so checking membership needs no query. add and remove write the table and update
 * the list, and list returns that same live list object rather than a copy.
 */
package com.br.tallania.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.google.firebase.crash.FirebaseCrash;

import java.util.ArrayList;
import java.util.List;

public class BlockedDao {

    private static BlockedDao instance = null;

    /**
     * Created and filled by the first call to list, which the constructor makes, so it is non-null
     * before add or remove can lock on it.
     */
    private List<String> cache;

    public BlockedDao() {
        list();
    }

    public static synchronized BlockedDao getInstance() {
        if (instance == null) {
            instance = new BlockedDao();
        }
        return instance;
    }

    public void add(String idProfile) {
        try {
            synchronized (cache) {
                // Checking the cache first keeps one row per profile, so a repeated add writes
                // nothing.
                if (!cache.contains(idProfile)) {
                    SQLiteDatabase db = BaseDao.getInstance().getWritableDatabase();
                    ContentValues contentValues = new ContentValues();
                    contentValues.put(BaseDao.BLOCKED_COLUMN_ID_PROFILE, idProfile);
                    db.insert(BaseDao.BLOCKED_TABLE_NAME, null, contentValues);
                    cache.add(idProfile);
                }
            }
        } catch (Throwable t) {
            FirebaseCrash.report(t);
            Log.e(BaseDao.BLOCKED_TABLE_NAME, t.getMessage(), t);
        }
    }

    public void remove(String idProfile) {
        try {
            SQLiteDatabase db = BaseDao.getInstance().getWritableDatabase();
            // Deletes every row for that profile, then drops it from the cache.
            // ArrayList.remove(Object) takes out only the first match, which is enough because add
            // never caches a duplicate.
            db.delete(BaseDao.BLOCKED_TABLE_NAME, BaseDao.BLOCKED_COLUMN_ID_PROFILE + " = ?", new String[]{idProfile});
            synchronized (cache) {
                cache.remove(idProfile);
            }
        } catch (Throwable t) {
            FirebaseCrash.report(t);
            Log.e(BaseDao.BLOCKED_TABLE_NAME, t.getMessage(), t);
        }
    }

    public synchronized List<String> list() {
        // Loads only once; later calls return the cached list without querying. If the query
        // fails, the list stays empty or partly filled for the life of the instance. Rows with a
        // null profile value are skipped.
        if (cache == null) {
            cache = new ArrayList<>();

            Cursor res = null;
            try {
                SQLiteDatabase db = BaseDao.getInstance().getWritableDatabase();
                res = db.rawQuery("SELECT * FROM " + BaseDao.BLOCKED_TABLE_NAME, null);
                while (res.moveToNext()) {
                    String value = res.getString(res.getColumnIndex(BaseDao.BLOCKED_COLUMN_ID_PROFILE));
                    if (value != null) {
                        cache.add(value);
                    }
                }
            } catch (Throwable t) {
                FirebaseCrash.report(t);
                Log.e(BaseDao.BLOCKED_TABLE_NAME, t.getMessage(), t);
            } finally {
                if (res != null) {
                    res.close();
                }
            }
        }
        return cache;
    }

}
