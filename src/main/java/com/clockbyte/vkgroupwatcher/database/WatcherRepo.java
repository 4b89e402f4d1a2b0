/*
 * Stores watchers as rows of one SQLite table and keeps cached group photos in step with them.
 * Scalar filter fields go to their own columns, while each watcher's group list is serialized to
 * JSON with Gson into a single text column and parsed back by cursorToWatcher. Writes that read
 * the stored row before changing it (updateCheckDates, update, delete) run under updateLock, so
 * their read-modify-write steps do not interleave on one instance. When an image loader is
 * present, update, delete and deleteAll pass the photo names of groups no longer referenced to it
 * for removal; the constructor taking a bare database has no loader and skips this.
 */
package com.clockbyte.vkgroupwatcher.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.clockbyte.vkgroupwatcher.common.CbLog;
import com.clockbyte.vkgroupwatcher.common.DateExtensions;
import com.clockbyte.vkgroupwatcher.io.ImageLoader;
import com.clockbyte.vkgroupwatcher.io.ImageLoader_;
import com.clockbyte.vkgroupwatcher.model.GroupWatcher;
import com.clockbyte.vkgroupwatcher.model.Watcher;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

public class WatcherRepo {
    private static final String TAG = "WatcherDataSource";

    private SQLiteDatabase database;
    private WatchersDb dbHelper;
    /**
     * Null when built from a bare database; each image step checks for this and then does nothing.
     */
    private final ImageLoader ImageLoader;

    private static Gson GSON = new Gson();

    /**
     * Per-instance lock, so two repos on the same database do not share it.
     */
    private Object updateLock=new Object();

    /**
     * readonly picks getReadableDatabase instead of getWritableDatabase; SQLiteOpenHelper creates
     * or upgrades the file on that first call.
     */
    public WatcherRepo(Context ctx, boolean readonly)
    {
        dbHelper = new WatchersDb(ctx);

        if(readonly) database = dbHelper.getReadableDatabase();
        else database = dbHelper.getWritableDatabase();

        ImageLoader = ImageLoader_.getInstance_(ctx);
    }

    /**
     * Wraps an already open database, as WatchersDb does inside onUpgrade, so no helper or image
     * loader is created.
     */
    public WatcherRepo(SQLiteDatabase db)
    {
        database=db;
        ImageLoader = null;
    }

    public void close() {
        dbHelper.close();
    }

    /**
     * Inserts a new row and writes the id the database assigned back into the passed watcher,
     * which is also returned. A null or empty group list leaves the group column null, which
     * cursorToWatcher then skips. SQLiteDatabase.insert reports failure as -1, and that value is
     * stored as the id.
     */
    public Watcher add(Watcher newWatcher)
    {
        ContentValues values= new ContentValues();
        values.put(WatchersDb.COLUMN_WATCHER_FILTER_TYPE, newWatcher.getFilterAsInt());
        values.put(WatchersDb.COLUMN_WATCHER_FILTER_WORDS, newWatcher.getFilterWords());
        values.put(WatchersDb.COLUMN_WATCHER_EXCLUDED_WORDS, newWatcher.getExcludedWords());
        values.put(WatchersDb.COLUMN_WATCHER_LAST_CHECKING, DateExtensions.ToDateString(newWatcher.getLastChecking()));
        ArrayList<GroupWatcher> groups = newWatcher.getGroupWatchers();
        if(groups!=null && groups.size()>0) values.put(WatchersDb.COLUMN_WATCHER_GROUP_WATCHERS, GSON.toJson(groups));
        long insertId=  database.insert(WatchersDb.TABLE_WATCHER, null, values);
        newWatcher.setId(insertId);
        return newWatcher;
    }

    /**
     * _id is the primary key, so at most one row matches; returns null when none does or when that
     * row failed to parse in readWatchers.
     */
    public Watcher get(long id)
    {
        Cursor cursor = database.query(WatchersDb.TABLE_WATCHER, WatchersDb.AllWatcherColumns, WatchersDb.COLUMN_ID + "=?", new String[]{Long.toString(id)}, null, null, null);
        List<Watcher> result = readWatchers(cursor);
        if(result.size()>0){
            return result.get(0);
        }
        return null;
    }

