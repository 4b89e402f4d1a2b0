/*
 * Robolectric tests of VkApiEx.Watch.Check against a local VK API server. check() runs one pass
 * over a watcher's groups with two contexts. The per-message context fails on any error and
 * collects found messages. The per-group context records errors and returns true so the pass goes
 * on. ids() renders the found messages of one source as groupId_messageId. Running check() twice
 * on the same watcher shows that the second pass reports only items added since the first.
 */
package com.clockbyte.vkgroupwatcher.vk;

import com.clockbyte.vkgroupwatcher.AppTestSupport;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import com.clockbyte.vkgroupwatcher.ExecutionContext;
import com.clockbyte.vkgroupwatcher.model.AttachementType;
import com.clockbyte.vkgroupwatcher.model.FilterType;
import com.clockbyte.vkgroupwatcher.model.FoundMessage;
import com.clockbyte.vkgroupwatcher.model.GroupWatcher;
import com.clockbyte.vkgroupwatcher.model.Watcher;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import vkapistub.VkApiStubServer;

@RunWith(RobolectricTestRunner.class)
public class WatchCategoryTest {
    /**
     * Fixed at 30 days before the class loads and passed to every Check as its time bound.
     */
    private static final long BOUND = System.currentTimeMillis() - 30L * 24 * 3600 * 1000;
    private VkApiStubServer server;
    private VkApiEx api;
    private final List<FoundMessage> found = new ArrayList<>();
    private final List<Throwable> errors = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = VkApiStubServer.start(Paths.get("stubs/vk-api-data.json"), 0);
        VkApiEx.ServerUrl = server.getBaseUrl();
        AppTestSupport.signIn();
        api = new VkApiEx(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        VkApiEx.ServerUrl = null;
        server.stop();
    }

    private Watcher watcher(long... groupIds) {
        Watcher watcher = new Watcher();
        ArrayList<GroupWatcher> groups = new ArrayList<>();
        for (long id : groupIds) {
            GroupWatcher group = new GroupWatcher();
            group.setGroupId(id);
            group.setGroupName("Группа " + id);
            groups.add(group);
        }
        watcher.setGroupWatchers(groups);
        return watcher;
    }

    private void check(Watcher watcher) throws Throwable {
        found.clear();
        // The per-message OnError rethrows as AssertionError, so an error for a single message
        // fails the test, while errors per group are only collected.
        api.Watch.Check(watcher, BOUND, new ExecutionContext<FoundMessage>() {
            @Override
            public boolean OnError(Throwable exception, long taskId) {
                throw new AssertionError(exception);
            }

            @Override
            public void onProgress(FoundMessage message) {
                found.add(message);
            }
        }, new ExecutionContext<Integer>() {
            @Override
            public boolean OnError(Throwable exception, long groupId) {
                errors.add(exception);
                // Returning true lets Check move on to the remaining groups.
                return true;
            }

            @Override
            public void onProgress(Integer done) {
            }
        });
    }

    private String ids(FilterType source) {
        StringBuilder result = new StringBuilder();
        for (FoundMessage m : found)
            if (m.getSource() == source) result.append(m.getGroupId()).append('_').append(m.getMessageId()).append(' ');
        // The trailing space after the last entry is trimmed; a source with no messages gives an
        // empty string.
        return result.toString().trim();
    }

    @Test
    public void checkReportsNewPostsAndCommentsOnlyOnce() throws Throwable {
        Watcher watcher = watcher(101, 104);
        watcher.checkTopics(true);

        check(watcher);

        // pinned post 1 is skipped; the topic's opening comment 1 is reported
        assertEquals("101_5 101_4 101_3 101_2 104_78 104_77", ids(FilterType.WALL));
        assertEquals("101_1 101_2 101_3", ids(FilterType.TOPICS));
        FoundMessage repost = found.get(1), withPhoto = found.get(3);
        assertTrue(repost.hasAttachment(AttachementType.DOC));
        // as when handed to another screen: the doc has no id
        Parcel parcel = Parcel.obtain();
        repost.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        // Reading the message back from the Parcel must still find the document attachment.
        assertTrue(FoundMessage.CREATOR.createFromParcel(parcel).hasAttachment(AttachementType.DOC));
        assertTrue(withPhoto.hasAttachment(AttachementType.PHOTO));
        assertEquals("Москва", withPhoto.getGeo().getPlace().getCity());

        long postId = server.addWallPost(104, "Продам диван", false);
        long commentId = server.addComment(101, 11, 1002, "Продаю диваны");
        // This second pass on the same watcher reports only the post and comment just added.
        check(watcher);

        assertEquals("104_" + postId, ids(FilterType.WALL));
        assertEquals("101_" + commentId, ids(FilterType.TOPICS));
        assertTrue(errors.isEmpty());
    }

    @Test
    public void postLinkWithLongNumberStaysOneLink() throws Throwable {
        // The post holds a long number inside a vk.com link and also a phone number.
        server.addWallPost(104, "Смотрите https://vk.com/wall-104_1234567890 или звоните 89001234567", false);

        check(watcher(104));

        // The link is wrapped once, with its href rewritten to http, and the 11-digit number
        // becomes a separate tel: link.
        assertEquals("Смотрите <a href=\"http://vk.com/wall-104_1234567890\">https://vk.com/wall-104_1234567890</a>"
                + " или звоните <a href=\"tel:89001234567\">89001234567</a>", found.get(0).getText());
    }

    @Test
    public void closedGroupErrorReachesHandlerAndCheckGoesOn() throws Throwable {
        // Group 103 fails with error code 15; the error reaches the per-group handler once, and
        // group 104 is still read.
        check(watcher(103, 104));

        assertEquals(1, errors.size());
        assertEquals(15, ((VkException) errors.get(0)).error_code);
        assertEquals("104_78 104_77", ids(FilterType.WALL));
    }
}
