// Stand-in for easypermissions' AppSettingsDialog (the served 3.x is AndroidX only; the app passes
// support-library Fragments). Own code written from ActivityHelpers' calls: a dialog whose positive
// button opens the app's settings screen for a result and whose negative button runs the listener.
package pub.devrel.easypermissions;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.app.Fragment;

public final class AppSettingsDialog {

    private final Activity activity;
    private final Fragment fragment;
    private final String rationale;
    private final String title;
    private final String positiveButton;
    private final String negativeButton;
    private final DialogInterface.OnClickListener negativeListener;
    private final int requestCode;

    private AppSettingsDialog(Builder builder) {
        activity = builder.activity;
        fragment = builder.fragment;
        rationale = builder.rationale;
        title = builder.title;
        positiveButton = builder.positiveButton;
        negativeButton = builder.negativeButton;
        negativeListener = builder.negativeListener;
        requestCode = builder.requestCode;
    }

    /**
     * This stub builds the dialog straight on the host activity; the library opens it from its own
     * holder activity and hands the result back through that.
     */
    public void show() {
        final Activity host = fragment != null ? fragment.getActivity() : activity;
        new AlertDialog.Builder(host)
                .setTitle(title)
                .setMessage(rationale)
                .setCancelable(false)
                .setPositiveButton(positiveButton, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.fromParts("package", host.getPackageName(), null));
                        if (fragment != null) fragment.startActivityForResult(intent, requestCode);
                        else activity.startActivityForResult(intent, requestCode);
                    }
                })
                .setNegativeButton(negativeButton, negativeListener)
                .show();
    }

    public static final class Builder {
        private final Activity activity;
        private final Fragment fragment;
        private String rationale;
        private String title;
        private String positiveButton;
        private String negativeButton;
        private DialogInterface.OnClickListener negativeListener;
        /**
         * A request code left unset stays 0, and a rationale, title or button text left unset
         * stays null; the library's builder fills in its own default code and default texts.
         */
        private int requestCode;

        public Builder(Activity activity) {
            this.activity = activity;
            this.fragment = null;
        }

        public Builder(Fragment fragment) {
            this.activity = null;
            this.fragment = fragment;
        }

        public Builder setRationale(String rationale) {
            this.rationale = rationale;
            return this;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setPositiveButton(String text) {
            this.positiveButton = text;
            return this;
        }

        public Builder setNegativeButton(String text) {
            this.negativeButton = text;
            return this;
        }

        public Builder setNegativeButton(String text, DialogInterface.OnClickListener listener) {
            this.negativeButton = text;
            this.negativeListener = listener;
            return this;
        }

        public Builder setRequestCode(int requestCode) {
            this.requestCode = requestCode;
            return this;
        }

        public AppSettingsDialog build() {
            return new AppSettingsDialog(this);
        }
    }
}
