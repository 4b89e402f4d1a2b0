/*
 * Keeps a full-text index of message texts in a separate FTS4 database and answers searches
 * against it. add stores each message's remote message id with its lowercased text. getMatches
 * runs either an FTS MATCH with the query bound as an argument, or a raw selection built from the
 * query string. It then drops rows whose text contains an excluded term. Results carry the message
 * id and, for MATCH queries, the offsets() string.
 */
package com.clockbyte.vkgroupwatcher.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;

import com.clockbyte.vkgroupwatcher.common.CbLog;
import com.clockbyte.vkgroupwatcher.model.FoundMessage;
import com.clockbyte.vkgroupwatcher.model.MatchedMessage;

import java.util.ArrayList;
import java.util.Locale;

public class SearchRepo {
    private static final String TAG = "SearchTextRepository";

    private SQLiteDatabase database;
    private SearchTextDb dbHelper;

    public SearchRepo(Context context) {
        dbHelper = new SearchTextDb(context);
        this.database = dbHelper.getWritableDatabase();
    }

    public void close(){
        dbHelper.close();
    }

    /**
     * Keys the row by the message id, not MessageRepo's local row id. The text is lowercased with
     * the default locale so matching sees a single case.
     */
    public void add(FoundMessage msg){
        ContentValues values = new ContentValues();
        values.put(SearchTextDb.COLUMN_ID, msg.getMessageId());
        values.put(SearchTextDb.COLUMN_MESSAGE_TEXT, msg.getText().toLowerCase(Locale.getDefault()));
        database.insert(SearchTextDb.TABLE_MSGTEXT, null, values);
    }

    /**
     * COUNT(*) yields exactly one row, so moveToFirst lands on it. The cursor is closed even if
     * reading throws.
     */
    public int count() throws Exception {
        Cursor cursor = database.query(SearchTextDb.TABLE_MSGTEXT,
                new String[] {"COUNT(*)"}, null, null, null, null, null);
        try{
            cursor.moveToFirst();
            return cursor.getInt(0);
        }finally{
            cursor.close();
        }
    }

    public void clear() {
        database.delete(SearchTextDb.TABLE_MSGTEXT, null, null);
    }

    public ArrayList<MatchedMessage> getMatches(MatchQuery matchQuery){

        String selection;
        Cursor cursor;

        // With a non-empty query the text is passed as a bound MATCH argument. Otherwise each {0}
        // in the query string is replaced by the text column name, and the result is used directly
        // as the WHERE clause.
        if(matchQuery.useMatch()) {
            CbLog.dformat(TAG, "Search using match query: {0}", matchQuery.getQuery());
            selection = SearchTextDb.COLUMN_MESSAGE_TEXT + " MATCH ?";
            cursor = readMatches(selection, new String[]{matchQuery.getQuery()}, true, matchQuery.hasExcluded());
        }else{
            selection = matchQuery.getQuery().replace("{0}",SearchTextDb.COLUMN_MESSAGE_TEXT);
            cursor = readMatches(selection, new String[]{}, true, matchQuery.hasExcluded());
        }

        ArrayList<MatchedMessage> idsList = new ArrayList<MatchedMessage>();
        if(cursor==null) return idsList;

        try {

            if(!cursor.moveToFirst()) return idsList;

            while (!cursor.isAfterLast()) {
                try {
                    Long msgId = cursor.getLong(0);
                    // offsets() is read only for MATCH queries; in the other path matchInfo stays
                    // null.
                    String matchInfo = matchQuery.useMatch()?cursor.getString(1):null;

                    boolean adddable = true;
                    // Column 2 holds the text only when exclusions exist, matching the
                    // withExcludes projection. The text is lowercased and tested with contains, so
                    // an excluded term only matches if it is lowercase. For example, text "sell
                    // bike" with excluded {"bike"} is dropped, while with {"Bike"} it is kept.
                    if(matchQuery.hasExcluded()){
                        String txt = cursor.getString(2).toLowerCase();
                        for (String ex : matchQuery.getExcluded()) {
                            if(txt.contains(ex)){
                                adddable = false;
                                break;
                            }
                        }
                    }
                    if(adddable) {
                        idsList.add(new MatchedMessage(msgId, matchInfo));
                    }
                } catch (Exception e) {
                    // A row that fails to read is logged and skipped, and iteration continues with
                    // the next row.
                    CbLog.e(TAG, "Error of reading messages ids", e);
                }
                cursor.moveToNext();
            }

        }finally {
            cursor.close();
        }

        return idsList;
    }

    /**
     Returns a cursor positioned on the first row, or null when nothing matched.
     The caller is responsible for closing the returned cursor.
     */
    private Cursor readMatches(String selection, String[] selectionArgs, boolean withOffsets, boolean withExcludes) {

        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables(SearchTextDb.TABLE_MSGTEXT);

        // The projection order fixes the indexes getMatches reads: 0 is _id, 1 is offsets() when
        // requested, and the text comes next. If withOffsets were false, the text would shift to
        // index 1.
        ArrayList<String> columns = new ArrayList<String>();
        columns.add(SearchTextDb.COLUMN_ID);
        if(withOffsets) columns.add("offsets("+SearchTextDb.TABLE_MSGTEXT+")");
        if(withExcludes) columns.add(SearchTextDb.COLUMN_MESSAGE_TEXT);
        String[] cols = columns.toArray(new String[columns.size()]);

        Cursor cursor = qb.query(database, cols, selection, selectionArgs, null, null, null);

        if (cursor == null) {
            return null;
        } else if (!cursor.moveToFirst()) {
            cursor.close();
            return null;
        }
        return cursor;
    }
}