    /**
     * Records a check run: writes the last-checking date and, for each stored group whose groupId
     * matches one in the passed watcher, copies only its last post date, last post id and topics.
     * Filter fields are not touched, groups of the passed watcher with no stored match are dropped
     * rather than added, and a missing row is only logged.
     */
    public void updateCheckDates(Watcher watcher)
    {
        synchronized (updateLock) {
            Watcher oldWatcher = get(watcher.getId());
            if (oldWatcher == null) {
                CbLog.w(TAG, "watcher for update check dates "+watcher.getFilterWords()+" isn't found");
                return;
            }

            ContentValues values = new ContentValues();
            values.put(WatchersDb.COLUMN_WATCHER_LAST_CHECKING, DateExtensions.ToDateString(watcher.getLastChecking()));

            for (GroupWatcher newGW : watcher.getGroupWatchers()) {
                for (GroupWatcher oldGW : oldWatcher.getGroupWatchers()) {
                    if (newGW.getGroupId() == oldGW.getGroupId()) {
                        oldGW.setLastPostDate(newGW.getLastPostDate());
                        oldGW.setLastPostId(newGW.getLastPostId());
                        oldGW.setTopics(newGW.getTopics());
                        break;
                    }
                }
            }

            // The stored list, now merged, is what gets written back, so stored group order and
            // membership stay as they were.
            ArrayList<GroupWatcher> groups = oldWatcher.getGroupWatchers();
            if (groups != null && groups.size() > 0)
                values.put(WatchersDb.COLUMN_WATCHER_GROUP_WATCHERS, GSON.toJson(groups));
            database.update(WatchersDb.TABLE_WATCHER, values, WatchersDb.COLUMN_ID + " = ?", new String[]{Long.toString(watcher.getId())});
        }
    }

    /**
     * Saves edited filter settings and the group list. A watcher whose id has no row is inserted
     * instead and gets a new id from add. The last-checking column is not written here.
     */
    public void update(Watcher watcher)
    {
        synchronized (updateLock) {
            long id = watcher.getId();
            Watcher oldWatcher = get(id);
            if (oldWatcher == null) {
                add(watcher);
                return;
            }

            // Runs before updateFrom changes oldWatcher, since it needs the old photo names to
            // find the dropped ones.
            updateImages(oldWatcher, watcher);

            ContentValues values = new ContentValues();
            values.put(WatchersDb.COLUMN_WATCHER_FILTER_TYPE, watcher.getFilterAsInt());
            values.put(WatchersDb.COLUMN_WATCHER_FILTER_WORDS, watcher.getFilterWords());
            values.put(WatchersDb.COLUMN_WATCHER_EXCLUDED_WORDS, watcher.getExcludedWords());

            // The group list written below is the one left in oldWatcher after this merge, not the
            // passed watcher's list directly.
            oldWatcher.updateFrom(watcher);

            ArrayList<GroupWatcher> groups = oldWatcher.getGroupWatchers();
            // With no groups left the column is cleared, as add leaves it for an empty list.
            if (groups != null && groups.size() > 0)
                values.put(WatchersDb.COLUMN_WATCHER_GROUP_WATCHERS, GSON.toJson(groups));
            else values.putNull(WatchersDb.COLUMN_WATCHER_GROUP_WATCHERS);
            database.update(WatchersDb.TABLE_WATCHER, values, WatchersDb.COLUMN_ID + " = ?", new String[]{Long.toString(id)});
        }
    }

