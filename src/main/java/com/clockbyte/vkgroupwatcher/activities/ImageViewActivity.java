/*
 * Full-screen image pager that shows the ImageURIs extra, opens at Position and titles the toolbar
 * "n / total". Sharing needs write-external-storage permission: shareCurrentImageVK checks it and
 * requests it through EasyPermissions with code 150. It runs again through the
 * @AfterPermissionGranted(150) annotation once the permission is granted, or when the settings
 * screen returns with code 160. A chooser dialog passes the choice to onShareThread, which shares
 * on a background thread while the load indicator and error snackbar are posted to the UI thread.
 */
package com.clockbyte.vkgroupwatcher.activities;

import android.Manifest;
import android.content.DialogInterface;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;

import com.clockbyte.vkgroupwatcher.R;
import com.clockbyte.vkgroupwatcher.activities.adapters.FullScreenImageAdapter;
import com.clockbyte.vkgroupwatcher.activities.adapters.MessageListViewItemsHelper;
import com.clockbyte.vkgroupwatcher.common.CbLog;
import com.clockbyte.vkgroupwatcher.customcontrols.ExtendedViewPager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.OnActivityResult;
import org.androidannotations.annotations.OptionsMenu;
import org.androidannotations.annotations.PageSelected;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.res.StringRes;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

@SuppressWarnings({"WeakerAccess", "SameParameterValue"})
@EActivity(R.layout.activity_image_view)
@OptionsMenu(R.menu.image_activity_bar)
public class ImageViewActivity extends AppCompatActivity implements EasyPermissions.PermissionCallbacks {

    private static final String TAG = "com.clockbyte.vkgroupwatcherImageViewActivity";

    @StringRes
    String app_name, app_requires_write_external_storage, err_share, cancel, vk_name, show_all, action_settings, need_permission_images;

    @ViewById(R.id.pager)
    ExtendedViewPager viewPager;
    @Bean
    FullScreenImageAdapter FullScreenImageAdapter;
    @Extra
    ArrayList<String> ImageURIs;
    @Extra
    int Position;
    @ViewById
    Toolbar toolbar;

    @Bean
    ActivityHelpers activityHelpers;

    @AfterViews
    void afterViews() {
        initToolbar();
        // The adapter gets the URI list before it is attached, and the current item is set after
        // attaching, so Position selects a page that already exists.
        FullScreenImageAdapter.setImageURIs(ImageURIs);
        viewPager.setAdapter(FullScreenImageAdapter);
        viewPager.setCurrentItem(Position);
    }

    @SuppressWarnings("unused")
    @PageSelected(R.id.pager)
    void onPageSelected(int position) {
        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null) {
            // The page index is zero-based, so the second of five images shows "2 / 5".
            actionBar.setTitle(String.format(Locale.getDefault(), "%d / %d", position + 1, ImageURIs.size()));
        }
    }

    private void initToolbar() {
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        // With one image the app name replaces "1 / 1"; onPageSelected does not apply this rule
        // when pages change.
        actionBar.setTitle(ImageURIs.size() > 1 ? String.format(Locale.getDefault(), "%d / %d", Position + 1, ImageURIs.size()) : app_name);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The parent's return value is ignored: only share and home are handled, and every other
        // item returns false.
        super.onOptionsItemSelected(item);
        switch (item.getItemId()) {
            case R.id.action_share: {
                shareCurrentImageVK();
                return true;
            }
            case android.R.id.home: {
                finish();
                return true;
            }
        }
        return false;
    }

    //region share current image
    @AfterPermissionGranted(150)
    private void shareCurrentImageVK() {
        // Code 150 ties this request to the @AfterPermissionGranted annotation, so EasyPermissions
        // calls this method again after a grant and the share continues.
        if (EasyPermissions.hasPermissions(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            onShare();
        } else {
            // Do not have permissions, request them now
            EasyPermissions.requestPermissions(this, app_requires_write_external_storage, 150, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
    }

    void onShare() {
        // The tapped index picks the route in onShareThread: 0 is the first item, vk_name, and any
        // other index uses the generic share.
        String[] items = new String[] {vk_name, show_all};
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.sharePostWith);
        builder.setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface di, int which) {
                        onShareThread(which);
                    }})
                .show();
    }

    @Background
    void onShareThread(int shareType) {
        // Runs on a background thread; indicatorShow and indicatorHide are UI-thread methods, so
        // calls from here are posted to the main thread.
        LoadIndicator indicator = LoadIndicator_.getInstance_(this);
        indicatorShow(indicator);

        // The pager's current page picks which URI is shared, so swiping while the dialog is open
        // changes the image.
        int pos = viewPager.getCurrentItem();
        boolean loaded;
        if (shareType == 0) {
            loaded = MessageListViewItemsHelper.shareImageVK(this, ImageURIs.get(pos));
        } else {
            loaded = MessageListViewItemsHelper.shareImage(this, ImageURIs.get(pos));
        }
        // A false result from either helper only shows the err_share snackbar; the indicator is
        // hidden afterwards in both cases.
        if (!loaded) {
            showSnack(viewPager, err_share, Snackbar.LENGTH_LONG);
        }

        indicatorHide(indicator);
    }

    @SuppressWarnings("ResourceType")
    @UiThread(propagation = UiThread.Propagation.REUSE)
    void indicatorShow(LoadIndicator indicator) {
        // REUSE propagation runs this inline when already on the UI thread and posts it otherwise.
        indicator.Show(this);
    }

    @UiThread(propagation = UiThread.Propagation.REUSE)
    void indicatorHide(LoadIndicator indicator) {
        indicator.Hide();
    }

    @OnActivityResult (160)
    void onRequestSettingsScreenResult(int resultCode) {
        // Returning from the settings screen rechecks the permission and ignores resultCode, so a
        // user who granted it there goes straight on to sharing.
        shareCurrentImageVK();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // EasyPermissions receives the result and dispatches it to the callbacks below and to the
        // @AfterPermissionGranted method.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> list) {

    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> list) {
        CbLog.i(TAG, "onPermissionsDenied:" + requestCode + ":" + list.size());
        // Only a permanent denial opens the helper dialog; its click listener then shows the
        // need_permission_images snackbar.
        if(EasyPermissions.somePermissionPermanentlyDenied(this, list)) {
            activityHelpers.showImagePermissionDeniedPermanentDialog(this, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface di, int id) {
                    showSnack(viewPager, need_permission_images, Snackbar.LENGTH_LONG);
                }
            });
        }
    }
    //endregion

    @Override
    protected void onResume() {
        super.onResume();
        String screenName = getClass().getSimpleName();
        CbLog.i(TAG, "Setting screen name: " + screenName);
        // The class's simple name is reported as the analytics screen each time the activity
        // resumes.
        ActivityHelpers.sendAnalyticsScreen(this, screenName);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The hardware menu key shows the action bar again; other keys fall through to default
        // handling.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            getSupportActionBar().show();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    //region SNACKS
    @SuppressWarnings({"ResourceType", "UnusedParameters"})
    @UiThread(propagation = UiThread.Propagation.REUSE)
    void showSnack(View view, String message, int duration) {
        Snackbar.make(view, message, duration).show();
    }

    @UiThread(propagation = UiThread.Propagation.REUSE)
    void showSnack(View view, String message, String actionText, View.OnClickListener listener) {
        // The action snackbar stays until it is dismissed or its action is used, so this variant
        // takes no duration.
        Snackbar snack = Snackbar.make(view, message, Snackbar.LENGTH_INDEFINITE);
        snack.setAction(actionText, listener);
        snack.show();
    }
    //endregion

}
