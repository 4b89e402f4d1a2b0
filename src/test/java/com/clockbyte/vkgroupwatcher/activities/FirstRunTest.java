/*
 * Covers first-run and update behaviour: the what's-new dialog after the first sign-in, the tip
 * after adding groups, and IncrementalUpdates_ moving CommonPref settings on from older versions.
 * whatsNewShown counts every dialog ever shown with the what's-new message, so a repeat would
 * raise the count. Singletons are reset before and after each test, and the sign-in test also runs
 * the local VK API server.
 */
package com.clockbyte.vkgroupwatcher.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Environment;
import android.widget.TextView;

import com.clockbyte.vkgroupwatcher.AppTestSupport;
import com.clockbyte.vkgroupwatcher.IncrementalUpdates_;
import com.clockbyte.vkgroupwatcher.R;
import com.clockbyte.vkgroupwatcher.io.FileCache;
import com.clockbyte.vkgroupwatcher.model.GroupWatcher;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import vkapistub.VkApiStubServer;

@RunWith(RobolectricTestRunner.class)
public class FirstRunTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences commonPref = app.getSharedPreferences("CommonPref", 0);

    /**
     * ShadowDialog keeps every dialog shown during the test, so this counts showings rather than
     * open dialogs.
     */
    private int whatsNewShown() {
        int count = 0;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            TextView message = dialog.findViewById(android.R.id.message);
            if (message != null && app.getString(R.string.whatsNewBody).equals(message.getText().toString()))
                count++;
        }
        return count;
    }

    @Before
    @After
    public void resetSingletons() throws Exception {
        AppTestSupport.resetSingletons();
    }

    @Test
    public void whatsNewOnceAfterSignIn() throws Exception {
        VkApiStubServer server = AppTestSupport.startVk();
        try {
            ActivityController<MainContainerActivity_> controller = Robolectric.buildActivity(MainContainerActivity_.class).setup();
            MainContainerActivity_ main = controller.get();
            // Before anyone has signed in, no what's-new dialog has been shown.
            assertEquals(0, whatsNewShown());

            ShadowActivity.IntentForResult signIn = shadowOf(main).getNextStartedActivityForResult();
            Activity login = Robolectric.buildActivity(LoginActivity.class, signIn.intent).setup().get();
            AppTestSupport.answerSignIn(login, AppTestSupport.TOKEN, AppTestSupport.USER_ID);
            // The result is delivered while main is paused and main is resumed afterwards, the
            // order in which a returning login screen hands it back.
            controller.pause();
            shadowOf(main).receiveResult(signIn.intent, shadowOf(login).getResultCode(), null);
            controller.resume();
            AppTestSupport.idleFor(1000);
            assertEquals(1, whatsNewShown());

            // A further pause and resume must not show the dialog a second time.
            controller.pause().resume();
            assertEquals(1, whatsNewShown());
        } finally {
            AppTestSupport.stopVk(server);
        }
    }

    @Test
    public void tipAfterAddingGroupsShowsOnce() {
        WatcherEditActivity_ editor = Robolectric.buildActivity(WatcherEditActivity_.class,
                WatcherEditActivity_.intent(app).WatcherId(null).get()).setup().get();
        ArrayList<GroupWatcher> groups = new ArrayList<>(Arrays.asList(new GroupWatcher()));
        // The first result with groups shows the tip; a second identical result adds no dialog.
        editor.onAddGroupsResult(Activity.RESULT_OK, groups);
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        editor.onAddGroupsResult(Activity.RESULT_OK, groups);
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void settingsAreUpdatedAtStart() {
        // These values are expected from the application's start alone, before any test code runs:
        // version 47 and cleanInterval 6.
        assertEquals(47, commonPref.getInt("version", 0));
        assertEquals(6, commonPref.getInt("cleanInterval", 0));
    }

    @Test
    public void updateStepsFromAnOlderVersion() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File oldFolder = new File(Environment.getExternalStorageDirectory(), "VkGroupWatcherImages_cache");
        // A cached file's path for a sample image URL, created below so that the update can be
        // seen removing it.
        File cached = FileCache.create(app).getFile("https://vk.com/photo.jpg");

        // before 14: cleanInterval was a string; the file cache is cleared; the old folder goes
        commonPref.edit().clear().putInt("version", 5).putString("cleanInterval", "9").apply();
        oldFolder.mkdirs();
        assertTrue(new File(oldFolder, "1.jpg").createNewFile());
        assertTrue(cached.createNewFile());
        IncrementalUpdates_.getInstance_(app).Update();
        // The stored string "9" is read back as the int 9.
        assertEquals(9, commonPref.getInt("cleanInterval", 0));
        assertEquals(47, commonPref.getInt("version", 0));
        assertFalse(oldFolder.exists());
        // The cache file can disappear after Update returns, so the test polls up to 40 times at
        // 50 ms, about 2 s.
        for (int i = 0; i < 40 && cached.exists(); i++)
            Thread.sleep(50);
        assertFalse(cached.exists());

        // at 17 only the old folder is removed
        commonPref.edit().putInt("version", 17).putString("cleanInterval", "9").apply();
        oldFolder.mkdirs();
        assertTrue(cached.createNewFile());
        IncrementalUpdates_.getInstance_(app).Update();
        // Starting from 17, cleanInterval stays a string and the cached file is kept; only the old
        // folder and the version change.
        assertEquals("9", commonPref.getString("cleanInterval", null));
        assertTrue(cached.exists());
        assertFalse(oldFolder.exists());
        assertEquals(47, commonPref.getInt("version", 0));

        // a version that can't be read resets the settings
        commonPref.edit().putString("version", "новая").putBoolean("wifiOnly", true).apply();
        IncrementalUpdates_.getInstance_(app).Update();
        assertFalse(commonPref.contains("wifiOnly"));
    }
}
