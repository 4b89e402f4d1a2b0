/*
 * Robolectric tests for ImageLoader, run against a local VK API server supplied by the rule field.
 * The first test reuses one view for a second address while the download for the first, missing
 * address is still loading. It then checks that the view keeps the scale type it was given. The
 * second test deletes the cache folder and checks that clearCache still returns without throwing.
 */
package com.clockbyte.vkgroupwatcher.io;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.widget.ImageView;

import com.clockbyte.vkgroupwatcher.AppTestSupport;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ImageLoaderTest {
    @Rule
    public final AppTestSupport.VkStandIn vk = new AppTestSupport.VkStandIn(false);
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void viewReusedBeforeItsDownloadEndsGetsBackItsOwnScaleType() throws Exception {
        ImageView view = new ImageView(app);
        view.setScaleType(ImageView.ScaleType.FIT_XY);
        ImageLoader loader = ImageLoader_.getInstance_(app);

        // the first address fails; the row is reused for another while it still loads
        loader.DisplayImage(vk.server.getBaseUrl() + "/img-missing.png", view, 32, true);
        loader.DisplayImage(vk.server.getBaseUrl() + "/img/g101.png", view, 32, true);
        Drawable stub = view.getDrawable();
        // Polls up to 100 times at 100 ms each, about ten seconds at most, until the drawable
        // differs from the one in place right after the second DisplayImage call.
        for (int i = 0; i < 100 && view.getDrawable() == stub; i++)
            AppTestSupport.idleFor(100);

        // The failed first load must not leave its own scale type on the view that the second
        // address now owns.
        assertEquals(ImageView.ScaleType.FIT_XY, view.getScaleType());
    }

    @Test
    public void clearingTheCacheAfterItsFolderIsGoneGoesOn() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ImageLoader loader = ImageLoader_.getInstance_(app);
        // The cache folder is found as the parent of the cached file for any address. Deleting it
        // leaves clearCache with no folder, and the test passes if no exception escapes.
        File folder = FileCache.create(app).getFile("https://vk.com/photo.jpg").getParentFile();

        FileUtils.deleteDirectory(folder);
        loader.clearCache();
    }
}
