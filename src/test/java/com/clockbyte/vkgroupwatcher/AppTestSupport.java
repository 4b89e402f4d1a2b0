package com.clockbyte.vkgroupwatcher;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.clockbyte.vkgroupwatcher.vk.VkApiEx;
import com.vk.sdk.VKAccessToken;

import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;
import java.nio.file.Paths;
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

    /** Starts the stand-in on a free port over the sample data and points the app at it. */
    public static VkApiStubServer startVk() throws Exception {
        VkApiStubServer server = VkApiStubServer.start(Paths.get("stubs/vk-api-data.json"), 0);
        VkApiEx.ServerUrl = server.getBaseUrl();
        return server;
    }

    public static void stopVk(VkApiStubServer server) {
        VkApiEx.ServerUrl = null;
        server.stop();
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

    /** Runs what the main looper has, while background work comes back, for up to the given time. */
    public static void idleFor(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Forgets the singletons of an earlier test's application. */
    public static void resetSingletons() throws Exception {
        for (String name : new String[]{"Browser_.instance_", "environment.EnvironmentManager_.instance_",
                "activities.NotificationHelper_.instance_", "activities.ActivityHelpers_.instance_",
                "io.ImageLoader_.instance_", "vk.VkApiEx_.instance"}) {
            int dot = name.lastIndexOf('.');
            Field field = Class.forName("com.clockbyte.vkgroupwatcher." + name.substring(0, dot))
                    .getDeclaredField(name.substring(dot + 1));
            field.setAccessible(true);
            field.set(null, null);
        }
    }
}
