/*
 * Tests AppRater's launch counting and its rate dialog. State is read from the
 * AppRater.APPRATER_PREF preferences under the keys launch_count, date_firstlaunch and
 * dontshowagain. Dialogs are found through ShadowDialog and recognised by their visible title.
 * Singletons are reset before and after each test, so the main-screen test starts from a fresh
 * application state.
 */
package com.clockbyte.vkgroupwatcher.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.clockbyte.vkgroupwatcher.AppRater;
import com.clockbyte.vkgroupwatcher.AppTestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import vkapistub.VkApiStubServer;

@RunWith(RobolectricTestRunner.class)
public class AppRaterTest {
    private static final String TITLE = "Оценить VK Group Watcher";
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences(AppRater.APPRATER_PREF, 0);

    /** The title that the latest dialog shows, or null. */
    static String latestTitle() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null) return null;
        TextView title = dialog.findViewById(android.R.id.title);
        // A title that is missing or not shown counts as no title, so such a dialog gives null.
        return title != null && title.isShown() ? title.getText().toString() : null;
    }

    @Before
    @After
    public void resetSingletons() throws Exception {
        AppTestSupport.resetSingletons();
    }

    @Test
    public void mainScreenAsksForRatingAfterEnoughLaunchesAndDays() throws Exception {
        // Thirteen launches are stored with the first launch at time 1, long past. The main
        // screen's own start then makes the fourteenth launch and should bring up the dialog.
        prefs.edit().putLong("launch_count", 13).putLong("date_firstlaunch", 1).apply();
        AppTestSupport.signIn();
        VkApiStubServer server = AppTestSupport.startVk();
        try {
            Robolectric.buildActivity(MainContainerActivity_.class).setup();
            AppTestSupport.idleFor(1000);
        } finally {
            AppTestSupport.stopVk(server);
        }
        assertEquals(TITLE, latestTitle());
        // The main screen's start raised the count once, from 13 to 14.
        assertEquals(14, prefs.getLong("launch_count", 0));
    }

    @Test
    public void countsLaunchesAndDays() {
        for (int i = 0; i < 14; i++)
            AppRater.app_launched(app);
        // 14 launches, but the first was today
        assertNull(latestTitle());
        assertEquals(14, prefs.getLong("launch_count", 0));

        // Moving the first launch back to time 1 meets the days condition, so the fifteenth launch
        // shows the dialog.
        prefs.edit().putLong("date_firstlaunch", 1).apply();
        AppRater.app_launched(app);
        assertEquals(TITLE, latestTitle());

        // once declined for good, launches are no longer counted
        prefs.edit().putBoolean("dontshowagain", true).apply();
        AppRater.app_launched(app);
        // The count stays at 15: the launch made after dontshowagain was set is not added.
        assertEquals(15, prefs.getLong("launch_count", 0));
    }

    private void pressButton(int index) {
        AppRater.showRateDialog(app, prefs.edit());
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The buttons are taken by position from the first child of the dialog's content view; the
        // tests use 1, 2 and 3.
        ViewGroup buttons = (ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
        buttons.getChildAt(index).performClick();
        // Idling the main looper lets the dismissal run before isShowing is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void rateDialogButtons() {
        prefs.edit().putLong("launch_count", 20).apply();
        pressButton(2); // remind later
        // Remind later sets launch_count back to 0 and leaves dontshowagain unset.
        assertEquals(0, prefs.getLong("launch_count", -1));
        assertFalse(prefs.getBoolean("dontshowagain", false));

        pressButton(3); // no thanks
        assertTrue(prefs.getBoolean("dontshowagain", false));

        prefs.edit().clear().apply();
        // A resolve entry is registered for the store link, so the package manager can resolve the
        // intent that the rate button starts.
        Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.clockbyte.vkgroupwatcher"));
        ResolveInfo store = new ResolveInfo();
        store.activityInfo = new ActivityInfo();
        store.activityInfo.packageName = "store";
        store.activityInfo.name = "Store";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(market, store);
        pressButton(1); // rate
        assertEquals(market.getData(), shadowOf(app).getNextStartedActivity().getData());
        assertTrue(prefs.getBoolean("dontshowagain", false));
    }
}
