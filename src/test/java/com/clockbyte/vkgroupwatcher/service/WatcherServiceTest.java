/*
 * End-to-end Robolectric tests of WatcherService_ checks, run against a local VK API server loaded
 * with fixed groups, wall posts and topics. setUp signs in and records every local broadcast of
 * the watching lifecycle into broadcasts. store() saves watchers with their groups through
 * WatcherRepo, and check() starts the service and idles until exactly one finished broadcast
 * arrives. stored(), count() and messageNotification() read back the saved messages, the recorded
 * broadcasts and notification 101. Several tests call check() twice to show that each pass resumes
 * from the marks the previous one saved.
 */
package com.clockbyte.vkgroupwatcher.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.NetworkErrorException;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;

import com.clockbyte.vkgroupwatcher.AppTestSupport;
import com.clockbyte.vkgroupwatcher.CommonPref_;
import com.clockbyte.vkgroupwatcher.activities.NotificationHelper_;
import com.clockbyte.vkgroupwatcher.database.MessageRepo;
import com.clockbyte.vkgroupwatcher.database.WatcherRepo;
import com.clockbyte.vkgroupwatcher.eventing.IntentKeys;
import com.clockbyte.vkgroupwatcher.model.FilterType;
import com.clockbyte.vkgroupwatcher.model.FoundMessage;
import com.clockbyte.vkgroupwatcher.model.GroupWatcher;
import com.clockbyte.vkgroupwatcher.model.Watcher;
import com.clockbyte.vkgroupwatcher.vk.AccessTokenPref_;
import com.clockbyte.vkgroupwatcher.vk.VkException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import vkapistub.VkApiStubServer;

