/*
 * Defines the app's SQLite schema and hands out one shared open helper through which the other
 * DAOs reach the database. Table and column names live in public static fields, so the DAOs build
 * their SQL from the same strings that onCreate and onUpgrade use. Android calls onCreate when the
 * database file is new and onUpgrade when the stored version is lower than DATABASE_VERSION. Both
 * methods catch and report any failure instead of rethrowing it.
 */
package com.br.tallania.dao;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.br.tallania.MyApplication;
import com.google.firebase.crash.FirebaseCrash;

public class BaseDao extends SQLiteOpenHelper {

    /**
     * The single shared helper, created lazily by getInstance. Because it is shared, every DAO
     * gets the same cached database object that the helper keeps open.
     */
    private static BaseDao helper;

    public static String DATABASE_NAME = "tallania.db";
    /**
     * The schema version stored in the database file is compared with this value. Raising it makes
     * Android call onUpgrade on the next open, so any schema change here needs a matching step
     * there.
     */
    private static final int DATABASE_VERSION = 12;

    public static String MESSAGE_TABLE_NAME = "mensagens";
    public static String MESSAGE_COLUMN_ID = "id";
    public static String MESSAGE_COLUMN_ID_SERVER = "id_servidor";
    public static String MESSAGE_COLUMN_ID_PROFILE = "id_pessoa";
    public static String MESSAGE_COLUMN_ID_DEVICE_FROM = "id_dvc_de";
    public static String MESSAGE_COLUMN_MSG = "mensagem";
    public static String MESSAGE_COLUMN_MINE = "minha";
    public static String MESSAGE_COLUMN_STATUS = "situacao";
    public static String MESSAGE_COLUMN_DATE_TIME = "hora";
    public static String MESSAGE_COLUMN_TYPE = "tipo";
    public static String MESSAGE_COLUMN_URL = "url";
    public static String MESSAGE_COLUMN_URL_THUMB = "url_thumb";
    public static String MESSAGE_COLUMN_SIZE = "file_size";
    public static String MESSAGE_COLUMN_SECONDS = "audio_seconds";

    public static String TALK_TABLE_NAME = "conversa";
    public static String TALK_COLUMN_ID = "id";
    public static String TALK_COLUMN_ID_PROFILE = "id_pessoa";
    public static String TALK_COLUMN_NICK = "apelido";
    public static String TALK_COLUMN_AGE = "idade";
    public static String TALK_COLUMN_GENDER = "sexo";
    public static String TALK_COLUMN_IMAGE_PROFILE = "imagem";
    public static String TALK_COLUMN_IMAGE_PROFILE_THUMB = "image_thumb";
    public static String TALK_COLUMN_LAST_UPDATE = "last_update";
    public static String TALK_COLUMN_LAST_MESSAGE_ID = "last_msg_id";
    public static String TALK_COLUMN_STATUS = "situacao";
    public static String TALK_COLUMN_BLOCKED = "bloqueado";
    public static String TALK_COLUMN_UNREAD = "nao_lidas";
    public static String TALK_COLUMN_FAVORITE = "favorite";

    public static String CONFIG_TABLE_NAME = "configuracao";
    public static String CONFIG_COLUMN_ID = "id";
    public static String CONFIG_COLUMN_NAME = "nick";
    public static String CONFIG_COLUMN_VALUE = "value";

    public static String BLOCKED_TABLE_NAME = "blockeds";
    public static String BLOCKED_COLUMN_ID = "id";
    public static String BLOCKED_COLUMN_ID_PROFILE = "profile";

    public static String SUBSCRIBE_TABLE_NAME = "subscribe";
    public static String SUBSCRIBE_COLUMN_ID = "id";
    public static String SUBSCRIBE_COLUMN_TOPIC = "topic";
    public static String SUBSCRIBE_COLUMN_STATUS = "status";
    public static String SUBSCRIBE_COLUMN_LAST_UPDATE = "last_update";

