/*
 * Static helpers for message list rows: span utilities for rebuilding styled text, and actions
 * that share a post or an image, open a location in a maps app, or open a post's URL. Each action
 * casts the given Context to Activity and logs an analytics action first. It then builds an Intent
 * and starts it, either through a chooser or directly. The ...VK variants first call
 * checkVkExistsOrInstall, which returns false and shows an install prompt when the client package
 * is missing. The boolean actions return true once the activity is started. They return false on
 * null input, an unobtainable image or any caught exception, which is logged under TAG.
 */
package com.clockbyte.vkgroupwatcher.activities.adapters;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.net.Uri;
import android.support.v4.app.ShareCompat;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.Spannable;
import android.text.Spanned;
import android.text.TextUtils;

import com.clockbyte.vkgroupwatcher.R;
import com.clockbyte.vkgroupwatcher.activities.ActivityHelpers;
import com.clockbyte.vkgroupwatcher.activities.ActivityHelpers_;
import com.clockbyte.vkgroupwatcher.common.CbLog;
import com.clockbyte.vkgroupwatcher.common.StringExtensions;
import com.clockbyte.vkgroupwatcher.database.MessageRepo;
import com.clockbyte.vkgroupwatcher.eventing.Broadcasts;
import com.clockbyte.vkgroupwatcher.io.ImageLoader;
import com.clockbyte.vkgroupwatcher.io.ImageLoader_;
import com.clockbyte.vkgroupwatcher.model.AttachementType;
import com.clockbyte.vkgroupwatcher.model.Attachment;
import com.clockbyte.vkgroupwatcher.model.FoundMessage;
import com.clockbyte.vkgroupwatcher.model.Geo;

import java.util.List;
import java.util.Locale;

public class MessageListViewItemsHelper {
    /**
     * Package name of the client app. The ...VK methods restrict their intents to it, and
     * checkVkExistsOrInstall tests whether it is installed.
     */
    private static final String vkClientPackageName = "com.vkontakte.android";

    /**
     * Log tag used by every catch block in this class.
     */
    public static final String TAG = "MessageListViewItemsHelper";

    /**
     * Returns a new Spannable with the same text as str and every span of str set again with its
     * original start, end and flags. Spans are added in the reverse of the order getSpans returns
     * them. Input without spans yields plain text.
     */
    public static Spannable revertSpanned(Spanned str) {
        Object[] spans = str.getSpans(0, str.length(), Object.class);
        Spannable res = Spannable.Factory.getInstance().newSpannable(str.toString());
        if (spans != null && spans.length > 0)
            for (int i = spans.length - 1; i >= 0; i--)
                res.setSpan(spans[i], str.getSpanStart(spans[i]), str.getSpanEnd(spans[i]), str.getSpanFlags(spans[i]));
        return res;
    }

