/*
 * Checks that WatcherRepo stores and reads back a watcher's words, last check time, wall flag and
 * groups, and that opening an older watchers database upgrades it. upgradeFrom builds the old
 * table by hand at a chosen schema version. The first WatcherRepo opened after that performs the
 * upgrade and then reads back the single watcher.
 */
package com.clockbyte.vkgroupwatcher.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.clockbyte.vkgroupwatcher.AppTestSupport;
import com.clockbyte.vkgroupwatcher.model.GroupType;
import com.clockbyte.vkgroupwatcher.model.GroupWatcher;
import com.clockbyte.vkgroupwatcher.model.Watcher;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class WatcherRepoTest {
    @Rule
    public final AppTestSupport.VkStandIn vk = new AppTestSupport.VkStandIn(false);
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void savedWatcherReadsBackWithKeywordsGroupsAndLastCheck() {
        Watcher watcher = new Watcher();
        watcher.setFilterWords("продам, диван");
        watcher.setExcludedWords("торг");
        watcher.checkWall(true);
        // The time has a millisecond part, and assertEquals compares Date values exactly, so the
        // stored time must keep its milliseconds.
        Date lastCheck = new Date(1700000000123L);
        watcher.setLastChecking(lastCheck);
        GroupWatcher group = new GroupWatcher();
        group.setGroupId(42);
        group.setGroupName("Барахолка");
        group.setGroupPhoto(vk.server.getBaseUrl() + "/img/g101.png");
        ArrayList<GroupWatcher> groups = new ArrayList<>();
        groups.add(group);
        watcher.setGroupWatchers(groups);

        WatcherRepo repo = new WatcherRepo(app, false);
        // add returns the watcher with its new id filled in.
        long id = repo.add(watcher).getId();
        Watcher read = repo.get(id);

        assertEquals("продам, диван", read.getFilterWords());
        assertEquals("торг", read.getExcludedWords());
        assertEquals(lastCheck, read.getLastChecking());
        assertEquals(true, read.checkWall());
        assertEquals(42, read.getGroupWatchers().get(0).getGroupId());
        assertEquals("Барахолка", read.getGroupWatchers().get(0).getGroupName());

        // all groups removed: none come back
        watcher.setGroupWatchers(new ArrayList<GroupWatcher>());
        // An update with an empty group list must clear the stored groups.
        repo.update(watcher);
        assertTrue(repo.get(id).getGroupWatchers().isEmpty());
        repo.close();
    }

    /** Opens, through the app, a watchers database that the given version left with one watcher of group 102. */
    private Watcher upgradeFrom(int version) {
        // The file is deleted first, so each call starts from only the old table at the given
        // version.
        app.deleteDatabase("watchers.db");
        SQLiteDatabase old = app.openOrCreateDatabase("watchers.db", Context.MODE_PRIVATE, null);
        // The old table has no column for the wall flag, so checkWall being true can come only
        // from the upgrade.
        old.execSQL("create table watcher(_id integer primary key autoincrement, filter_type integer not null, "
                + "filter_words string null, last_cheking DATETIME null, group_watchers text null);");
        old.execSQL("insert into watcher(filter_type, filter_words, group_watchers) values(?, ?, ?)",
                new Object[]{0, "диван", "[{\"GroupId\":102,\"GroupName\":\"Мебель даром\"}]"});
        old.setVersion(version);
        old.close();
        WatcherRepo repo = new WatcherRepo(app, false);
        Watcher read = repo.getAll().get(0);
        repo.close();
        return read;
    }

    @Test
    public void upgradeKeepsWatchersAndTurnsOnTheWall() {
        // Starting from version 9, the wall is turned on as well.
        assertTrue(upgradeFrom(9).checkWall());
        // no one is signed in, so the group lookup fails; the upgrade goes on
        assertTrue(upgradeFrom(8).checkWall());

        // When signed in, the group lookup succeeds: group 102 comes back typed as a page, and the
        // keyword is kept.
        AppTestSupport.signIn();
        Watcher read = upgradeFrom(8);
        assertTrue(read.checkWall());
        assertEquals("диван", read.getFilterWords());
        assertEquals(GroupType.PAGE, read.getGroupWatchers().get(0).getGroupType());
    }
}
