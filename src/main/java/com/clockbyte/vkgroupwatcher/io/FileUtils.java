/*
 * Asks Android to index a file so that it appears in gallery apps. On API 14 and up it calls
 * MediaScannerConnection.scanFile and logs the result. On older versions it broadcasts
 * ACTION_MEDIA_MOUNTED with a file URI for the path.
 */
package com.clockbyte.vkgroupwatcher.io;

import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;

import com.clockbyte.vkgroupwatcher.common.CbLog;

public final class FileUtils {
    private static final String TAG = "FileUtils";

    public static void refreshMedia(Context context, String filepath){
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.ICE_CREAM_SANDWICH){ // > 3.2
            CbLog.i(TAG, " >= " + Build.VERSION_CODES.ICE_CREAM_SANDWICH);
            MediaScannerConnection.scanFile(context,
                    new String[] { filepath }, null,
                    new MediaScannerConnection.OnScanCompletedListener() {
                        public void onScanCompleted(String path, Uri uri) {
                            CbLog.i(TAG, "Scanned " + path + ":");
                            CbLog.i(TAG, "-> uri=" + uri);
                        }
                    });
        }
        else {
            CbLog.i(TAG, " < " + Build.VERSION_CODES.ICE_CREAM_SANDWICH);
            context.sendBroadcast(new Intent(
                    Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + filepath)));
        }
    }
}