    /**
     * Opening and closing halves of a tag handler on an Editable that is being built. The start
     * call marks the current end of the text, and the end call covers the text appended since then
     * with obj. Calls must pair up, and the end call must pass an object of the same class as the
     * start call's object.
     */
    public static void processSpan(boolean start, Editable editable, Object obj)
    {
        final int len = editable.length();
        if (start) {
            // Zero-length marker at the end of the text. The SPAN_MARK_MARK flag is how the end
            // call finds it again.
            editable.setSpan(obj, len, len, Spanned.SPAN_MARK_MARK);
        } else {
            // Candidates are spans of obj's class. The loop walks back from the last one, so with
            // nested tags of one class the latest marker in getSpans order is closed first.
            Object[] os = editable.getSpans(0, len, obj.getClass());
            int where = len;
            if (os.length > 0)
                for (int i = os.length - 1; i >= 0; i--)
                    if (editable.getSpanFlags(os[i]) == Spanned.SPAN_MARK_MARK) {
                        where = editable.getSpanStart(os[i]);
                        editable.removeSpan(os[i]);
                        break;
                    }

            // where stays at len when no marker was found or when the marker sits at the end
            // because nothing was appended; in that case no span is set. Example: a mark at 3 and
            // text now 7 long means obj covers 3 to 7.
            if (where != len)
                editable.setSpan(obj, where, len, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    /**
     * context must be an Activity, because the cast happens before any check and outside the try.
     * The analytics action is sent even when msg is null.
     */
    public static boolean sharePostVK(Context context, FoundMessage msg) {
        final Activity activity = (Activity) context;
        ActivityHelpers.sendAnalyticsAction(activity, "sharePostInVK");
        if (msg == null)
            return false;
        // When the client is missing, a dialog is posted and false is returned at once, without
        // waiting for the user's choice.
        if(!checkVkExistsOrInstall(activity))
            return false;
        else {
            try {
                Resources resources = context.getResources();
                final String postUrl = msg.getUrl();
                // The share text is the message text with HTML converted to plain text, or the
                // group name when the text is empty, followed by a space and the post URL.
                final String title = String.format("%s %s", !TextUtils.isEmpty(msg.getText())? ActivityHelpers_.getInstance_(context).fromHtml(msg.getText(), null).toString() : msg.getGroupName(), postUrl);

                ShareCompat.IntentBuilder builder = ShareCompat.IntentBuilder.from(activity);
                List<Attachment> attachments = msg.getAttachments(AttachementType.PHOTO);
                if(attachments != null && attachments.size() > 0) {
                    ImageLoader imageLoader = ImageLoader_.getInstance_(context);
                    for (Attachment a : attachments) {
                        // Only the biggest image of each photo attachment is shared. Attachments
                        // without one are skipped, as are images whose URI comes back null or
                        // empty.
                        String ur = a.getBiggestImageUrl();
                        if (ur == null)
                            continue;

                        Uri u = imageLoader.getUriImageToShare(ur);
                        if (u != null && !u.equals(Uri.EMPTY))
                            builder.addStream(u);
                    }
                }

                Intent sharingIntent = builder
                        .setText(title)
                        .getIntent();
                sharingIntent.setType("image/*")
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                        .setPackage(vkClientPackageName);
                context.startActivity(
                        Intent.createChooser(sharingIntent, resources.getText(R.string.sharePostWith))
                );
                return true;
            } catch (Exception e) {
                CbLog.e(MessageListViewItemsHelper.TAG, e.getMessage(), e);
                return false;
            }
        }
    }

    /**
     * Works like sharePostVK but targets any app. It has no install check, appends the location to
     * the text and gets images through getUriImageToShareViaFileProvider with numbered file names.
     */
    public static boolean sharePost(Context context, FoundMessage msg) {
        final Activity activity = (Activity) context;
        ActivityHelpers.sendAnalyticsAction(activity, "sharePost");
        if (msg == null)
            return false;
        else {
            try {
                Resources resources = context.getResources();
                final String postUrl = msg.getUrl();
                String titleTemp = !TextUtils.isEmpty(msg.getText())? ActivityHelpers_.getInstance_(context).fromHtml(msg.getText(), null).toString() : msg.getGroupName();

                //check geo flag
                Geo geo = msg.getGeo();
                // Locale.ENGLISH keeps a dot as the decimal separator, and %f prints six decimals.
                // Latitude 55.75 with longitude 37.6 therefore appends "
                // geo:(55.750000,37.600000)".
                if(geo != null)
                    titleTemp += String.format(Locale.ENGLISH, " geo:(%f,%f)",geo.getLatitude(), geo.getLongitude());

                String title = String.format("%s %s", titleTemp, postUrl);

                ShareCompat.IntentBuilder builder = ShareCompat.IntentBuilder.from(activity);
                List<Attachment> attachments = msg.getAttachments(AttachementType.PHOTO);
                String mime = "";
                if(attachments != null && attachments.size() > 0) {
                    ImageLoader imageLoader = ImageLoader_.getInstance_(context);
                    int c = 0;
                    for (Attachment a : attachments) {
                        String ur = a.getBiggestImageUrl();
                        if (ur == null)
                            continue;
                        // c counts only attachments that have an image URL, so the names passed
                        // are shareimage1.jpg, shareimage2.jpg and so on in list order.
                        c++;
                        Uri u = imageLoader.getUriImageToShareViaFileProvider(ur, "shareimage" + c + ".jpg");
                        if (u != null && !u.equals(Uri.EMPTY))
                            builder.addStream(u);
                    }
                    // The MIME type depends on whether the photo list is non-empty, not on how
                    // many streams were actually added.
                    mime = "image/*";
                }
                else
                    mime = "text/plain";

                Intent sharingIntent = builder
                        .setText(title)
                        .getIntent();
                sharingIntent
                        .setType(mime)
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                context.startActivity(
                        Intent.createChooser(sharingIntent, resources.getText(R.string.sharePostWith))
                );
                return true;
            } catch (Exception e) {

                CbLog.e(MessageListViewItemsHelper.TAG, e.getMessage(), e);
                return false;
            }
        }
    }

    /**
     * Opens the message's location through a geo: URI. Returns false when msg or its Geo is null,
     * or when starting the activity throws.
     */
    public static boolean openMap(Context context, FoundMessage msg) {
        ActivityHelpers.sendAnalyticsAction((Activity) context, "openGeoInMaps");
        if (msg == null || msg.getGeo() == null) return false;
        try {
            Geo geo = msg.getGeo();

            // With a place attached, the query is "title city, country", formatted in the default
            // locale. Otherwise it is the coordinates as "lat,lon" with dot decimals.
            String placeName = geo.getPlace() != null ? String.format(Locale.getDefault(), "%s %s, %s",
                    geo.getPlace().getTitle(),
                    geo.getPlace().getCity(),
                    geo.getPlace().getCountry())
                    :
                    String.format(Locale.ENGLISH, "%f,%f", geo.getLatitude(), geo.getLongitude());

            // Zoom is fixed at 19, and Uri.encode leaves commas unescaped. Example without a place
            // at 55.75, 37.6: geo:55.750000,37.600000?z=19&q=55.750000,37.600000.
            Uri mbUri = Uri.parse(String.format(Locale.ENGLISH,
                    "geo:%f,%f?z=%d&q=%s",
                    geo.getLatitude(), geo.getLongitude(),
                    19, Uri.encode(placeName, ",")));
            context.startActivity(new Intent(Intent.ACTION_VIEW, mbUri));
            return true;
        } catch (Exception e) {
            CbLog.e(MessageListViewItemsHelper.TAG, e.getMessage(), e);
            return false;
        }
    }

    /**
     * Shares one image by URL through a chooser over all matching apps, with the app's install
     * link as the text. An empty URL or an unobtainable image URI gives false.
     */
    public static boolean shareImage(Context context, String url) {
        final Activity activity = (Activity) context;
        ActivityHelpers.sendAnalyticsAction(activity, "shareImage");
        try {
            if (TextUtils.isEmpty(url))
                return false;
            else {
                Resources resources = context.getResources();
                // installUrl is a string resource sent as the text that goes with the image.
                String installUrl = resources.getString(R.string.installUrl);
                ImageLoader imageLoader = ImageLoader_.getInstance_(context);
                // The same name, shareimage.jpg, is passed on every call.
                Uri u = imageLoader.getUriImageToShareViaFileProvider(url, "shareimage.jpg");
                if (u == null || u.equals(Uri.EMPTY))
                    return false;

                Intent sharingIntent = ShareCompat.IntentBuilder.from(activity)
                        .setStream(u)
                        .setText(installUrl)
                        .getIntent();
                sharingIntent.setType("image/*")
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                context.startActivity(
                        Intent.createChooser(sharingIntent, resources.getText(R.string.sharePostWith))
                );
                return true;
            }
        } catch (Exception e) {
            CbLog.e(MessageListViewItemsHelper.TAG, e.getMessage(), e);
            return false;
        }
    }

    /**
     * Works like shareImage but is restricted to the client package and uses getUriImageToShare.
     * The install check runs before the URL is checked, so an empty URL can still bring up the
     * install prompt.
     */
    public static boolean shareImageVK(Context context, String url) {
        final Activity activity = (Activity) context;
        ActivityHelpers.sendAnalyticsAction(activity, "shareImageInVK");
        if(!checkVkExistsOrInstall(activity))
            return false;
        else {
            try {
                if (TextUtils.isEmpty(url))
                    return false;
                else {
                    Resources resources = context.getResources();
                    String installUrl = resources.getString(R.string.installUrl);
                    ImageLoader imageLoader = ImageLoader_.getInstance_(context);
                    Uri u = imageLoader.getUriImageToShare(url);
                    if (u == null || u.equals(Uri.EMPTY))
                        return false;

                    Intent sharingIntent = ShareCompat.IntentBuilder.from(activity)
                            .setStream(u)
                            .setText(installUrl)
                            .getIntent();
                    sharingIntent.setType("image/*")
                            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                            .setPackage(vkClientPackageName);
                    context.startActivity(
                            Intent.createChooser(sharingIntent, resources.getText(R.string.sharePostWith))
                    );
                    return true;
                }
            } catch (Exception e) {
                CbLog.e(MessageListViewItemsHelper.TAG, e.getMessage(), e);
                return false;
            }
        }
    }

    /**
     * Returns whether the client package is installed. When it is not, it shows a yes/no dialog
     * and returns false straight away.
     */
    private static boolean checkVkExistsOrInstall(final Activity activity) {
        // The strings are read up front, even when the app is installed, so that the Runnable and
        // the listener can capture them as final locals.
        final Resources r = activity.getResources();
        final String alertInstallVkTitle = r.getString(R.string.alertInstallVkTitle);
        final String alertInstallVkBody = r.getString(R.string.alertInstallVkBody);
        final String yes = r.getString(R.string.yes);
        final String no = r.getString(R.string.no);

        if(!isPackageInstalled(activity, vkClientPackageName)) {
            // The dialog is built inside runOnUiThread, so it is shown on the UI thread whichever
            // thread calls this method.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    new AlertDialog.Builder(activity)
                    .setTitle(alertInstallVkTitle)
                    .setMessage(alertInstallVkBody)
                    .setPositiveButton(yes, new DialogInterface.OnClickListener() {
                        // Yes opens the store page for the client package; No only dismisses the
                        // dialog.
                        public void onClick(DialogInterface dialog, int which) {
                            openInstallPage(activity, vkClientPackageName);
                        }
                    })
                    .setNegativeButton(no, null)
                    .show();
                }
            });
            return false;
        }
        else
            return true;
    }


