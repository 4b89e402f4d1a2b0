/*
 * Tests the settings activity PreferencesActivity_ under Robolectric. It is opened either on its
 * own or through the main screen's settings menu, which must start it for a result with code 110.
 * Helpers tap a preference by key, drive the NumberPickerPreference dialog, seed one watcher and
 * one message and count what remains, and answer the sign-out dialog. The tests then check stored
 * CommonPref_ values and their effects: interval changes reschedule or cancel the JobScheduler
 * job, Wi-Fi-only stops and restarts WatcherService_, and the sign-out and clear-messages answers
 * delete different data. They also cover the ringtone result, the share and link intents, and the
 * rate dialog.
 */
package com.clockbyte.vkgroupwatcher.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.widget.NumberPicker;

import com.clockbyte.vkgroupwatcher.AppTestSupport;
import com.clockbyte.vkgroupwatcher.CommonPref_;
import com.clockbyte.vkgroupwatcher.R;
import com.clockbyte.vkgroupwatcher.database.MessageRepo;
import com.clockbyte.vkgroupwatcher.database.WatcherRepo;
import com.clockbyte.vkgroupwatcher.model.Watcher;
import com.clockbyte.vkgroupwatcher.service.WatcherService_;
import com.clockbyte.vkgroupwatcher.vk.AccessTokenPref_;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;


