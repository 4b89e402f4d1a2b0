/*
 * Drives the app's start path under Robolectric: the splash screen hands off to the main screen,
 * which asks for sign-in through LoginActivity and the VK SDK screen. The later tests work on the
 * signed-in main screen through its tabs, menu items and broadcasts. Tests that need a signed-in
 * state go through signedInMain, which calls AppTestSupport.signIn before building the activity
 * and then waits in awaitUser until UserCache is filled. Results between activities are passed by
 * hand with receiveResult, because Robolectric records started activities instead of running them.
 */
package com.clockbyte.vkgroupwatcher.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.design.widget.TabLayout;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.widget.TextView;

import com.clockbyte.vkgroupwatcher.AppTestSupport;
import com.clockbyte.vkgroupwatcher.CommonPref_;
import com.clockbyte.vkgroupwatcher.R;
import com.clockbyte.vkgroupwatcher.database.MessageRepo;
import com.clockbyte.vkgroupwatcher.eventing.Broadcasts;
import com.clockbyte.vkgroupwatcher.eventing.IntentKeys;
import com.clockbyte.vkgroupwatcher.vk.AccessTokenPref_;
import com.vk.sdk.VKServiceActivity;
import com.vk.sdk.api.VKError;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The start path: sign-in through the VK SDK and the main screen around it. */
@RunWith(RobolectricTestRunner.class)
public class StartPathTest {
    /**
     * JUnit applies this rule around each test method in the class.
     */
    @Rule
    public final AppTestSupport.VkStandIn vk = new AppTestSupport.VkStandIn(false);
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void signedOutMainSignsInThroughVkAndLoadsTheUser() throws Exception {
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The main screen is built from the intent the splash screen started, so it gets exactly
        // what the splash sent.
        MainContainerActivity_ main = Robolectric.buildActivity(MainContainerActivity_.class,
                shadowOf(splash).getNextStartedActivity()).setup().get();
        // With no stored sign-in, the main screen starts LoginActivity for a result, and 100 is
        // the request code this test pins for that start.
        ShadowActivity.IntentForResult signIn = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), signIn.intent.getComponent().getClassName());
        assertEquals(100, signIn.requestCode);

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, signIn.intent).setup().get();
        // peek, unlike getNext, leaves the VK screen request queued for whatever answers it next.
        assertEquals(VKServiceActivity.class.getName(), shadowOf(login).peekNextStartedActivityForResult()
                .intent.getComponent().getClassName());
        // After VK answers, the token and user id must be in AccessTokenPref_, and the login
        // screen must report RESULT_OK.
        AppTestSupport.answerSignIn(login, AppTestSupport.TOKEN, AppTestSupport.USER_ID);
        AccessTokenPref_ pref = new AccessTokenPref_(app);
        assertEquals(AppTestSupport.TOKEN, pref.token().get());
        assertEquals(AppTestSupport.USER_ID, (long) pref.userId().get());
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());

        // The login result is handed to the main screen by hand, and the main screen then loads
        // the signed-in user, which awaitUser waits for.
        shadowOf(main).receiveResult(signIn.intent, Activity.RESULT_OK, null);
        awaitUser(main);
        assertEquals("Иван", main.UserCache.getFirstName());
    }

    @Test
    public void failedSignInShowsItsMessageAndAsksAgain() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // A cancel and an API error each show their own toast text.
        answerVkError(login, VKError.VK_CANCELED);
        assertEquals("Авторизация прервана", ShadowToast.getTextOfLatestToast());
        answerVkError(login, VKError.VK_API_ERROR);
        assertEquals("Не удалось авторизоваться. Проверьте логин и пароль", ShadowToast.getTextOfLatestToast());

        // answerVkError takes one queued VK request per call: the first call takes the start made
        // at setup and the second takes the restart after the first failure. The request still
        // queued here shows that the second failure started VK again, while the screen stays open
        // with RESULT_CANCELED.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(login).getResultCode());
        assertFalse(login.isFinishing());
        assertEquals(VKServiceActivity.class.getName(), shadowOf(login).getNextStartedActivityForResult()
                .intent.getComponent().getClassName());
    }

    @Test
    public void backDoesNothingWhileSignedOut() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // onKeyDown returning true means the back key is consumed, and onBackPressed must not
        // finish the screen either.
        assertTrue(login.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        login.onBackPressed();
        assertFalse(login.isFinishing());
    }

    @Test
    public void mainShowsTwoIconTabsAndRefreshesMessagesOnTheirTab() throws Exception {
        MainContainerActivity_ main = signedInMain();
        TabLayout tabs = main.findViewById(R.id.tabs);
        // The tabs carry icons only: both tabs have an icon and a null text.
        assertEquals(2, tabs.getTabCount());
        for (int i = 0; i < 2; i++) {
            assertNotNull(tabs.getTabAt(i).getIcon());
            assertNull(tabs.getTabAt(i).getText());
        }
        // Adapter position 0 is the messages list and position 1 is the watchers list, each as its
        // underscore subclass.
        MessagesFragment messages = (MessagesFragment) main.MainTabsAdapter.getItem(0);
        assertTrue(messages instanceof MessagesFragment_);
        assertTrue(main.MainTabsAdapter.getItem(1) instanceof WatchersFragment_);

        // The message is written straight to the database, and the repo is closed before the
        // screen looks for it.
        MessageRepo repo = new MessageRepo(app, false);
        repo.add(MessagesTabTest.message(0, 0, "Продам диван", 0));
        repo.close();
        // the stored message reaches the list only through the refresh that going to the tab makes
        for (int i = 0; i < 20 && messages.MessageAdapter.getItemCount() == 0; i++) {
            // Switching away and back makes the messages tab refresh. The loop tries at most 20
            // times with a 500 ms idle each, about 10 seconds in all, and stops as soon as the
            // adapter holds an item.
            main.pager.setCurrentItem(1);
            main.pager.setCurrentItem(0);
            AppTestSupport.idleFor(500);
        }
        assertEquals("Продам диван", messages.MessageAdapter.getItem(0).getText());
    }

    @Test
    public void silentItemFlipsThePreferenceAndItsIcon() throws Exception {
        MainContainerActivity_ main = signedInMain();
        // The first tap turns silent mode on in CommonPref_, checks the item and sets the
        // speaker-off drawable. assertSame checks that it is the very drawable the activity holds.
        main.toolbar.getMenu().performIdentifierAction(R.id.action_silent, 0);
        MenuItem silent = main.toolbar.getMenu().findItem(R.id.action_silent);
        assertTrue(new CommonPref_(app).silentMode().get());
        assertTrue(silent.isChecked());
        assertSame(main.ic_action_speaker_off, silent.getIcon());

        // A second tap turns the preference off and puts back the speaker-on drawable.
        main.toolbar.getMenu().performIdentifierAction(R.id.action_silent, 0);
        assertFalse(new CommonPref_(app).silentMode().get());
        assertSame(main.ic_action_speaker_on, silent.getIcon());
    }

    @Test
    public void settingsOpensThePreferences() throws Exception {
        MainContainerActivity_ main = signedInMain();
        main.toolbar.getMenu().performIdentifierAction(R.id.action_settings, 0);
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(PreferencesActivity_.class.getName(), started.intent.getComponent().getClassName());
        // 110 is the request code the preferences screen is started with.
        assertEquals(110, started.requestCode);
    }

    @Test
    public void waitingSnackbarWhenOfflineOrWifiOnlyWithoutWifi() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network info is kept so it can be restored after the offline half of the
        // test.
        android.net.NetworkInfo online = connectivity.getActiveNetworkInfo();
        // With no active network, the signed-in main screen shows the waiting-for-connection
        // snackbar.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        MainContainerActivity_ main = signedInMain();
        assertEquals(app.getString(R.string.notifyWaitingForConnection), snackbarText(main));

        shadowOf(connectivity).setActiveNetworkInfo(online);
        // Back online but with wifiOnly on, an environment broadcast with Wifi false switches the
        // snackbar to waiting-for-wifi.
        new CommonPref_(app).wifiOnly().put(true);
        Broadcasts.sendEnvironmentIsChangedBroadcast(main, IntentKeys.Wifi, false);
        AppTestSupport.idleFor(100);
        assertEquals(app.getString(R.string.notifyWaitingForWifi), snackbarText(main));
    }

    @Test
    public void logoutBroadcastSendsToSignIn() throws Exception {
        MainContainerActivity_ main = signedInMain();
        // A logout broadcast makes the main screen start LoginActivity for a result again.
        Broadcasts.sendLogoutBroadcast(main);
        AppTestSupport.idleFor(0);
        ShadowActivity.IntentForResult signIn = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), signIn.intent.getComponent().getClassName());
    }

    @Test
    public void connectedBroadcastReloadsTheContent() throws Exception {
        MainContainerActivity_ main = signedInMain();
        // UserCache is cleared so that a reload can be seen; a broadcast with false must leave it
        // null even after 600 ms of idling.
        main.UserCache = null;
        Broadcasts.sendConnectivityIsChangedBroadcast(main, false);
        AppTestSupport.idleFor(600);
        assertNull(main.UserCache);

        // A broadcast with true reloads the user into UserCache.
        Broadcasts.sendConnectivityIsChangedBroadcast(main, true);
        awaitUser(main);
        assertEquals("Иван", main.UserCache.getFirstName());
    }

    private MainContainerActivity_ signedInMain() throws Exception {
        // The sign-in is stored before the activity is built, so the activity's setup already sees
        // a signed-in state.
        AppTestSupport.signIn();
        MainContainerActivity_ main = Robolectric.buildActivity(MainContainerActivity_.class).setup().get();
        awaitUser(main);
        return main;
    }

    /** Runs the main looper until the user that users.get answered is on the main screen. */
    private static void awaitUser(MainContainerActivity main) throws Exception {
        // Polls at most 200 times with a 50 ms idle each, about 10 seconds, and fails if no user
        // has arrived by then.
        for (int i = 0; i < 200 && main.UserCache == null; i++) AppTestSupport.idleFor(50);
        assertNotNull(main.UserCache);
    }

    /** Plays VK's screen failing with the given error, registered as the VK SDK hands it back. */
    private static void answerVkError(LoginActivity login, int code) {
        // Takes the VK screen request off the queue, so each call answers a different start.
        ShadowActivity.IntentForResult vkScreen = shadowOf(login).getNextStartedActivityForResult();
        VKError error = new VKError(code);
        error.errorMessage = "error " + code;
        // The error travels as a registered object under the extra key the VK SDK reads, together
        // with RESULT_CANCELED.
        Intent data = new Intent().putExtra("vk_extra_error_id", error.registerObject());
        shadowOf(login).receiveResult(vkScreen.intent, Activity.RESULT_CANCELED, data);
    }

    private static String snackbarText(Activity activity) throws Exception {
        // The 100 ms idle lets a snackbar posted on the looper be added before its text view is
        // looked up. If no snackbar is shown, findViewById returns null and the next line throws.
        AppTestSupport.idleFor(100);
        TextView text = activity.findViewById(android.support.design.R.id.snackbar_text);
        return text.getText().toString();
    }
}
