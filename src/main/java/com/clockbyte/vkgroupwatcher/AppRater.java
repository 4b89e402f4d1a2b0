/*
 * Decides when to offer a rate-the-app prompt and builds that prompt as a plain Dialog.
 * app_launched is meant to run once per launch: it bumps a launch counter and records the first
 * launch time in the "apprater" preferences, then calls showRateDialog once both thresholds are
 * met. The dialog's three buttons write back through that same editor. They either stop the prompt
 * for good or reset the launch counter.
 */
package com.clockbyte.vkgroupwatcher;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

public class AppRater {
    public final static String APPRATER_PREF = "apprater";
    private final static String DATE_FIRSTLAUNCH_PREF = "date_firstlaunch";
    private final static String LAUNCH_COUNT_PREF = "launch_count";
    private final static String DONTSHOWAGAIN_PREF = "dontshowagain";

    private static final String APP_PNAME = "com.clockbyte.vkgroupwatcher";
    /**
     * The day count is multiplied out in int arithmetic below, so 14 days gives 1,209,600,000 ms.
     * Any value above 24 would exceed Integer.MAX_VALUE.
     */
    private static final int DAYS_UNTIL_PROMPT = 14;
    private static final int LAUNCHES_UNTIL_PROMPT = 14;

    public static void app_launched(Context mContext) {
        SharedPreferences prefs = mContext.getSharedPreferences(APPRATER_PREF, 0);

        // Once the user has picked rate or no thanks, launches are no longer counted.
        if (prefs.getBoolean(DONTSHOWAGAIN_PREF, false)) {
            return;
        }

        SharedPreferences.Editor editor = prefs.edit();

        // Increment launch counter
        long launch_count = prefs.getLong(LAUNCH_COUNT_PREF, 0) + 1;
        editor.putLong(LAUNCH_COUNT_PREF, launch_count);

        // Get date of first launch
        Long date_firstLaunch = prefs.getLong(DATE_FIRSTLAUNCH_PREF, 0);
        // Zero means no date is stored yet, so only the first counted launch records the time.
        if (date_firstLaunch == 0) {
            date_firstLaunch = System.currentTimeMillis();
            editor.putLong(DATE_FIRSTLAUNCH_PREF, date_firstLaunch);
        }

        // Both conditions must hold, so a fourteenth launch on day 10 shows nothing. After both
        // are met, the dialog appears on every launch until a button changes the stored values.
        if (launch_count >= LAUNCHES_UNTIL_PROMPT) {
            if (System.currentTimeMillis() >= date_firstLaunch +
                    (DAYS_UNTIL_PROMPT * 24 * 60 * 60 * 1000)) {
                showRateDialog(mContext, editor);
            }
        }

        // show() does not block, so this commit saves the counter before the user chooses
        // anything. The buttons later commit their own change through the same editor.
        editor.commit();
    }

    /**
     * Can be called on its own with a null editor. In that case the buttons only close the dialog
     * and nothing is stored.
     */
    public static void showRateDialog(final Context mContext, final SharedPreferences.Editor editor) {

        String appName = mContext.getResources().getString(R.string.app_name);

        final Dialog dialog = new Dialog(mContext);

        dialog.setTitle (String.format (Locale.getDefault (),
                                        mContext.getString (R.string.rate_format),
                                        appName));

        LinearLayout ll = new LinearLayout(mContext);
        ll.setPadding(30, 30, 30, 30);
        ll.setOrientation(LinearLayout.VERTICAL);

        TextView tv = new TextView(mContext);
        tv.setMaxLines(10);
        tv.setText(String.format (Locale.getDefault(),
                                  mContext.getString (R.string.rater_text),
                                  appName));
        tv.setWidth(240);
        tv.setPadding(4, 0, 4, 10);
        ll.addView(tv);

        Button b1 = new Button(mContext);
        b1.setText(String.format (Locale.getDefault(),
                                  mContext.getString (R.string.rate_format),
                                  appName));
        b1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the store page for the fixed package name via the market scheme. If no app
                // handles that URI nothing starts, yet the prompt is still turned off.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + APP_PNAME));

                if (intent.resolveActivity(mContext.getPackageManager()) != null) {
                    mContext.startActivity (intent);
                }

                dialog.dismiss();

                if (editor != null) {
                    editor.putBoolean(DONTSHOWAGAIN_PREF, true);
                    editor.commit();
                }
            }
        });
        ll.addView(b1);

        Button b2 = new Button(mContext);
        b2.setText(R.string.remind_later);
        b2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (editor != null) {
                    // Only the counter is reset and the first-launch time is kept. The day
                    // condition therefore stays met, and the prompt returns after fourteen more
                    // launches.
                    editor.putLong(LAUNCH_COUNT_PREF, 0);
                    editor.commit();
                }
                dialog.dismiss();
            }
        });
        ll.addView(b2);

        Button b3 = new Button(mContext);
        b3.setText(R.string.no_thanks);
        b3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (editor != null) {
                    editor.putBoolean(DONTSHOWAGAIN_PREF, true);
                    editor.commit();
                }
                dialog.dismiss();
            }
        });
        ll.addView(b3);

        dialog.setContentView(ll);
        dialog.show();
    }

}