    /**
     * Opens the post URL with ACTION_VIEW. Nothing happens for a null message or an empty URL.
     */
    public static void gotoVK(Context context, FoundMessage msg) {
        final Activity activity = (Activity) context;
        ActivityHelpers.sendAnalyticsAction(activity, "showPostInVK");
        if (msg == null || StringExtensions.isNullOrEmpty(msg.getUrl()))
            return;
        else {
            // The read state is saved through MessageRepo, set on msg and broadcast with the id
            // before the URL is opened, so all three happen even if starting the viewer throws.
            MessageRepo.setIsReaded(msg.getId(), activity);
            msg.setIsReaded(true);
            Broadcasts.sendMessageIsReadBroadcast(context, msg.getId());
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(msg.getUrl())));
        }
    }


    /**
     * Looks the package up by name; NameNotFoundException means it is not installed. The
     * GET_ACTIVITIES flag only adds detail to the returned info, which is discarded.
     */
    public static boolean isPackageInstalled(Context context, String packagename) {
        PackageManager pm = context.getPackageManager();
        try {
            pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static void openInstallPage(Context context, String packageName) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
        final PackageManager pm = context.getPackageManager();
        final List<ResolveInfo> otherApps = pm.queryIntentActivities(intent, 0);
        boolean processed = false;
        for (ResolveInfo otherApp : otherApps) {
            if (otherApp.activityInfo.applicationInfo.packageName.equals("com.android.vending")) {
                final ActivityInfo otherAppActivity = otherApp.activityInfo;
                final ComponentName componentName = new ComponentName(otherAppActivity.applicationInfo.packageName,otherAppActivity.name);
                // NEW_TASK starts the store in a task of its own, and RESET_TASK_IF_NEEDED brings
                // that task up in its reset state.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                intent.setComponent(componentName);
                context.startActivity(intent);
                processed=true;
                // Only the first matching store activity is used.
                break;
            }
        }if(!processed) {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }
}
