package com.clockbyte.vkgroupwatcher.database;

import static org.junit.Assert.assertEquals;

import com.clockbyte.vkgroupwatcher.model.GroupWatcher;
import com.clockbyte.vkgroupwatcher.model.Watcher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class WatcherRepoTest {

    @Test
    public void savedWatcherReadsBackWithKeywordsGroupsAndLastCheck() {
        Watcher watcher = new Watcher();
        watcher.setFilterWords("продам, диван");
        watcher.setExcludedWords("торг");
        watcher.checkWall(true);
        Date lastCheck = new Date(1700000000123L);
        watcher.setLastChecking(lastCheck);
        GroupWatcher group = new GroupWatcher();
        group.setGroupId(42);
        group.setGroupName("Барахолка");
        ArrayList<GroupWatcher> groups = new ArrayList<>();
        groups.add(group);
        watcher.setGroupWatchers(groups);

        WatcherRepo repo = new WatcherRepo(RuntimeEnvironment.getApplication(), false);
        long id = repo.add(watcher).getId();
        Watcher read = repo.get(id);
        repo.close();

        assertEquals("продам, диван", read.getFilterWords());
        assertEquals("торг", read.getExcludedWords());
        assertEquals(lastCheck, read.getLastChecking());
        assertEquals(true, read.checkWall());
        assertEquals(42, read.getGroupWatchers().get(0).getGroupId());
        assertEquals("Барахолка", read.getGroupWatchers().get(0).getGroupName());
    }
}