@RunWith(RobolectricTestRunner.class)
public class PreferencesActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    @Rule
    public final AppTestSupport.VkStandIn vk = new AppTestSupport.VkStandIn(true);

    /**
     * Also forgets the VK API singleton, which keeps an earlier test's application, and the
     * helpers' dialog of an earlier test's window.
     */

    private MainContainerActivity_ startMain() throws Exception {
        // Waits 1000 ms after setup so startup work can finish.
        MainContainerActivity_ main = Robolectric.buildActivity(MainContainerActivity_.class).setup().get();
        AppTestSupport.idleFor(1000);
        return main;
    }

    /** Opens the settings the way the main screen's menu does. */
    private PreferencesActivity_ openPreferences(MainContainerActivity_ main) {
        // Opens the screen through onOptionsItemSelected and builds it from the very intent main
        // started, after asserting request code 110.
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_settings));
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(110, started.requestCode);
        return Robolectric.buildActivity(PreferencesActivity_.class, started.intent).setup().get();
    }

    private PreferencesActivity_ openPreferences() {
        return Robolectric.buildActivity(PreferencesActivity_.class).setup().get();
    }

    /**
     * Simulates tapping the preference row found by key.
     */
    private static void click(PreferencesActivity_ p, String key) {
        p.findPreference(key).performClick(p.getPreferenceScreen());
    }

    /**
     * Opens the preference's dialog, sets the picker, presses the given button and idles the main
     * looper so the click handler runs. The picker is returned so callers can check its range and
     * value.
     */
    static NumberPicker pickNumber(PreferencesActivity_ p, String key, int value, int button) {
        NumberPickerPreference pref = (NumberPickerPreference) p.findPreference(key);
        click(p, key);
        AlertDialog dialog = (AlertDialog) pref.getDialog();
        NumberPicker picker = dialog.findViewById(R.id.number_picker);
        picker.setValue(value);
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return picker;
    }

    @Test
    public void settingsAreKeptAndIntervalChangeReschedulesTheCheck() throws Exception {
        PreferencesActivity_ p = openPreferences(startMain());
        // Discards services started while opening, so the next started service comes from the
        // interval change.
        shadowOf(app).clearStartedServices();

        NumberPicker picker = pickNumber(p, "checkInterval", 15, AlertDialog.BUTTON_POSITIVE);
        // The picker range is 0 to 168.
        assertEquals(0, picker.getMinValue());
        assertEquals(168, picker.getMaxValue());
        CommonPref_ pref = new CommonPref_(app);
        assertEquals(15, (int) pref.checkInterval().get());
        assertEquals("com.clockbyte.vkgroupwatcher.ACTION_SERVICE_UPDATE_NEXT_CHEKING_TIME",
                shadowOf(app).getNextStartedService().getAction());
        JobScheduler scheduler = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // A value of 15 gives a job interval of 15*60*2*1000 = 1,800,000 ms; 20 gives 2,400,000
        // ms.
        assertEquals(15 * 60 * 2 * 1000L, scheduler.getAllPendingJobs().get(0).getIntervalMillis());
        // "Не проверять" cancels the job, another interval schedules it again
        pickNumber(p, "checkInterval", 0, AlertDialog.BUTTON_POSITIVE);
        assertTrue(scheduler.getAllPendingJobs().isEmpty());
        pickNumber(p, "checkInterval", 20, AlertDialog.BUTTON_POSITIVE);
        assertEquals(20 * 60 * 2 * 1000L, scheduler.getAllPendingJobs().get(0).getIntervalMillis());

        // without Wi-Fi the service may not work when Wi-Fi only is on
        click(p, "wifiOnly");
        assertTrue(pref.wifiOnly().get());
        assertEquals(WatcherService_.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        click(p, "wifiOnly");
        assertFalse(pref.wifiOnly().get());
        assertEquals(WatcherService_.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void chosenNotificationSoundIsStored() {
        PreferencesActivity_ p = openPreferences();
        // The sound button starts the ringtone picker for notification sounds. The picked URI
        // returned in the result is stored as a string in urlSound.
        click(p, "PREF_BUTTON_SET_SOUND");
        ShadowActivity.IntentForResult picker = shadowOf(p).getNextStartedActivityForResult();
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.intent.getAction());
        assertEquals(RingtoneManager.TYPE_NOTIFICATION, picker.intent.getIntExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, -1));

        Uri chosen = Uri.parse("content://media/internal/audio/media/7");
        shadowOf(p).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, chosen));
        assertEquals(chosen.toString(), new CommonPref_(app).urlSound().get());
    }

    /**
     * Seeds one empty watcher and one message whose watcher id is 0.
     */
    private void addWatcherAndMessage() {
        WatcherRepo watchers = new WatcherRepo(app, false);
        watchers.add(new Watcher());
        watchers.close();
        MessageRepo messages = new MessageRepo(app, false);
        messages.add(MessagesTabTest.message(0, 0, "Продам диван", 0));
        messages.close();
    }

    /**
     * Element 0 is the stored watcher count and element 1 the stored message count.
     */
    private long[] storedWatchersAndMessages() {
        WatcherRepo watchers = new WatcherRepo(app, true);
        MessageRepo messages = new MessageRepo(app, true);
        long[] counts = {watchers.count(), messages.getAll().size()};
        watchers.close();
        messages.close();
        return counts;
    }

    /**
     * Taps sign-out, presses the given dialog button and waits 100 ms for the outcome.
     */
    private PreferencesActivity_ answerSignOut(PreferencesActivity_ p, int button) throws Exception {
        click(p, "PREF_BUTTON_LOGOUT");
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        AppTestSupport.idleFor(100);
        return p;
    }

    @Test
    public void signOutAnswers() throws Exception {
        addWatcherAndMessage();
        MainContainerActivity_ main = startMain();
        // The service is created before signing out, so the test can observe that it stopped
        // itself.
        WatcherService_ service = Robolectric.buildService(WatcherService_.class).create().get();

        // The neutral answer leaves the screen open and the token unchanged.
        PreferencesActivity_ p = answerSignOut(openPreferences(main), AlertDialog.BUTTON_NEUTRAL);
        assertFalse(p.isFinishing());
        assertEquals(AppTestSupport.TOKEN, new AccessTokenPref_(app).token().get());

        // no: signed out, data kept, sign-in asked again, service stopped
        answerSignOut(p, AlertDialog.BUTTON_NEGATIVE);
        // The negative answer finishes with RESULT_CANCELED and empties the token, but keeps the
        // one watcher and one message. Main then starts LoginActivity for a result with code 100.
        assertTrue(p.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(p).getResultCode());
        assertEquals("", new AccessTokenPref_(app).token().get());
        assertEquals(1, storedWatchersAndMessages()[0]);
        assertEquals(1, storedWatchersAndMessages()[1]);
        ShadowActivity.IntentForResult signIn = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), signIn.intent.getComponent().getClassName());
        assertEquals(100, signIn.requestCode);
        assertTrue(shadowOf(service).isStoppedBySelf());

        // yes: watchers and messages deleted too
        answerSignOut(openPreferences(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(0, storedWatchersAndMessages()[0]);
        assertEquals(0, storedWatchersAndMessages()[1]);
    }

    @Test
    public void clearMessagesAfterConfirmation() throws Exception {
        addWatcherAndMessage();
        PreferencesActivity_ p = openPreferences();
        click(p, "PREF_BUTTON_CLEARMSG");
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(p.getString(R.string.confirm_clear), shadowOf(confirm).getMessage());
        confirm.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertEquals(1, storedWatchersAndMessages()[1]);

        click(p, "PREF_BUTTON_CLEARMSG");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppTestSupport.idleFor(100);
        assertEquals(0, storedWatchersAndMessages()[1]);
        assertEquals(1, storedWatchersAndMessages()[0]);
    }

    @Test
    public void shareAndLinks() {
        PreferencesActivity_ p = openPreferences();
        // The chooser carries the shareApp title and a text/plain intent whose text is
        // shareAppText, a space, then installUrl.
        click(p, "PREF_BUTTON_SHAREAPP");
        Intent chooser = shadowOf(p).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(p.getString(R.string.shareApp), chooser.getCharSequenceExtra(Intent.EXTRA_TITLE));
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", share.getType());
        assertEquals(p.getString(R.string.shareAppText) + " " + p.getString(R.string.installUrl),
                share.getStringExtra(Intent.EXTRA_TEXT));

        String[][] links = {{"PREF_BUTTON_COMMUNITY", "https://community.example/group"},
                {"PREF_BUTTON_PRIVACY_POLICY", "http://app.example/privacy-policy"},
                {"PREF_BUTTON_T_AND_C", "http://app.example/terms-and-conditions"}};
        // Each link preference starts ACTION_VIEW on the address paired with its key.
        for (String[] link : links) {
            click(p, link[0]);
            Intent view = shadowOf(p).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(link[1], view.getDataString());
        }
    }

    @Test
    public void rateFromPreferencesShowsTheRateDialog() {
        PreferencesActivity_ p = openPreferences();
        click(p, "PREF_BUTTON_RATE");
        // The title of the latest rate dialog is read through AppRaterTest.latestTitle.
        assertEquals("Оценить VK Group Watcher", AppRaterTest.latestTitle());
    }

    @Test
    public void numberPickerKeepsItsValue() {
        PreferencesActivity_ p = openPreferences();
        NumberPickerPreference interval = (NumberPickerPreference) p.findPreference("checkInterval");
        // Before any change, the interval summary reads "Каждые 1 мин.".
        assertEquals("Каждые 1 мин.", interval.getSummary().toString());

        pickNumber(p, "checkInterval", 0, AlertDialog.BUTTON_POSITIVE);
        assertEquals("Не проверять", interval.getSummary().toString());
        // Cancelling after choosing 30 leaves the stored 0 and the "Не проверять" summary.
        pickNumber(p, "checkInterval", 30, AlertDialog.BUTTON_NEGATIVE);
        assertEquals(0, (int) new CommonPref_(app).checkInterval().get());
        assertEquals("Не проверять", interval.getSummary().toString());

        // a new screen reads the kept value
        PreferencesActivity_ again = openPreferences();
        assertEquals("Не проверять", again.findPreference("checkInterval").getSummary().toString());
        assertEquals(0, pickNumber(again, "checkInterval", 0, AlertDialog.BUTTON_NEGATIVE).getValue());
        assertEquals("3 дн.", again.findPreference("keepHistory").getSummary().toString());
    }
}