    /**
     * Uses the application context from MyApplication, so no caller has to pass one in. The
     * database file is not opened until getWritableDatabase or getReadableDatabase is first
     * called.
     */
    public BaseDao() {
        super(MyApplication.getAppContext(), DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Synchronized on the class, so two threads calling at once cannot each build a separate
     * helper.
     */
    public synchronized static BaseDao getInstance() {
        if (helper == null) {
            helper = new BaseDao();
        }
        return helper;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        try {
            // The integer primary key is SQLite's row id, so an insert that leaves it out gets the
            // next id automatically. MESSAGE_COLUMN_MINE is an integer because SQLite has no
            // boolean type.
            db.execSQL("CREATE TABLE " + MESSAGE_TABLE_NAME + "(" + MESSAGE_COLUMN_ID + " integer primary key, "
                    + MESSAGE_COLUMN_ID_PROFILE + " text,"
                    + MESSAGE_COLUMN_ID_DEVICE_FROM + " text,"
                    + MESSAGE_COLUMN_ID_SERVER + " text,"
                    + MESSAGE_COLUMN_MSG + " text,"
                    + MESSAGE_COLUMN_STATUS + " integer,"
                    + MESSAGE_COLUMN_DATE_TIME + " integer,"
                    + MESSAGE_COLUMN_TYPE + " integer,"
                    + MESSAGE_COLUMN_URL + " text,"
                    + MESSAGE_COLUMN_URL_THUMB + " text,"
                    + MESSAGE_COLUMN_SIZE + " integer,"
                    + MESSAGE_COLUMN_SECONDS + " integer,"
                    + MESSAGE_COLUMN_MINE + " integer);");

            // Config is a name/value store. The unique constraint on the name column makes a
            // second row with the same name fail to insert, and SQLiteDatabase.insert reports that
            // by returning -1 rather than throwing.
            db.execSQL("CREATE TABLE " + CONFIG_TABLE_NAME + "(" + CONFIG_COLUMN_ID + " integer primary key, "
                    + CONFIG_COLUMN_NAME + " text unique,"
                    + CONFIG_COLUMN_VALUE + " text);");

            // TALK_COLUMN_FAVORITE is part of the fresh schema here, while databases upgraded from
            // versions 9 and 10 get it from onUpgrade.
            db.execSQL("CREATE TABLE " + TALK_TABLE_NAME + "(" + TALK_COLUMN_ID + " integer primary key, "
                    + TALK_COLUMN_ID_PROFILE + " text,"
                    + TALK_COLUMN_NICK + " text,"
                    + TALK_COLUMN_GENDER + " text,"
                    + TALK_COLUMN_IMAGE_PROFILE + " text,"
                    + TALK_COLUMN_IMAGE_PROFILE_THUMB + " text,"
                    + TALK_COLUMN_LAST_UPDATE + " integer,"
                    + TALK_COLUMN_LAST_MESSAGE_ID + " integer,"
                    + TALK_COLUMN_AGE + " integer,"
                    + TALK_COLUMN_STATUS + " integer,"
                    + TALK_COLUMN_BLOCKED + " integer,"
                    + TALK_COLUMN_FAVORITE + " integer,"
                    + TALK_COLUMN_UNREAD + " integer);");

            // The blocked and subscribe tables match the definitions in onUpgrade for databases
            // older than version 12. That way a fresh install and an upgraded one end with the
            // same columns, so keep both places in step when changing either.
            db.execSQL("CREATE TABLE " + BLOCKED_TABLE_NAME + "(" + BLOCKED_COLUMN_ID + " integer primary key, "
                    + BLOCKED_COLUMN_ID_PROFILE + " text);");


            db.execSQL("CREATE TABLE " + SUBSCRIBE_TABLE_NAME + "(" + SUBSCRIBE_COLUMN_ID + " integer primary key, "
                    + SUBSCRIBE_COLUMN_LAST_UPDATE + " integer,"
                    + SUBSCRIBE_COLUMN_STATUS + " integer,"
                    + SUBSCRIBE_COLUMN_TOPIC + " text);");


            // Indexes the profile, device, last-update and favourite columns. Only the message and
            // conversation tables get indexes.
            db.execSQL("CREATE INDEX message_" + MESSAGE_COLUMN_ID_PROFILE + "_idx ON " + MESSAGE_TABLE_NAME + " ("
                    + MESSAGE_COLUMN_ID_PROFILE + ");");

            db.execSQL("CREATE INDEX message_" + MESSAGE_COLUMN_ID_DEVICE_FROM + "_idx ON " + MESSAGE_TABLE_NAME + " ("
                    + MESSAGE_COLUMN_ID_DEVICE_FROM + ");");

            db.execSQL("CREATE INDEX talk_" + TALK_COLUMN_ID_PROFILE + "_idx ON " + TALK_TABLE_NAME + " ("
                    + TALK_COLUMN_ID_PROFILE + ");");

            db.execSQL("CREATE INDEX talk_" + TALK_COLUMN_LAST_UPDATE + "_idx ON " + TALK_TABLE_NAME + " ("
                    + TALK_COLUMN_LAST_UPDATE + ");");

            db.execSQL("CREATE INDEX talk_" + TALK_COLUMN_FAVORITE + "_idx ON " + TALK_TABLE_NAME + " ("
                    + TALK_COLUMN_FAVORITE + ");");
        } catch (Exception e) {
            FirebaseCrash.report(e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        try {
            Log.i("BaseDao", "onUpgrade");

            // Each block checks oldVersion on its own, so one call can run several steps. For
            // example, oldVersion 10 runs both blocks: first the favourite column and its index,
            // then the two new tables. oldVersion 11 or 8 runs only the second block.
            if (oldVersion > 8 && oldVersion < 11) {
                db.execSQL("ALTER TABLE " + TALK_TABLE_NAME + " ADD COLUMN " + TALK_COLUMN_FAVORITE + " integer");
                db.execSQL("CREATE INDEX talk_" + TALK_COLUMN_FAVORITE + "_idx ON " + TALK_TABLE_NAME + " (" + TALK_COLUMN_FAVORITE + ")");
            }

            if (oldVersion < 12) {
                db.execSQL("CREATE TABLE " + BLOCKED_TABLE_NAME + " (" + BLOCKED_COLUMN_ID + " integer primary key, " + BLOCKED_COLUMN_ID_PROFILE + " text )");

                db.execSQL("CREATE TABLE " + SUBSCRIBE_TABLE_NAME + "(" + SUBSCRIBE_COLUMN_ID + " integer primary key, "
                        + SUBSCRIBE_COLUMN_LAST_UPDATE + " integer,"
                        + SUBSCRIBE_COLUMN_STATUS + " integer,"
                        + SUBSCRIBE_COLUMN_TOPIC + " text)");

                // Writes a config row named need_migrate with the value "true". Only this upgrade
                // path inserts it and onCreate never does, so fresh installs have no such row.
                ContentValues contentValues = new ContentValues();
                contentValues.put(BaseDao.CONFIG_COLUMN_NAME, "need_migrate");
                contentValues.put(BaseDao.CONFIG_COLUMN_VALUE, "true");
                db.insert(BaseDao.CONFIG_TABLE_NAME, null, contentValues);
            }

        } catch (Exception e) {
            // Since both blocks share this try, a failure in the first block also skips the
            // second.
            Log.e("onUpgrade", e.getMessage(), e);
            FirebaseCrash.report(e);
        }
    }

}
