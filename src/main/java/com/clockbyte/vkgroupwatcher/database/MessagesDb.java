/*
 * Defines the message table schema and creates or migrates it through SQLiteOpenHelper.
 * AllMessageColumns fixes the projection order that MessageRepo reads by index. The schema is at
 * version 4. A fresh install runs the full create statement. A database at version 3 gains the
 * phrase column in place, and anything older is dropped and recreated empty.
 */
package com.clockbyte.vkgroupwatcher.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class MessagesDb extends SQLiteOpenHelper {
    public static final String TABLE_MESSAGE = "message";
    public static final String COLUMN_ID = "_id";

    public static final String COLUMN_MESSAGE_CREATED = "created";
    public static final String COLUMN_MESSAGE_MESSAGE_ID = "message_id";
    public static final String COLUMN_MESSAGE_WATCHER_ID = "watcher_id";
    public static final String COLUMN_MESSAGE_GROUP_ID = "group_id";
    public static final String COLUMN_MESSAGE_TEXT = "msg_text";
    public static final String COLUMN_MESSAGE_URL = "url";
    public static final String COLUMN_MESSAGE_PHOTO = "photo";
    public static final String COLUMN_MESSAGE_GROUP_PHOTO = "group_photo";
    public static final String COLUMN_MESSAGE_GROUP_NAME = "group_name";
    public static final String COLUMN_MESSAGE_SOURCE = "source";
    public static final String COLUMN_MESSAGE_GEO_TYPE = "geo_type";
    public static final String COLUMN_MESSAGE_GEO_LATITUDE = "geo_latitude";
    public static final String COLUMN_MESSAGE_GEO_LONGITUDE = "geo_longitude";
    public static final String COLUMN_MESSAGE_GEO_PLACE_ID = "geo_place_id";
    public static final String COLUMN_MESSAGE_GEO_PLACE_TITLE = "geo_place_title";
    public static final String COLUMN_MESSAGE_GEO_PLACE_COUNTRY = "geo_place_country";
    public static final String COLUMN_MESSAGE_GEO_PLACE_CITY = "geo_place_city";
    public static final String COLUMN_MESSAGE_ATTACHEMENTS = "attachements";
    public static final String COLUMN_MESSAGE_IS_READED = "is_readed";
    public static final String COLUMN_MESSAGE_PHRASE = "phrase";

    /**
     * MessageRepo.cursorToMessage reads positions 0 to 19 of this array. Inserting or reordering a
     * column shifts every read after it, while appending keeps the existing indexes valid.
     */
    public static final String[] AllMessageColumns =
            { COLUMN_ID, COLUMN_MESSAGE_CREATED, COLUMN_MESSAGE_MESSAGE_ID, COLUMN_MESSAGE_WATCHER_ID, COLUMN_MESSAGE_GROUP_ID,
                    COLUMN_MESSAGE_TEXT, COLUMN_MESSAGE_URL, COLUMN_MESSAGE_PHOTO, COLUMN_MESSAGE_GROUP_PHOTO, COLUMN_MESSAGE_GROUP_NAME,
                    COLUMN_MESSAGE_SOURCE, COLUMN_MESSAGE_GEO_TYPE, COLUMN_MESSAGE_GEO_LATITUDE, COLUMN_MESSAGE_GEO_LONGITUDE,
                    COLUMN_MESSAGE_GEO_PLACE_ID, COLUMN_MESSAGE_GEO_PLACE_TITLE, COLUMN_MESSAGE_GEO_PLACE_COUNTRY, COLUMN_MESSAGE_GEO_PLACE_CITY,
                    COLUMN_MESSAGE_ATTACHEMENTS, COLUMN_MESSAGE_IS_READED, COLUMN_MESSAGE_PHRASE };
    private static final String DATABASE_NAME = "messages.db";
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade on devices holding an older file, so
     * onUpgrade must then handle the new old-version value.
     */
    private static final int DATABASE_VERSION = 4;

    /**
     * The nullable columns are the ones MessageRepo may leave unset or store as NULL. url,
     * group_photo and group_name are NOT NULL, so inserting a message with any of them null fails,
     * and insert returns -1.
     */
    private static final String DATABASE_CREATE_MESSAGES = "create table "
            + TABLE_MESSAGE + "(" + COLUMN_ID
            + " integer primary key autoincrement, "
            + COLUMN_MESSAGE_CREATED + " integer not null, "
            + COLUMN_MESSAGE_MESSAGE_ID + " integer not null, "
            + COLUMN_MESSAGE_WATCHER_ID + " integer not null, "
            + COLUMN_MESSAGE_GROUP_ID + " integer not null, "
            + COLUMN_MESSAGE_TEXT + " text null, "
            + COLUMN_MESSAGE_URL + " text not null, "
            + COLUMN_MESSAGE_PHOTO + " text null, "
            + COLUMN_MESSAGE_GROUP_PHOTO + " text not null, "
            + COLUMN_MESSAGE_GROUP_NAME + " text not null, "
            + COLUMN_MESSAGE_SOURCE + " integer not null, "
            + COLUMN_MESSAGE_GEO_TYPE + " text null, "
            + COLUMN_MESSAGE_GEO_LATITUDE + " real null, "
            + COLUMN_MESSAGE_GEO_LONGITUDE + " real null, "
            + COLUMN_MESSAGE_GEO_PLACE_ID + " integer null, "
            + COLUMN_MESSAGE_GEO_PLACE_TITLE + " text null, "
            + COLUMN_MESSAGE_GEO_PLACE_COUNTRY + " text null, "
            + COLUMN_MESSAGE_GEO_PLACE_CITY + " text null, "
            + COLUMN_MESSAGE_ATTACHEMENTS + " text null, "
            + COLUMN_MESSAGE_IS_READED + " integer default 0,"
            + COLUMN_MESSAGE_PHRASE + " text null "
            + ");";

    public MessagesDb(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Runs only when the database file has no schema yet. onUpgrade reuses it after dropping the
     * table.
     */
    @Override
    public void onCreate(SQLiteDatabase database) {
        database.execSQL(DATABASE_CREATE_MESSAGES);
    }

    /**
     * Going from 2 to 4 drops every stored message and recreates the table. Going from 3 to 4 only
     * adds the phrase column and keeps the existing rows.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if(oldVersion < 3){
            Log.w(MessagesDb.class.getName(),
                    "Upgrading database from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");
            db.execSQL("DROP TABLE IF EXISTS " + MessagesDb.TABLE_MESSAGE);
            onCreate(db);
        }else
        if(oldVersion == 3){
            Update_3_4(db);
        }
    }

    /**
     * Adds phrase as a nullable text column, so existing rows read NULL there. The returned number
     * is the version reached.
     */
    private int Update_3_4(SQLiteDatabase db){
        db.execSQL("ALTER TABLE "+TABLE_MESSAGE+" ADD COLUMN "+ COLUMN_MESSAGE_PHRASE + " text null");
        return 4;
    }
}
