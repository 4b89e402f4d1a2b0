/*
 * Walks the app's launch through Robolectric. The splash activity is built, and the intent it
 * starts builds the main container. The main container's sign-in request is played through
 * LoginActivity, answered by AppTestSupport.answerSignIn, and the result is fed back to the main
 * screen. Each screen is measured, laid out and drawn to a bitmap at the configured 411 by 731 dp
 * xhdpi size, then saved as a PNG. The local VK API server is started first and stopped in finally
 * even when a step fails.
 */
package com.clockbyte.vkgroupwatcher;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.DisplayMetrics;
import android.view.View;

import com.clockbyte.vkgroupwatcher.activities.LoginActivity;
import com.clockbyte.vkgroupwatcher.activities.MainContainerActivity_;
import com.clockbyte.vkgroupwatcher.activities.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import vkapistub.VkApiStubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as Android's launcher does, on the VK API stand-in's sample data, and follows
 * the screens it opens: the splash, sign-in (where this run plays VK's sign-in screen), and the
 * main screen. Each screen reached is written to target/screens/ as a PNG.
 * Run: mvn -B -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        VkApiStubServer server = AppTestSupport.startVk();
        try {
            Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
            screenshot(splash, "1-splash");
            // The splash's next started activity carries the intent for the main screen; building
            // the main screen from it keeps that intent's extras.
            Intent mainIntent = shadowOf(splash).getNextStartedActivity();

            Activity main = Robolectric.buildActivity(MainContainerActivity_.class, mainIntent).setup().get();
            // The main screen's first request for a result must be the sign-in screen, which the
            // assertion checks by class name.
            ShadowActivity.IntentForResult signIn = shadowOf(main).getNextStartedActivityForResult();
            assertEquals(LoginActivity.class.getName(), signIn.intent.getComponent().getClassName());

            ActivityController<LoginActivity> signInScreen = Robolectric.buildActivity(LoginActivity.class, signIn.intent);
            Activity login = signInScreen.get();
            // The caller is set on the built but not yet created activity, so it is already in
            // place when setup runs the lifecycle.
            shadowOf(login).setCallingActivity(main.getComponentName());
            signInScreen.setup();
            screenshot(login, "2-sign-in");
            AppTestSupport.answerSignIn(login, AppTestSupport.TOKEN, AppTestSupport.USER_ID);
            assertTrue(login.isFinishing());

            // The login's result is not passed back on its own; it is handed to main with the
            // result code that login set when it finished.
            shadowOf(main).receiveResult(signIn.intent, shadowOf(login).getResultCode(), null);
            // Three seconds of looper time lets the main screen's background loads from the local
            // server come back before its screenshot.
            AppTestSupport.idleFor(3000);
            screenshot(main, "3-main");
        } finally {
            AppTestSupport.stopVk(server);
        }
    }

    static void screenshot(Activity activity, String name) throws Exception {
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        View root = activity.getWindow().getDecorView();
        // The decor view is measured and laid out by hand at the full display size. Exact specs
        // give every screenshot the same pixel size.
        root.measure(View.MeasureSpec.makeMeasureSpec(metrics.widthPixels, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(metrics.heightPixels, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, metrics.widthPixels, metrics.heightPixels);
        Bitmap bitmap = Bitmap.createBitmap(metrics.widthPixels, metrics.heightPixels, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screens/" + name + ".png");
        // Creates target/screens on the first run; its result is not checked, since an existing
        // folder also returns false.
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen " + name + ": " + file.getAbsolutePath());
    }
}
