/*
 * Stores found messages in the SQLite message table opened through MessagesDb, reads them back,
 * and removes the cached images named by their attachments when rows are deleted. On insert, geo,
 * place and attachment data are flattened into columns, with attachments stored as Gson JSON.
 * cursorToMessage rebuilds them by column index, so it depends on the order of
 * MessagesDb.AllMessageColumns. Each deletion path first collects the affected messages, then
 * deletes their rows, then hands their photo names to ImageLoader. An instance holds an open
 * database until close is called.
 */
package com.clockbyte.vkgroupwatcher.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.clockbyte.vkgroupwatcher.common.CbLog;
import com.clockbyte.vkgroupwatcher.common.DateExtensions;
import com.clockbyte.vkgroupwatcher.common.StringExtensions;
import com.clockbyte.vkgroupwatcher.io.ImageLoader;
import com.clockbyte.vkgroupwatcher.io.ImageLoader_;
import com.clockbyte.vkgroupwatcher.model.Attachment;
import com.clockbyte.vkgroupwatcher.model.FilterType;
import com.clockbyte.vkgroupwatcher.model.FoundMessage;
import com.clockbyte.vkgroupwatcher.model.Geo;
import com.clockbyte.vkgroupwatcher.model.Place;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MessageRepo {
    private static final String TAG = "MessageDataSource";

    /**
     * One shared Gson instance turns attachment lists into JSON on insert and back into lists on
     * read.
     */
    private static Gson GSON = new Gson();

    private SQLiteDatabase database;
    private MessagesDb dbHelper;
    private final ImageLoader ImageLoader;

    /**
     * When isReadable is true the helper is asked for a readable handle, otherwise for a writable
     * one. Callers that insert, delete or update pass false, as the static setIsReaded does.
     */
    public MessageRepo(Context context, boolean isReadable) {
        dbHelper = new MessagesDb(context);
        if(isReadable)
            database = dbHelper.getReadableDatabase();
        else
            database = dbHelper.getWritableDatabase();
        ImageLoader = ImageLoader_.getInstance_(context);
    }

    public void close(){
        dbHelper.close();
    }

    /**
     * Inserts one row and writes the row id returned by insert back into msg, then returns the
     * same object. SQLiteDatabase.insert returns -1 on failure, and that value then becomes the
     * id. Geo and place columns stay NULL when absent, which is what cursorToMessage checks to
     * decide whether to rebuild them.
     */
    public FoundMessage add(FoundMessage msg){
        ContentValues values = new ContentValues();
        values.put(MessagesDb.COLUMN_MESSAGE_CREATED, msg.getDate());
        values.put(MessagesDb.COLUMN_MESSAGE_MESSAGE_ID, msg.getMessageId());
        values.put(MessagesDb.COLUMN_MESSAGE_WATCHER_ID, msg.getWatcherId());
        values.put(MessagesDb.COLUMN_MESSAGE_GROUP_ID, msg.getGroupId());
        values.put(MessagesDb.COLUMN_MESSAGE_TEXT, msg.getText());
        values.put(MessagesDb.COLUMN_MESSAGE_URL, msg.getUrl());
        values.put(MessagesDb.COLUMN_MESSAGE_PHOTO, msg.getPhoto());
        values.put(MessagesDb.COLUMN_MESSAGE_GROUP_PHOTO, msg.getGroupPhoto());
        values.put(MessagesDb.COLUMN_MESSAGE_GROUP_NAME, msg.getGroupName());
        values.put(MessagesDb.COLUMN_MESSAGE_SOURCE, msg.getSource().getValue());

        if(msg.getGeo()!=null){
            Geo geo = msg.getGeo();
            values.put(MessagesDb.COLUMN_MESSAGE_GEO_TYPE, geo.getType());
            values.put(MessagesDb.COLUMN_MESSAGE_GEO_LATITUDE, geo.getLatitude());
            values.put(MessagesDb.COLUMN_MESSAGE_GEO_LONGITUDE, geo.getLongitude());

            Place place = geo.getPlace();
            if(place!=null) {
                values.put(MessagesDb.COLUMN_MESSAGE_GEO_PLACE_ID, place.getId());
                values.put(MessagesDb.COLUMN_MESSAGE_GEO_PLACE_TITLE, place.getTitle());
                values.put(MessagesDb.COLUMN_MESSAGE_GEO_PLACE_COUNTRY, place.getCountry());
                values.put(MessagesDb.COLUMN_MESSAGE_GEO_PLACE_CITY, place.getCity());
            }
        }

        ArrayList<Attachment> attachments = msg.getAttachments();
        // A null or empty attachment list leaves the column NULL, so the read path skips JSON
        // parsing and never calls setAttachments for that row.
        if(attachments!=null && attachments.size()>0){
            values.put(MessagesDb.COLUMN_MESSAGE_ATTACHEMENTS, GSON.toJson(attachments));
        }

        // cursorToMessage never reads this column (index 20).
        values.put(MessagesDb.COLUMN_MESSAGE_PHRASE, "");

        long insertId = database.insert(MessagesDb.TABLE_MESSAGE, null, values);
        msg.setId(insertId);
        return msg;
    }

    /**
     * Removes the row by its local _id, then removes the cached images of that message's
     * attachments. The id is concatenated into the clause as a number rather than bound.
     */
    public void delete(FoundMessage msg) {
        long id = msg.getId();
        CbLog.i(TAG, "message deleted with id: " + id);
        database.delete(MessagesDb.TABLE_MESSAGE, MessagesDb.COLUMN_ID
                + " = " + id, null);
        deleteImages(msg);
    }

    public void deleteAll() {
        CbLog.i(TAG, "delete all messages");
        // Messages are loaded before the table is emptied because their attachment photo names are
        // needed afterwards to remove the cached images.
        List<FoundMessage> deleted = getAll();
        database.delete(MessagesDb.TABLE_MESSAGE, null, null);
        deleteImages(deleted);
    }

    private void deleteImages(List<FoundMessage> list){
        ArrayList<String> imagesNamesList = new ArrayList<>();
        for (FoundMessage msg : list) {
            getImages(msg, imagesNamesList);
        }
        ImageLoader.removeAll(imagesNamesList);
    }

    private void deleteImages(FoundMessage msg){
        ArrayList<String> imagesNamesList = new ArrayList<>();
        getImages(msg, imagesNamesList);
        ImageLoader.removeAll(imagesNamesList);
    }

    /**
     * Appends every non-empty photo name among the five sizes of each attachment. Duplicates
     * across attachments are kept.
     */
    private void getImages(FoundMessage msg, List<String> imagesNamesList){
        for (Attachment at : msg.getAttachments()) {
            if(!StringExtensions.isNullOrEmpty(at.Photo_75)) imagesNamesList.add(at.Photo_75);
            if(!StringExtensions.isNullOrEmpty(at.Photo_130)) imagesNamesList.add(at.Photo_130);
            if(!StringExtensions.isNullOrEmpty(at.Photo_320)) imagesNamesList.add(at.Photo_320);
            if(!StringExtensions.isNullOrEmpty(at.Photo_604)) imagesNamesList.add(at.Photo_604);
            if(!StringExtensions.isNullOrEmpty(at.Photo_807)) imagesNamesList.add(at.Photo_807);
        }
    }

    /**
     * Reads the rows below the cutoff first so their images can be removed, and returns early when
     * none match. The delete then compares the created column against the CurrentDateShifted(days)
     * cutoff in epoch milliseconds.
     */
    public void deleteAllOlderThan(int days){
        List<FoundMessage> deleting = getAllOlderThan(days);
        if(deleting.size()==0) return;

        Date date = DateExtensions.CurrentDateShifted(days);
        CbLog.i(TAG, "delete all messages older than " + date);
        String dateString = Long.toString(date.getTime());
        database.delete(MessagesDb.TABLE_MESSAGE, MessagesDb.COLUMN_MESSAGE_CREATED+"<?", new String[]{dateString});

        deleteImages(deleting);
    }

    /**
     * Selects rows whose created value is less than the cutoff's epoch milliseconds, passed as a
     * bound string argument. No ordering is applied.
     */
    public List<FoundMessage> getAllOlderThan(int days){
        Date date = DateExtensions.CurrentDateShifted(days);
        String dateString = Long.toString(date.getTime());
        CbLog.i(TAG, "gt all messages older than " + date);
        Cursor cursor = database.query(MessagesDb.TABLE_MESSAGE,
                MessagesDb.AllMessageColumns, MessagesDb.COLUMN_MESSAGE_CREATED+"<?", new String[]{dateString}, null, null, null);
        return readMessages(cursor);
    }

    /**
     * Returns every row, newest created value first.
     */
    public List<FoundMessage> getAll(){
        Cursor cursor = database.query(MessagesDb.TABLE_MESSAGE,
                MessagesDb.AllMessageColumns, null, null, null, null, MessagesDb.COLUMN_MESSAGE_CREATED+" DESC");
        return readMessages(cursor);
    }

    /**
     * Sets the read flag to 1 for the row with the given local _id. An id that is not present
     * updates nothing.
     */
    public void setIsReaded(long id){
        ContentValues values = new ContentValues();
        values.put(MessagesDb.COLUMN_MESSAGE_IS_READED, 1);
        database.update(MessagesDb.TABLE_MESSAGE,
                values, MessagesDb.COLUMN_ID+" = ?", new String[]{Long.toString(id)});
    }

    /**
     * Opens a writable repo for a single update and closes it in finally. Failures are logged, not
     * thrown.
     */
    public static void setIsReaded(long id, Context context){
        MessageRepo db = new MessageRepo(context, false);
        try {
            db.setIsReaded(id);
        } catch (Exception e) {
            CbLog.e(TAG, "Error of update msg id", e);
        } finally {
            db.close();
        }
    }

    /**
     * Walks the cursor from the first row. A row that fails to convert is logged and skipped, so
     * the list can be shorter than the row count. A null cursor or an empty result yields an empty
     * list, and a non-null cursor is closed in finally.
     */
    private List<FoundMessage> readMessages(Cursor cursor){
        List<FoundMessage> messages = new ArrayList<FoundMessage>();
        if(cursor==null) return messages;

        try {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                try {
                    messages.add(cursorToMessage(cursor));
                } catch (Exception e) {
                    CbLog.e(TAG, "error of reading msg", e);
                }
                cursor.moveToNext();
            }
        } catch (Exception e) {
            CbLog.e(TAG, "Errror of reading message from db", e);
        }finally {
            cursor.close();
        }
        return messages;
    }

    /**
     * Reads columns by position, so indexes 0 to 19 must follow the order of
     * MessagesDb.AllMessageColumns.
     */
    private FoundMessage cursorToMessage(Cursor cursor) throws Exception {
        FoundMessage message = new FoundMessage();
        message.setId(cursor.getLong(0));
        message.setDate(cursor.getLong(1));
        message.setMessageId(cursor.getLong(2));
        message.setWatcherId(cursor.getLong(3));
        message.setGroupId(cursor.getLong(4));
        message.setText(cursor.getString(5));
        message.setUrl(cursor.getString(6));
        message.setPhoto(cursor.getString(7));
        message.setGroupPhoto(cursor.getString(8));
        message.setGroupName(cursor.getString(9));
        message.setSource(FilterType.get(cursor.getInt(10)));

        // A NULL geo_type means no geo was stored, so latitude, longitude and place are not read.
        String geoType = cursor.getString(11);
        if(geoType!=null){
            Geo geo = new Geo();
            geo.setType(geoType);
            geo.setLatitude(cursor.getDouble(12));
            geo.setLongitude(cursor.getDouble(13));

            // A place is built only when geo_place_id is non-NULL.
            if(!cursor.isNull(14)) {
                Place place = new Place();
                place.setId(cursor.getLong(14));
                place.setTitle(cursor.getString(15));
                place.setCountry(cursor.getString(16));
                place.setCity(cursor.getString(17));
                geo.setPlace(place);
            }

            message.setGeo(geo);
        }

        if(!cursor.isNull(18)) {
            String json = cursor.getString(18);
            // The anonymous TypeToken subclass captures the generic ArrayList<Attachment> type, so
            // Gson builds Attachment elements instead of untyped maps.
            Type listType = new TypeToken<ArrayList<Attachment>>(){}.getType();
            message.setAttachments(GSON.<ArrayList<Attachment>>fromJson(json,listType));
        }

        // Any positive stored value reads as true. The column defaults to 0 for rows that were
        // never marked.
        message.setIsReaded(cursor.getInt(19)>0);

        return message;
    }
}