    /**
     * Removes cached photos the old watcher referenced and the new one no longer does; for example
     * old photos [a, b] and new [b, c] leave [a] to remove, because removeAll drops every
     * occurrence of a name still in use.
     */
    private void updateImages(Watcher oldWatcher, Watcher watcher) {
        if (ImageLoader == null) return;
        List<String> oldArr = getImages(oldWatcher);
        oldArr.removeAll(getImages(watcher));
        if(oldArr.size()>0) ImageLoader.removeAll(oldArr);
    }

    public void delete(Watcher w) {
        synchronized (updateLock) {
            long id = w.getId();
            CbLog.i(TAG, "delete watcher with id: " + id);
            // The row goes first; photo names come from the passed watcher, not from the stored
            // row.
            database.delete(WatchersDb.TABLE_WATCHER, WatchersDb.COLUMN_ID + " = " + id, null);
            if (ImageLoader != null) deleteImages(w);
        }
    }

    /**
     * Loads every watcher first, since their photo names are still needed after the rows are gone.
     * Runs outside updateLock.
     */
    public void deleteAll() {
        CbLog.i(TAG, "delete all watchers");
        List<Watcher> watchers = getAll();
        database.delete(WatchersDb.TABLE_WATCHER, null, null);
        ArrayList<String> images = new ArrayList<>();
        if (ImageLoader != null) {
            for(Watcher w: watchers) images.addAll(getImages(w));
            ImageLoader.removeAll(images);
        }
    }

    /**
     * One entry per group in list order, holding whatever getGroupPhoto returns, duplicates
     * included.
     */
    private ArrayList<String> getImages(Watcher w) {
        ArrayList<String> imgArr=new ArrayList<>();
        for (GroupWatcher g : w.getGroupWatchers())
            imgArr.add(g.getGroupPhoto());
        return imgArr;
    }

    private void deleteImages(Watcher w) {
        ImageLoader.removeAll(getImages(w));
    }

    public long count()
    {
        return DatabaseUtils.queryNumEntries(database, WatchersDb.TABLE_WATCHER);
    }


    /**
     * Turns each row into a Watcher; a row that throws while parsing (bad date string or JSON) is
     * logged and skipped so the rest still load. The cursor is closed in every case, and a null
     * cursor yields an empty list.
     */
    private List<Watcher> readWatchers(Cursor cursor) {
        List<Watcher> watchers = new ArrayList<Watcher>();

        if (cursor == null)
            return watchers;

        try {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                try {
                    watchers.add(cursorToWatcher(cursor));
                }
                catch (Exception ex){CbLog.e(TAG,"error of reading watcher",ex);}
                cursor.moveToNext();
            }
        } finally {
            cursor.close();
        }
        return watchers;
    }

    public List<Watcher> getAll()
    {
        // Newest first by descending _id, which autoincrement makes grow with each insert.
        Cursor cursor = database.query(WatchersDb.TABLE_WATCHER, WatchersDb.AllWatcherColumns, null, null, null, null, WatchersDb.COLUMN_ID + " DESC");
        return readWatchers(cursor);
    }

    /**
     * Reads by position, so indexes 0 to 5 must match the order of AllWatcherColumns used in every
     * query here. A null group column means setGroupWatchers is not called, leaving the list
     * Watcher starts with.
     */
    private Watcher cursorToWatcher(Cursor cursor) throws ParseException {
        Watcher watcher = new Watcher();
        watcher.setId(cursor.getLong(0));
        watcher.setFilterTypeAsInt(cursor.getInt(1));
        watcher.setFilterWords(cursor.getString(2));
        watcher.setExcludedWords(cursor.getString(3));
        watcher.setLastChecking(DateExtensions.ToDateFromString(cursor.getString(4)));
        if(!cursor.isNull(5)) {
            String groups_json = cursor.getString(5);
            // The anonymous TypeToken subclass keeps the generic element type, so Gson builds
            // GroupWatcher objects rather than maps.
            Type listType = new TypeToken<ArrayList<GroupWatcher>>() {
            }.getType();
            ArrayList<GroupWatcher> list = GSON.fromJson(groups_json, listType);
            watcher.setGroupWatchers(list);
        }
        return watcher;
    }
}
