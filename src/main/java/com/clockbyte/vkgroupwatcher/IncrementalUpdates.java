/*
 * Brings stored preferences and old caches forward from the version saved in CommonPref to
 * CURRENT_VERSION, one step at a time. Update is the only entry point. It runs each private step
 * only when the saved version equals that step's starting version, then saves the step's target
 * version. For example, a saved 14 runs the 14-to-17 and 17-to-18 steps and then saves 47. If any
 * step throws, every CommonPref value is cleared, including the version.
 */
package com.clockbyte.vkgroupwatcher;

import android.content.Context;
import android.content.SharedPreferences;

import com.clockbyte.vkgroupwatcher.common.CbLog;
import com.clockbyte.vkgroupwatcher.database.WatcherRepo;
import com.clockbyte.vkgroupwatcher.io.FileCache;
import com.clockbyte.vkgroupwatcher.io.IFileCache;
import com.clockbyte.vkgroupwatcher.io.FileUtils;

import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;
import org.androidannotations.annotations.sharedpreferences.Pref;

@EBean
public class IncrementalUpdates {
    public final static String TAG = "PreferenceUpdates";

    private static final String CLEAN_INTERVAL = "cleanInterval";

    // preferences version this build migrates up to
    private static final int CURRENT_VERSION = 47;

    @Pref
    CommonPref_ CommonPref;

    @RootContext
    protected Context context;


    public void Update() {
        try {
            // A missing version reads as 0, so a fresh install runs the first step as well.
            int version = CommonPref.version().getOr(0);
            if (CURRENT_VERSION == version) return;
            if (version < 14) {
                UpdateCleanIntervalType_1_14();
                new WatcherRepo(context, false).close();
                CommonPref.version().put(14);
                // The local version is updated too, so the next if in the chain picks up where
                // this step ended.
                version = 14;
            }
            if (version == 14) {
                Update_14_17();
                CommonPref.version().put(17);
                version = 17;
            }
            if (version == 17) {
                Update_17_18();
                CommonPref.version().put(18);
            }
            // Any version not already handled by a step, such as 18, is set straight to the
            // current one.
            CommonPref.version().put(CURRENT_VERSION);
        } catch (Throwable ex) {
            // Clearing removes the saved version as well, so the next Update call starts again
            // from 0 and runs every step.
            CommonPref.clear();
            CbLog.i(TAG, "CommonPref has been reset");
        }
    }

    /**
     * Turns the cleanInterval value, stored as a string, into an int under the same key. A missing
     * key parses the default "6". If the text can't be parsed, or the stored value is not a string
     * (getString then throws ClassCastException), 6 is written instead.
     */
    private void UpdateCleanIntervalType_1_14() throws ClassCastException {
        // Reads the raw "CommonPref" file so the old string value can be replaced by an int under
        // the same key.
        final SharedPreferences pref = context.getSharedPreferences("CommonPref", Context.MODE_PRIVATE);
        try {
            int cleanIntervalValue = Integer.parseInt(pref.getString(CLEAN_INTERVAL, "6"));
            pref.edit().putInt(CLEAN_INTERVAL, cleanIntervalValue).apply();
            CbLog.i(TAG, "cleanIntervalValue type changed to integer");
        } catch (Throwable throwable) {
            CbLog.e(TAG, "Cant parse previous string value of cleanIntervalValue", throwable);
            pref.edit().putInt(CLEAN_INTERVAL, 6).apply();
        }
    }

    private void Update_14_17() {
        IFileCache fileCache = FileCache.create(context);
        fileCache.clear();
    }

    /**
     * Only runs when external storage is mounted. It deletes each direct entry of the
     * VkGroupWatcherImages_cache folder, then the folder itself, and then asks FileUtils to
     * refresh media for that path.
     */
    private void Update_17_18() {

        if (android.os.Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED)) {
            java.io.File file = new java.io.File(android.os.Environment.getExternalStorageDirectory(), "VkGroupWatcherImages_cache");
            if (file.exists()) {
                for (String filename : file.list()) {
                    new java.io.File(file, filename).delete();
                }
                file.delete();

                FileUtils.refreshMedia(context, file.getAbsolutePath());
            }
        }
    }
}