@RunWith(RobolectricTestRunner.class)
public class WatcherServiceTest {
    /**
     * One day in milliseconds, 86,400,000, used to age the seeded messages.
     */
    private static final long DAY = 24 * 3600 * 1000L;
    private VkApiStubServer server;
    private Application app;
    /**
     * Filled by the local receiver registered in setUp and emptied at the start of each check(),
     * so counts cover a single pass.
     */
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        AppTestSupport.resetSingletons();
        server = AppTestSupport.startVk();
        app = RuntimeEnvironment.getApplication();
        AppTestSupport.signIn();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{IntentKeys.ACTION_WATCHING_IS_STARTED, IntentKeys.ACTION_WATCHING_PROGRESS,
                IntentKeys.ACTION_FINDED_MESSAGES, IntentKeys.ACTION_WATCHING_IS_FINISHED, IntentKeys.ACTION_GROUP_ACCESS_DENIED})
            filter.addAction(action);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        AppTestSupport.stopVk(server);
    }

    /**
     * Saves the watcher with one group per id, naming each group and pointing its photo at the
     * server's image path. Tests later look the watcher up again by the getId() of the returned
     * object.
     */
    private Watcher store(Watcher watcher, long... groupIds) {
        ArrayList<GroupWatcher> groups = new ArrayList<>();
        for (long id : groupIds) {
            GroupWatcher group = new GroupWatcher();
            group.setGroupId(id);
            group.setGroupName("Группа " + id);
            group.setGroupPhoto(server.getBaseUrl() + "/img/g" + id + ".png");
            groups.add(group);
        }
        watcher.setGroupWatchers(groups);
        WatcherRepo repo = new WatcherRepo(app, false);
        repo.add(watcher);
        repo.close();
        return watcher;
    }

    private Watcher watcher(String words, String excluded) {
        Watcher watcher = new Watcher();
        watcher.setFilterWords(words);
        watcher.setExcludedWords(excluded);
        return watcher;
    }

    /** Starts the service as the main screen does and waits until its pass has finished. */
    private ServiceController<WatcherService_> check() throws InterruptedException {
        broadcasts.clear();
        ServiceController<WatcherService_> service = Robolectric.buildService(WatcherService_.class,
                WatcherService_.intent(app).get()).create().startCommand(0, 1);
        // Polls every 100 ms for up to 30 seconds, then requires exactly one finished broadcast. A
        // pass that never ends, or that finishes twice, fails the test.
        long end = System.currentTimeMillis() + 30000;
        while (count(IntentKeys.ACTION_WATCHING_IS_FINISHED) == 0 && System.currentTimeMillis() < end)
            AppTestSupport.idleFor(100);
        assertEquals(1, count(IntentKeys.ACTION_WATCHING_IS_FINISHED));
        return service;
    }

    private int count(String action) {
        int n = 0;
        for (Intent intent : broadcasts)
            if (action.equals(intent.getAction())) n++;
        return n;
    }

    /** Stored messages, newest first, as "group_message text". */
    private List<String> stored() {
        MessageRepo repo = new MessageRepo(app, true);
        List<String> result = new ArrayList<>();
        for (FoundMessage message : repo.getAll())
            result.add(message.getGroupId() + "_" + message.getMessageId() + " " + message.getText());
        repo.close();
        return result;
    }

    /** The message notification, once its group photo has been fetched. */
    private Notification messageNotification() throws InterruptedException {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        long end = System.currentTimeMillis() + 10000;
        // Returns null if notification 101 has not appeared within the 10-second wait.
        while (shadowOf(manager).getNotification(101) == null && System.currentTimeMillis() < end)
            AppTestSupport.idleFor(100);
        return shadowOf(manager).getNotification(101);
    }

    private String text(Notification notification) {
        // String.valueOf turns a missing text into the string "null" rather than throwing, so a
        // failed assertion shows that value.
        return String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    @Test
    public void checkStoresMatchesOnceNotifiesNewestAndNextCheckFindsOnlyNew() throws Exception {
        // The first watcher needs both words; the second has no filter words and excludes posts
        // with either of its words. Group 103 is expected to deny access.
        store(watcher("продам диван", null), 103, 101);
        store(watcher(null, "диван, холодильник"), 104);

        ServiceController<WatcherService_> service = check();

        // Matched word forms such as Продаю and диваны are wrapped in <found> tags for the filter
        // words продам and диван. Group 104's post with диван is excluded, so only 104_77 is kept
        // from it.
        assertEquals(List.of(
                "101_3 <found>Продаю</found> <found>диваны</found> и кресла недорого",
                "104_77 Отдам кресло бесплатно",
                "101_2 <found>Продам</found> <found>диван</found>, почти новый. Самовывоз."), stored());
        assertEquals(1, count(IntentKeys.ACTION_WATCHING_IS_STARTED));
        // One progress broadcast per watched group, three in all across the two watchers.
        assertEquals(3, count(IntentKeys.ACTION_WATCHING_PROGRESS));
        assertEquals(1, count(IntentKeys.ACTION_FINDED_MESSAGES));
        // the closed group is skipped and the check goes on
        assertEquals(1, count(IntentKeys.ACTION_GROUP_ACCESS_DENIED));
        Notification notification = messageNotification();
        assertEquals("Группа 101", String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE)));
        // The notification shows the newest match, 101_3, with its <found> tags removed.
        assertEquals("Продаю диваны и кресла недорого", text(notification));
        assertArrayEquals(new long[]{0, 100}, notification.vibrate);
        assertEquals(Settings.System.DEFAULT_NOTIFICATION_URI, notification.sound);
        // stopped, with the next check armed
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        long next = shadowOf(alarms).getNextScheduledAlarm().getTriggerAtMs() - System.currentTimeMillis();
        // The next alarm must fire between 50 and 60 seconds from now. The window allows for the
        // time that passes between arming the alarm and reading it.
        assertTrue(next > 50000 && next <= 60000);

        long postId = server.addWallPost(101, "Продам диван угловой", false);
        server.addWallPost(104, "Продаю диван", false);
        check();

        // Only the new 101 post is added: the new 104 post contains диван and is excluded, so the
        // count grows from 3 to 4.
        assertEquals(4, stored().size());
        assertEquals("101_" + postId + " <found>Продам</found> <found>диван</found> угловой", stored().get(0));
    }

    @Test
    public void wallMarkIsKeptWithTheWatcherAndNewPinnedPostIsSkipped() throws Exception {
        // A watcher without filter or excluded words keeps every wall post inside the history
        // bound.
        Watcher watcher = store(watcher(null, null), 101);

        check();
        // everything newer than keepHistory, without the old pinned post
        assertEquals(4, stored().size());
        WatcherRepo repo = new WatcherRepo(app, true);
        GroupWatcher group = repo.get(watcher.getId()).getGroupWatchers().get(0);
        // The group's last post id is saved as 5, the highest post read, and the later check
        // reports only posts after it.
        assertEquals(5, group.getLastPostId());
        assertTrue(repo.get(watcher.getId()).getLastChecking().getTime() > System.currentTimeMillis() - 60000);
        repo.close();

        // A new pinned post is added before a normal one. Only the normal one is expected to be
        // stored, and it becomes the new last post id.
        server.addWallPost(101, "Правила обновлены", true);
        long postId = server.addWallPost(101, "Куплю стол", false);
        check();

        assertEquals(List.of("101_" + postId + " Куплю стол"), stored().subList(0, 1));
        assertEquals(5, stored().size());
        repo = new WatcherRepo(app, true);
        assertEquals(postId, repo.get(watcher.getId()).getGroupWatchers().get(0).getLastPostId());
        repo.close();
    }

    @Test
    public void topicsWatcherStoresNewCommentsOfChangedTopicsOnly() throws Exception {
        // discussion search is paid: this watcher has topics on as a purchase would have left it
        Watcher watcher = watcher("продам", null);
        // Wall checking is off and topics are on, so every stored message comes from discussion
        // comments.
        watcher.checkWall(false);
        watcher.checkTopics(true);
        store(watcher, 101);

        check();
        // the opening comment counts too; the closed topic is not read
        assertEquals(List.of(
                "101_3 <a href=\"https://vk.com/id1001\">Иван</a>: <found>Продаю</found> стол",
                "101_2 <a href=\"https://vk.com/id1002\">Мария</a>: <found>Продам</found> диваны, два штуки",
                "101_1 <a href=\"https://vk.com/id1001\">Иван</a>: Пишите сюда, что <found>продаёте</found>"), stored());

        // Adds to topic 11 one comment that matches and one that does not; only the first is
        // stored, taking the count from 3 to 4.
        long commentId = server.addComment(101, 11, 1002, "Продам стул");
        server.addComment(101, 11, 1001, "Куплю стул");
        check();

        assertEquals(4, stored().size());
        assertTrue(stored().get(0).startsWith("101_" + commentId + " "));
        MessageRepo repo = new MessageRepo(app, true);
        assertEquals(FilterType.TOPICS, repo.getAll().get(0).getSource());
        repo.close();

        // an unchanged topic gives nothing
        check();
        // check() cleared broadcasts, so no found-messages broadcast in this third pass means
        // nothing new was reported.
        assertEquals(0, count(IntentKeys.ACTION_FINDED_MESSAGES));
    }

    @Test
    public void signedOutCheckPostsSignInNotificationAndStops() throws Exception {
        // With the token preference cleared, the service is expected to post the sign-in
        // notification, read no group, store nothing and stop without arming an alarm.
        new AccessTokenPref_(app).edit().clear().apply();
        store(watcher("диван", null), 101);

        ServiceController<WatcherService_> service = check();

        assertEquals("Нужно снова войти во ВКонтакте", text(messageNotification()));
        assertEquals(0, count(IntentKeys.ACTION_WATCHING_PROGRESS));
        assertTrue(stored().isEmpty());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertTrue(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().isEmpty());
    }

    @Test
    public void rejectedTokenPostsSignInNotificationAndStopsTheCheck() throws Exception {
        // A token the server does not accept; the pass is expected to end after the first group's
        // request.
        new AccessTokenPref_(app).edit().token().put("token-unknown").apply();
        store(watcher("диван", null), 101);
        store(watcher("диван", null), 104);

        check();

        assertEquals("Нужно снова войти во ВКонтакте", text(messageNotification()));
        // the second watcher is not checked
        assertEquals(1, count(IntentKeys.ACTION_WATCHING_PROGRESS));
        assertTrue(stored().isEmpty());
    }

    @Test
    public void rescheduleArmsAForegroundStartAndStopsTheIdleService() {
        // Starting with the update action only re-arms the next check: no pass runs, and the
        // service stops itself.
        WatcherService_ service = Robolectric.buildService(WatcherService_.class,
                WatcherService_.intent(app).action(IntentKeys.ACTION_SERVICE_UPDATE_NEXT_CHEKING_TIME).get())
                .create().startCommand(0, 1).get();

        // from Android 8 the alarm may start the service from the background only in the foreground
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // The alarm's PendingIntent is inspected through its shadow to confirm it was created to
        // start a foreground service.
        assertTrue(shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).isForegroundService());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void checkPrunesMessagesOlderThanTheDefaultKeepHistory() throws Exception {
        MessageRepo repo = new MessageRepo(app, false);
        // Seeds messages aged four and two days with group id 0. After the check only the two-day
        // one remains, so the default keepHistory lies between two and four days.
        for (long age : new long[]{4 * DAY, 2 * DAY}) {
            FoundMessage old = new FoundMessage();
            old.setMessageId(age);
            old.setDate(System.currentTimeMillis() - age);
            old.setText("Старое");
            old.setUrl("");
            old.setGroupName("");
            old.setGroupPhoto("");
            old.setSource(FilterType.WALL);
            repo.add(old);
        }
        repo.close();
        store(watcher("диван", null), 104);

        check();

        // The new match from 104 comes first; 104_77 lacks диван and is not stored. The surviving
        // old message reads as 0_172800000, that is 2 * DAY.
        assertEquals(List.of("104_78 Продаётся <found>диван</found>-кровать", "0_" + 2 * DAY + " Старое"), stored());
    }

    @Test
    public void notificationFollowsSilentModeSoundAndVibration() {
        FoundMessage message = new FoundMessage();
        message.setText("Продам диван");
        message.setGroupName("Барахолка");
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        CommonPref_ pref = new CommonPref_(app);

        // In silent mode the notification carries neither a vibration pattern nor a sound.
        pref.edit().silentMode().put(true).apply();
        NotificationHelper_.getInstance_(app).notifyMessage(message);
        Notification silent = shadowOf(manager).getNotification(101);
        assertNull(silent.vibrate);
        assertNull(silent.sound);

        // With silent mode off and vibration off, the sound comes from urlSound and vibrate stays
        // null.
        pref.edit().silentMode().put(false).vibro().put(false).urlSound().put("content://media/internal/audio/media/7").apply();
        NotificationHelper_.getInstance_(app).notifyMessage(message);
        Notification soundOnly = shadowOf(manager).getNotification(101);
        assertNull(soundOnly.vibrate);
        assertEquals(Uri.parse("content://media/internal/audio/media/7"), soundOnly.sound);
    }

    @Test
    public void processFailureStopsOnNetworkCaptchaFloodAndAuthorizationErrors() throws Exception {
        // Built without a start command, so ProcessFailure runs on its own. Its return value tells
        // whether the pass may go on to the next group: false stops it, true continues.
        WatcherService_ service = Robolectric.buildService(WatcherService_.class).create().get();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        assertFalse(service.ProcessFailure(new IOException("offline"), 101));
        assertFalse(service.ProcessFailure(new NetworkErrorException(), 101));
        assertFalse(service.ProcessFailure(new VkException(14, "Captcha needed", null), 101));
        assertFalse(service.ProcessFailure(new VkException(9, "Flood control", null), 101));
        // Network, captcha and flood errors stop the pass without any notification; error code 113
        // stops it and posts the sign-in notification.
        assertNull(shadowOf(manager).getNotification(101));
        assertFalse(service.ProcessFailure(new VkException(113, "Invalid user id", null), 101));
        assertEquals("Нужно снова войти во ВКонтакте", text(shadowOf(manager).getNotification(101)));

        assertTrue(service.ProcessFailure(new VkException(203, "Access to group denied", null), 103));
        assertTrue(service.ProcessFailure(new VkException(100, "Invalid parameter", null), 103));
        assertTrue(service.ProcessFailure(new IllegalStateException(), 103));
        // Three failures let the check continue, yet only one group-access-denied broadcast is
        // recorded, carrying group 103.
        AppTestSupport.idleFor(0);
        assertEquals(1, count(IntentKeys.ACTION_GROUP_ACCESS_DENIED));
        assertEquals(103, broadcasts.get(0).getLongExtra(IntentKeys.GroupId, 0));
    }
}
