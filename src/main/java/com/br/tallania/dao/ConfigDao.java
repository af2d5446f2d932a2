package com.br.tallania.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.google.firebase.crash.FirebaseCrash;

/**
 * Keeps the app settings as name/value rows in the configuracao table. The name column is unique,
 * so a setting is written by updating its row and inserting one only when none was updated.
 * Nothing is cached: every read goes to the table, which also sees rows written by
 * BaseDao.onUpgrade (need_migrate).
 */
public class ConfigDao {

    private static ConfigDao instance = null;

    private ConfigDao() {

    }

    public static synchronized ConfigDao getInstance() {
        if (instance == null) {
            instance = new ConfigDao();
        }
        return instance;
    }

    /**
     * True when a row with this name exists, whatever its value. A read failure gives false.
     */
    public synchronized boolean exist(String name) {
        boolean exist = false;
        if (name == null) {
            return false;
        }

        Cursor res = null;
        try {
            SQLiteDatabase db = BaseDao.getInstance().getWritableDatabase();
            res = db.query(BaseDao.CONFIG_TABLE_NAME, new String[]{BaseDao.CONFIG_COLUMN_ID},
                    BaseDao.CONFIG_COLUMN_NAME + " = ?", new String[]{name}, null, null, null, "1");
            exist = res.moveToFirst();
        } catch (Throwable t) {
            FirebaseCrash.report(t);
            Log.e(BaseDao.CONFIG_TABLE_NAME, t.getMessage(), t);
        } finally {
            if (res != null) {
                res.close();
            }
        }
        return exist;
    }

    /**
     * Sets or replaces the value of name. The row is updated in place when it exists (its id is
     * kept), otherwise a new row is inserted; both run in one transaction.
     */
    public synchronized void insert(String name, String value) {
        if (name == null) {
            return;
        }

        SQLiteDatabase db = null;
        try {
            db = BaseDao.getInstance().getWritableDatabase();
            db.beginTransaction();
            try {
                ContentValues contentValues = new ContentValues();
                contentValues.put(BaseDao.CONFIG_COLUMN_VALUE, value);

                int updated = db.update(BaseDao.CONFIG_TABLE_NAME, contentValues,
                        BaseDao.CONFIG_COLUMN_NAME + " = ?", new String[]{name});
                if (updated == 0) {
                    contentValues.put(BaseDao.CONFIG_COLUMN_NAME, name);
                    db.insertWithOnConflict(BaseDao.CONFIG_TABLE_NAME, null, contentValues,
                            SQLiteDatabase.CONFLICT_REPLACE);
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        } catch (Throwable t) {
            FirebaseCrash.report(t);
            Log.e(BaseDao.CONFIG_TABLE_NAME, t.getMessage(), t);
        }
    }

    /**
     * The stored value, or null when the name has no row (or the row holds null, or the read
     * fails).
     */
    public synchronized String get(String name) {
        String value = null;
        if (name == null) {
            return null;
        }

        Cursor res = null;
        try {
            SQLiteDatabase db = BaseDao.getInstance().getWritableDatabase();
            res = db.query(BaseDao.CONFIG_TABLE_NAME, new String[]{BaseDao.CONFIG_COLUMN_VALUE},
                    BaseDao.CONFIG_COLUMN_NAME + " = ?", new String[]{name}, null, null, null, "1");
            if (res.moveToFirst() && !res.isNull(0)) {
                value = res.getString(0);
            }
        } catch (Throwable t) {
            FirebaseCrash.report(t);
            Log.e(BaseDao.CONFIG_TABLE_NAME, t.getMessage(), t);
        } finally {
            if (res != null) {
                res.close();
            }
        }
        return value;
    }

}
