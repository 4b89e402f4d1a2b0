/*
 * UI helpers for activities. They start the login and preferences screens, show toasts, send
 * analytics hits, open and close the soft keyboard, and show a settings dialog when the storage
 * permission has been denied. They also show tips and a what's-new dialog, each gated by a boolean
 * flag stored in the "APP_STATE_PREF" ComplexPreferences. All static dialog helpers share one
 * static alertDlg, so opening one dismisses any that is still showing. The instance methods need
 * the string fields that only the generated ActivityHelpers_ singleton fills in.
 */
package com.clockbyte.vkgroupwatcher.activities;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.clockbyte.vkgroupwatcher.ComplexPreferences;
import com.clockbyte.vkgroupwatcher.GroupWatcherApplication;
import com.clockbyte.vkgroupwatcher.R;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.res.StringRes;

import pub.devrel.easypermissions.AppSettingsDialog;

@EBean(scope = EBean.Scope.Singleton)
public class ActivityHelpers {
    /**
     * Every tip helper shares the PrefShowTips flag. Once any once-only tip sets it to false,
     * every later tip and tip dialog is suppressed. What's new has a flag of its own.
     */
    public static final String PrefShowTipsCategory = "PrefShowTips";
    public static final String PrefShowWhatsNewCategory = "PrefShowWhatsNew";
    /**
     * The last dialog shown by any static helper. It is checked and dismissed before a new one is
     * built, so at most one of them is on screen.
     */
    private static AlertDialog alertDlg = null;

    @StringRes
    String app_requires_write_external_storage;

    @StringRes
    String need_permission_images;

    @StringRes
    String action_settings;

    @StringRes
    String dont_show;

    /**
     * ctx must be an Activity, or the cast throws ClassCastException. Request code 100 comes back
     * in that activity's onActivityResult.
     */
    public static void login(Context ctx) {
        Intent intent = new Intent(ctx, LoginActivity.class);
        ActivityCompat.startActivityForResult((Activity) ctx, intent, 100, null);
    }

    /**
     * Starts the preferences screen through the generated intent builder. Request code 110 comes
     * back in onActivityResult.
     */
    public static void preferences(Context ctx) {
        PreferencesActivity_.intent(ctx).startForResult(110);
    }

