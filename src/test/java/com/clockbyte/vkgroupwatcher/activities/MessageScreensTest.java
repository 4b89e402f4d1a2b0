package com.clockbyte.vkgroupwatcher.activities;

import static com.clockbyte.vkgroupwatcher.AppTestSupport.idleFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.clockbyte.vkgroupwatcher.AppTestSupport;
import com.clockbyte.vkgroupwatcher.R;
import com.clockbyte.vkgroupwatcher.customcontrols.TouchImageView;
import com.clockbyte.vkgroupwatcher.model.AttachementType;
import com.clockbyte.vkgroupwatcher.model.Attachment;
import com.clockbyte.vkgroupwatcher.model.FoundMessage;
import com.clockbyte.vkgroupwatcher.model.GroupWatcher;
import com.clockbyte.vkgroupwatcher.model.WallMessage;

import java.util.ArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The full-screen image viewer and the message details screen. */
@RunWith(RobolectricTestRunner.class)
public class MessageScreensTest {
    /**
     * The rule's server supplies the base URL of every image both tests load.
     */
    @Rule
    public final AppTestSupport.VkStandIn vk = new AppTestSupport.VkStandIn(false);
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Builds one event whose down time and event time are both `time`, at (x, 100), and dispatches
     * it straight to the view. Callers therefore control the timing: the double tap below sends
     * two DOWN/UP pairs 100 ms apart, and the drag uses a MOVE to x=5000, far beyond the image
     * width.
     */
    private static void touch(View v, int action, float x, long time) {
        MotionEvent e = MotionEvent.obtain(time, time, action, x, 100, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    @Test
    public void viewerPagesFromTappedPhotoZoomsPansAndSharesOnceStorageIsAllowed() throws Exception {
        // The three addresses end in p500, p501 and p502.
        ArrayList<String> uris = new ArrayList<>();
        for (int i = 0; i < 3; i++) uris.add(vk.server.getBaseUrl() + "/img/p50" + i + ".png");
        // ImageURIs and Position travel as intent extras; Position 1 selects the second image.
        ImageViewActivity_ viewer = Robolectric.buildActivity(ImageViewActivity_.class,
                ImageViewActivity_.intent(app).ImageURIs(uris).Position(1).get()).setup().get();
        idleFor(1500);
        ViewPager pager = viewer.findViewById(R.id.pager);
        assertEquals(1, pager.getCurrentItem());
        // The title is one-based "current / total": item 1 of 3 reads "2 / 3". After
        // setCurrentItem(2) the next assertion expects "3 / 3" without any idling.
        assertEquals("2 / 3", viewer.getSupportActionBar().getTitle());
        pager.setCurrentItem(2);
        assertEquals("3 / 3", viewer.getSupportActionBar().getTitle());

        // The pager also keeps neighbouring pages as children, so the page on screen is found by
        // its left edge matching the pager's scroll position, not by child index.
        TouchImageView image = null;
        for (int i = 0; i < pager.getChildCount(); i++)
            if (pager.getChildAt(i).getLeft() == pager.getScrollX())
                image = pager.getChildAt(i).findViewById(R.id.imgDisplay);
        // Before zooming, the image cannot scroll right.
        assertFalse(image.canScrollHorizontally(1));
        // Both taps are timed from one base, at t and t+100, each lifted 10 ms later. The
        // assertion expects this pair to be read as a double tap that zooms to 2.5.
        long t = SystemClock.uptimeMillis();
        for (int tap = 0; tap < 2; tap++) {
            touch(image, MotionEvent.ACTION_DOWN, 200, t + tap * 100);
            touch(image, MotionEvent.ACTION_UP, 200, t + tap * 100 + 10);
        }
        idleFor(100);
        assertEquals(2.5f, image.getCurrentZoom(), 0.01f);
        assertTrue(image.canScrollHorizontally(-1) && image.canScrollHorizontally(1));
        // Dragging from x=0 to x=5000 pushes the image to its left edge. After that it can no
        // longer scroll left (-1) but can still scroll right.
        touch(image, MotionEvent.ACTION_DOWN, 0, t + 500);
        touch(image, MotionEvent.ACTION_MOVE, 5000, t + 550);
        touch(image, MotionEvent.ACTION_UP, 5000, t + 600);
        assertFalse(image.canScrollHorizontally(-1));
        assertTrue(image.canScrollHorizontally(1));

        // storage not allowed yet: the permission is asked for, nothing shared
        shadowOf(viewer).clickMenuItem(R.id.action_share);
        // The request is made with code 150, and no share dialog appears yet.
        assertEquals(150, shadowOf(viewer).getLastRequestedPermission().requestCode);
        assertNull(ShadowDialog.getLatestDialog());
        // The result callback is invoked by hand with the same code 150, after the shadow
        // application has recorded the grant.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        viewer.onRequestPermissionsResult(150, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        // Polls, because the chooser is started only after the image has been prepared.
        Intent chooser = MessagesTabTest.nextStarted(viewer);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the share intent, whose stream is a content URI with the app's
        // file-provider authority.
        Uri stream = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.clockbyte.vkgroupwatcher.fileprovider", stream.getAuthority());
    }

    @Test
    public void detailsShowPostRenderedWithItsFirstPhotoMenuAndAddress() throws Exception {
        // The owner id -101 pairs with group id 101. The date is two hours back in milliseconds,
        // which gives "2 часа назад" below.
        WallMessage post = new WallMessage();
        post.id = 7;
        post.owner_id = -101;
        post.date = System.currentTimeMillis() - 2 * 3600 * 1000L;
        post.text = "Отдам котёнка & корм";
        post.attachments = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            Attachment photo = new Attachment();
            photo.Type = AttachementType.PHOTO;
            photo.Photo_604 = vk.server.getBaseUrl() + "/img/p50" + i + ".png";
            post.attachments.add(photo);
        }
        GroupWatcher group = new GroupWatcher();
        group.setGroupId(101);
        group.setGroupName("Кошки 2");
        // The constructor takes the post, the number 1 and the group.
        FoundMessage m = new FoundMessage(post, 1, group);
        MessageDetailsActivity_ details = Robolectric.buildActivity(MessageDetailsActivity_.class,
                MessageDetailsActivity_.intent(app).Message(m).get()).setup().get();
        idleFor(300);

        // On this screen txtMessage shows the group name; the post text is in tvText, with the
        // ampersand shown unchanged.
        assertEquals("Кошки 2", ((TextView) details.findViewById(R.id.txtMessage)).getText().toString());
        assertEquals("2 часа назад", ((TextView) details.findViewById(R.id.txtTimeSince)).getText().toString());
        assertEquals("Отдам котёнка & корм", ((TextView) details.findViewById(R.id.tvText)).getText().toString());
        // getPhoto yields the URL of the first photo attachment.
        assertEquals(vk.server.getBaseUrl() + "/img/p500.png", m.getPhoto());
        assertEquals(View.VISIBLE, details.findViewById(R.id.ivImgMsg).getVisibility());

        assertTrue(details.getActionBar().isShowing());
        // The search item is hidden here, and settings are started for a result.
        assertFalse(shadowOf(details).getOptionsMenu().findItem(R.id.action_search).isVisible());
        shadowOf(details).clickMenuItem(R.id.action_settings);
        assertEquals(PreferencesActivity_.class.getName(),
                shadowOf(details).getNextStartedActivityForResult().intent.getComponent().getClassName());

        // Forwarding opens ACTION_VIEW on the message's URL.
        details.findViewById(R.id.btnForwardMsg).performClick();
        Intent open = shadowOf(details).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(m.getUrl(), open.getDataString());
    }
}
