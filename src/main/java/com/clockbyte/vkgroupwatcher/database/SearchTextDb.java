/*
 * Opens searchText.db, which holds a single FTS4 virtual table of message ids and texts. Every
 * version upgrade drops the table and recreates it empty, so indexed text is lost on upgrade.
 */
package com.clockbyte.vkgroupwatcher.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

class SearchTextDb extends SQLiteOpenHelper {
    static final String TABLE_MSGTEXT = "msgtext";
    static final String COLUMN_ID = "_id";
    static final String COLUMN_MESSAGE_TEXT = "msg_text";
    public static final String[] AllColumns = {COLUMN_ID, COLUMN_MESSAGE_TEXT};

    private static final String DATABASE_NAME = "searchText.db";
    private static final int DATABASE_VERSION = 3;

    private void executeDDL(SQLiteDatabase db){
        // FTS4 columns are declared without types; _id here is an ordinary column of the virtual
        // table, separate from its rowid.
        db.execSQL("CREATE VIRTUAL TABLE " + TABLE_MSGTEXT + " USING fts4"
                + "(" + COLUMN_ID + ", " + COLUMN_MESSAGE_TEXT + ");");
    }

    SearchTextDb(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        executeDDL(database);
    }

    /**
     * Unlike MessagesDb, every upgrade here is destructive: the old index is discarded whatever
     * oldVersion is.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.w(SearchTextDb.class.getName(),
                "Upgrading database from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_MSGTEXT);
        onCreate(db);
    }
}
