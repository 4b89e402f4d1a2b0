package com.clockbyte.vkgroupwatcher;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.FileProvider;

import com.clockbyte.vkgroupwatcher.vk.AccessTokenPref_;
import com.clockbyte.vkgroupwatcher.vk.VkApiEx;
import com.vk.sdk.VKAccessToken;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import vkapistub.VkApiStubServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * What the app's tests and its start share: the VK API stand-in, the sign-in service's part, and
 * a clean slate for the app's singletons between tests.
 */
public final class AppTestSupport {
    /** A user of the stand-in's sample data. */
    public static final String TOKEN = "token-ivan";
    public static final long USER_ID = 1001;

    private AppTestSupport() {
    }

    /**
     * Starts the stand-in on a free port and points the app at it. Its data is the sample, or the
     * file that the system property "vk.data" names.
     */
    public static VkApiStubServer startVk() throws Exception {
        VkApiStubServer server = VkApiStubServer.start(Paths.get(System.getProperty("vk.data", "stubs/vk-api-data.json")), 0);
        VkApiEx.ServerUrl = server.getBaseUrl();
        return server;
    }

    public static void stopVk(VkApiStubServer server) {
        VkApiEx.ServerUrl = null;
        server.stop();
    }

    /**
     * For each test: a clean slate for the app's singletons, the VK API stand-in over the sample
     * data, and, when asked, the sample user signed in.
     */
    public static class VkStandIn extends ExternalResource {
        private final boolean signedIn;
        public VkApiStubServer server;

        public VkStandIn(boolean signedIn) {
            this.signedIn = signedIn;
        }

        @Override
        protected void before() throws Throwable {
            resetSingletons();
            server = startVk();
            if (signedIn) signIn();
        }

        @Override
        protected void after() {
            stopVk(server);
            try {
                resetSingletons();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Stores the sample user's token, as a finished sign-in leaves it. */
    public static void signIn() {
        new AccessTokenPref_(RuntimeEnvironment.getApplication()).edit()
                .token().put(TOKEN).userId().put(USER_ID).apply();
    }

    /**
     * Does the sign-in service's part: makes the user's token current, as VK's screen does, and
     * hands the activity that asked for sign-in the result of VK's screen.
     */
    public static void answerSignIn(Activity login, String token, long userId) {
        Map<String, String> parameters = new HashMap<>();
        parameters.put("access_token", token);
        parameters.put("user_id", String.valueOf(userId));
        parameters.put("expires_in", "0");
        parameters.put("created", String.valueOf(System.currentTimeMillis()));
        VKAccessToken.tokenFromParameters(parameters).save();
        ShadowActivity shadow = shadowOf(login);
        ShadowActivity.IntentForResult vkScreen = shadow.getNextStartedActivityForResult();
        shadow.receiveResult(vkScreen.intent, Activity.RESULT_OK, new Intent());
    }

    /**
     * Runs the main looper with its clock going forward as time passes, while background work
     * comes back, for the given time.
     */
    public static void idleFor(long millis) throws InterruptedException {
        for (long t = 0; t < millis; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Forgets the singletons, the open dialog and the file roots of an earlier test's application. */
    public static void resetSingletons() throws Exception {
        for (String name : new String[]{"Browser_.instance_", "environment.EnvironmentManager_.instance_",
                "activities.NotificationHelper_.instance_", "activities.ActivityHelpers_.instance_",
                "io.ImageLoader_.instance_", "vk.VkApiEx_.instance", "activities.ActivityHelpers.alertDlg"}) {
            int dot = name.lastIndexOf('.');
            Field field = Class.forName("com.clockbyte.vkgroupwatcher." + name.substring(0, dot))
                    .getDeclaredField(name.substring(dot + 1));
            field.setAccessible(true);
            field.set(null, null);
        }
        Field fileProviders = FileProvider.class.getDeclaredField("sCache");
        fileProviders.setAccessible(true);
        ((Map<?, ?>) fileProviders.get(null)).clear();
    }
}