    /**
     * Always once-only: after the first showing the flag is stored as false, so later calls do
     * nothing while that value stays. positiveRunnable may be null.
     */
    public static void showWhatsNew(final Context context, final Runnable positiveRunnable) {
        final String okBtnText = context.getResources().getString(R.string.ok);
        final String title = context.getResources().getString(R.string.whatsNewTitle);
        final String body = context.getResources().getString(R.string.whatsNewBody);

        showTipHelper(context, true, PrefShowWhatsNewCategory,
                new Runnable() {
                    @Override
                    public void run() {
                        if (alertDlg != null && alertDlg.isShowing())
                            alertDlg.dismiss();
                        alertDlg = new AlertDialog.Builder(context)
                                .setMessage(body)
                                .setTitle(title)
                                .setPositiveButton(okBtnText, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        if (positiveRunnable != null)
                                            positiveRunnable.run();
                                    }
                                })
                                .show();
                    }
                });
    }

    /**
     * Reads the category flag, treating a missing or unreadable value as true. If the flag is set,
     * it runs tip and, when isOnce is set, stores false. It returns whether tip ran. For example,
     * with isOnce true the first call shows the tip and returns true, and the second returns false
     * without showing it. With isOnce false the flag is not touched.
     */
    private static boolean showTipHelper(Context context, boolean isOnce, String prefCategory, final Runnable tip) {
        if (!getAppStateByCategory(context, prefCategory, true))
            return false;
        tip.run();
        if (isOnce)
            setAppStateByCategory(context, prefCategory, false);
        return true;
    }

    /**
     * If getObject throws for any reason, valueIfNull is returned and also written and committed,
     * so the next read finds a stored value.
     */
    public static boolean getAppStateByCategory(Context context, String category, boolean valueIfNull) {
        ComplexPreferences cp = getAppStatePreferences(context);
        boolean showTips = valueIfNull;
        try {
            showTips = cp.getObject(category, boolean.class);
        } catch (Throwable e) {
            cp.putObject(category, valueIfNull);
            cp.commit();
        }
        return showTips;
    }

    /**
     * showTipHelper uses this to mark once-only tips as seen. Other code can call it to turn a
     * category on or off again.
     */
    public static void setAppStateByCategory(Context context, String category, boolean value) {
        ComplexPreferences cp = getAppStatePreferences(context);
        cp.putObject(category, value);
        cp.commit();
    }

    private static ComplexPreferences getAppStatePreferences(Context context) {
        return ComplexPreferences.getComplexPreferences(context, "APP_STATE_PREF", Context.MODE_PRIVATE);
    }

    /**
     * Shows the tip as a long toast under the shared tips flag.
     */
    public static void showTip(final Context context, final String tip, boolean isOnce) {
        showTipHelper(context, isOnce, PrefShowTipsCategory,
                new Runnable() {
                    @Override
                    public void run() {
                        showToast(context, tip);
                    }
                });
    }

    /**
     * Shows an OK-only dialog and returns whether it was shown, which is false when the tips flag
     * is already off.
     */
    public static boolean showTipDialog(final Context context, final String body, final String title, boolean isOnce) {
        final String okBtnText = context.getResources().getString(R.string.ok);
        return showTipHelper(context, isOnce, PrefShowTipsCategory,
                new Runnable() {
                    @Override
                    public void run() {
                        if (alertDlg != null && alertDlg.isShowing())
                            alertDlg.dismiss();
                        alertDlg = new AlertDialog.Builder(context)
                                .setMessage(body)
                                .setTitle(title)
                                .setPositiveButton(okBtnText, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                })
                                .show();
                    }
                });
    }

    /**
     * Neither button changes the tips flag itself. A "don't show" choice only takes effect if
     * negativeRunnable calls setAppStateByCategory. Either runnable may be null.
     */
    public static boolean showTipDialog(final Context context, final String body, final String title, final String okBtnText, String dontShowBtnText, boolean isOnce, final Runnable positiveRunnable, final Runnable negativeRunnable) {
        return showTipHelper(context, isOnce, PrefShowTipsCategory,
                new Runnable() {
                    @Override
                    public void run() {
                        if (alertDlg != null && alertDlg.isShowing())
                            alertDlg.dismiss();
                        alertDlg = new AlertDialog.Builder(context)
                                .setMessage(body)
                                .setTitle(title)
                                .setPositiveButton(okBtnText, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        if (positiveRunnable != null)
                                            positiveRunnable.run();
                                    }
                                })
                                .setNegativeButton(dontShowBtnText, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        if (negativeRunnable != null)
                                            negativeRunnable.run();
                                    }
                                })
                                .show();
                    }
                });
    }

    /**
     * Always uses Toast.LENGTH_LONG.
     */
    public static void showToast(Context context, String tip) {
        Toast.makeText(context, tip, Toast.LENGTH_LONG).show();
    }

    /**
     * The body is empty, so a call does nothing with the thread or the exception.
     */
    public static void uncaughtException(Thread t, Throwable e, Context context) throws Throwable {
    }

    /**
     * The activity's application must be a GroupWatcherApplication, or the cast throws. A null
     * tracker or a null name sends nothing. Names get an "Image~" prefix, so "Main" is sent as
     * "Image~Main".
     */
    public static void sendAnalyticsScreen(Activity activity, String screenName) {
        Tracker mTracker = ((GroupWatcherApplication) activity.getApplication()).getDefaultTracker();
        if (mTracker == null || screenName == null)
            return;
        screenName = "Image~" + screenName;
        mTracker.setScreenName(screenName);
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    /**
     * Sends an event hit with category "Action" and the given action. A null tracker or a null
     * action sends nothing.
     */
    public static void sendAnalyticsAction(Activity activity, String action) {
        Tracker mTracker = ((GroupWatcherApplication) activity.getApplication()).getDefaultTracker();
        if (mTracker == null || action == null)
            return;
        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("Action")
                .setAction(action)
                .build());
    }

    /**
     * Hides the keyboard through the focused view's window token. A null activity or no focused
     * view does nothing.
     */
    public static void tryCloseSoftKeyboard(Activity a) {
        if (a == null)
            return;
        View v = a.getCurrentFocus();
        if (v == null)
            return;
        InputMethodManager inputManager = (InputMethodManager) a.getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    /**
     * Asks the input method to show the keyboard for the focused view, with flags 0. A null
     * activity or no focused view does nothing.
     */
    public static void tryOpenSoftKeyboard(Activity a) {
        if (a == null)
            return;
        View v = a.getCurrentFocus();
        if (v == null)
            return;
        InputMethodManager inputManager = (InputMethodManager) a.getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.showSoftInput(v, 0);
    }

    /**
     * Both overloads build the same dialog, one for an Activity and one for a Fragment. The
     * rationale and labels come from the injected string fields, so this must be called on the
     * ActivityHelpers_ instance.
     */
    public void showImagePermissionDeniedPermanentDialog(final Activity activity, final DialogInterface.OnClickListener listener) {
        showImagePermissionDeniedPermanentDialogBuilder(new AppSettingsDialog.Builder(activity)
                .setRationale(app_requires_write_external_storage), listener)
                .show();
    }

    public void showImagePermissionDeniedPermanentDialog(final Fragment frag, final DialogInterface.OnClickListener listener) {
        showImagePermissionDeniedPermanentDialogBuilder(new AppSettingsDialog.Builder(frag)
                .setRationale(app_requires_write_external_storage), listener)
                .show();
    }

    /**
     * Adds title, button labels and request code 160 to the builder and returns the built dialog.
     * That code reaches onActivityResult of the activity or fragment. listener only handles the
     * negative "don't show" button.
     */
    private AppSettingsDialog showImagePermissionDeniedPermanentDialogBuilder(final AppSettingsDialog.Builder builder, final DialogInterface.OnClickListener listener) {
        return builder
                .setTitle(need_permission_images)
                .setPositiveButton(action_settings)
                .setNegativeButton(dont_show, listener)
                .setRequestCode(160)
                .build();
    }

    /**
     * From Android N on, the four-argument call with FROM_HTML_MODE_LEGACY is used; older versions
     * use the three-argument form. Neither passes an image getter.
     */
    public Spanned fromHtml(String html, Html.TagHandler tagHandler) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY, null, tagHandler);
        else
            return Html.fromHtml(html, null, tagHandler);
    }

    /**
     * Before Jelly Bean (API 16) only removeGlobalOnLayoutListener exists; newer versions use
     * removeOnGlobalLayoutListener.
     */
    public void removeOnGlobalLayoutListener(final ViewTreeObserver target, ViewTreeObserver.OnGlobalLayoutListener victim) {

        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
            target.removeGlobalOnLayoutListener(victim);
        } else {
            target.removeOnGlobalLayoutListener(victim);
        }
    }
}
