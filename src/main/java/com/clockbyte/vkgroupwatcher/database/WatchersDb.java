/*
 * Opens the watchers SQLite file, creates its single watcher table, and migrates older files up to
 * version 10. Column names and AllWatcherColumns are shared with WatcherRepo, whose positional
 * reads depend on that array's order. Upgrades from before version 8 discard all rows; later ones
 * run chained steps, two of which load and rewrite rows through a WatcherRepo built on the
 * database being upgraded, and one of which queries the VK API for group types.
 */
package com.clockbyte.vkgroupwatcher.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.clockbyte.vkgroupwatcher.common.CbLog;
import com.clockbyte.vkgroupwatcher.model.Group;
import com.clockbyte.vkgroupwatcher.model.GroupWatcher;
import com.clockbyte.vkgroupwatcher.model.Watcher;
import com.clockbyte.vkgroupwatcher.vk.VkApiEx;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class WatchersDb extends SQLiteOpenHelper {
    private static final String TAG = "WatchersDb";

    private static final String DATABASE_NAME = "watchers.db";
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade with the stored and new versions on the
     * next open.
     */
    private static final int DATABASE_VERSION = 10;

    public static final String COLUMN_ID = "_id";

    public static final String TABLE_WATCHER = "watcher";
    public static final String COLUMN_WATCHER_FILTER_TYPE = "filter_type";
    public static final String COLUMN_WATCHER_FILTER_WORDS = "filter_words";
    public static final String COLUMN_WATCHER_EXCLUDED_WORDS = "excluded_words";
    public static final String COLUMN_WATCHER_LAST_CHECKING = "last_cheking";
    public static final String COLUMN_WATCHER_GROUP_WATCHERS = "group_watchers";

    /**
     * Order matters: WatcherRepo.cursorToWatcher reads columns by index 0 to 5 in this order.
     */
    public static final String[] AllWatcherColumns = new String[]{ COLUMN_ID, COLUMN_WATCHER_FILTER_TYPE,COLUMN_WATCHER_FILTER_WORDS, COLUMN_WATCHER_EXCLUDED_WORDS, COLUMN_WATCHER_LAST_CHECKING, COLUMN_WATCHER_GROUP_WATCHERS};

    /**
     * Kept for the VK API client built during the 8 to 9 step.
     */
    private Context appContext;

    /**
     * Used for new files and after the pre-8 drop, so those already have the excluded-words and
     * group list columns.
     */
    private static final String DATABASE_CREATE_WATCHER = "create table "
            + TABLE_WATCHER + "(" + COLUMN_ID
            + " integer primary key autoincrement, " + COLUMN_WATCHER_FILTER_TYPE
            + " integer not null, " + COLUMN_WATCHER_FILTER_WORDS+" string null, "
            + COLUMN_WATCHER_EXCLUDED_WORDS+" string null, "
            + COLUMN_WATCHER_LAST_CHECKING+" DATETIME null, "
            + COLUMN_WATCHER_GROUP_WATCHERS+" text null " + ");";

    public WatchersDb (Context ctx) {
        super(ctx, DATABASE_NAME, null, DATABASE_VERSION);
        appContext = ctx;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(DATABASE_CREATE_WATCHER);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // For example from 7: the table is recreated empty, the group-type step returns 9 without
        // work, and the 9 to 10 step then finds no rows to rewrite.
        if(oldVersion<8) {
            CbLog.w(TAG, "Upgrading database from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_WATCHER);
            onCreate(db);
        }

        // Both steps read watchers through WatcherRepo, which selects every current column, so the
        // excluded-words column comes first. Steps are chained, and each receives the version the
        // previous one reached.
        if(oldVersion==8 || oldVersion==9) AddExcludedWordsColumn(db);
        oldVersion = AddGroupTypeToGroupWatchers(db, oldVersion, newVersion);

        Update_9_10(db, oldVersion, newVersion);
    }

    /**
     * Fills each group watcher's group type from the VK API during the upgrade. It returns 9 when
     * done, when the step does not apply, and also when the lookup throws or returns null, so that
     * Update_9_10 still runs; group types not filled keep their stored value.
     */
    private int AddGroupTypeToGroupWatchers(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only a file at exactly version 8 runs this; from any other version it just returns 9.
        if(oldVersion==8 && newVersion>8)
        {
            try{
                VkApiEx vk = new VkApiEx(appContext);
                WatcherRepo repo = new WatcherRepo(db);
                List<Watcher> watchers = repo.getAll();
                // Collects distinct group ids across all watchers so the API is asked once for the
                // whole set.
                HashSet<Long> groupIds = new HashSet<>();
                for(Watcher watcher : watchers)
                    for(GroupWatcher groupWatcher : watcher.getGroupWatchers())
                        groupIds.add(groupWatcher.getGroupId());
                if(groupIds.size()>0) {
                    List<Group> groups = vk.Groups.getByIds(groupIds).Result;
                    if(groups==null) return 9;
                    HashMap<Long,Group> groupMap = new HashMap<>();
                    // Groups the API did not return are left unchanged below.
                    for(Group g :groups) groupMap.put(g.getId(),g);
                    for (Watcher w : watchers) {
                        ArrayList<GroupWatcher> gw = w.getGroupWatchers();
                        for(int i=0; i<gw.size(); i++){
                            GroupWatcher g = gw.get(i);
                            Group group = groupMap.get(g.getGroupId());
                            if(group!=null) g.setGroupType(group.getType());
                        }
                        // repo.update reserializes the group list; this repo has no image loader,
                        // so no photos are touched.
                        repo.update(w);
                    }
                }
            }
            catch (Exception ex){
                CbLog.e(TAG, "Error of updating from 8 to 9 version", ex);
                return 9;
            }
        }

        return 9;
    }

    /**
     * Converts filter types for version 10 by rewriting every row. A failure is logged and the
     * upgrade still completes, with rows rewritten before the failure keeping the change.
     */
    private int Update_9_10(SQLiteDatabase db, int oldVersion, int newVersion) {
        if(oldVersion==9 && newVersion>9)
        {
            try{
                ChangeFilterTypeValue(db);
            }
            catch (Exception ex){
                CbLog.e(TAG, "Error of updating from 9 to 10 version", ex);
                return oldVersion;
            }
        }
        return 10;
    }

    private void AddExcludedWordsColumn(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE "+TABLE_WATCHER+" ADD COLUMN "+COLUMN_WATCHER_EXCLUDED_WORDS+" string null;");
    }

    /**
     * Sets checkWall(true) on each watcher and saves it through repo.update, which writes the
     * filter type from getFilterAsInt.
     */
    private void ChangeFilterTypeValue(SQLiteDatabase db) {
        WatcherRepo repo = new WatcherRepo(db);
        for (Watcher w : repo.getAll()) {
            w.checkWall(true);
            repo.update(w);
        }
    }
}
