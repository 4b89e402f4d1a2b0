/*
 * Counts overlapping operations with one modal progress dialog. Each Show raises the count and
 * shows the dialog if it is not already showing. Each Hide lowers the count, and when the count
 * reaches zero the dialog is dismissed and dropped.
 */
package com.clockbyte.vkgroupwatcher.activities;

import android.app.Activity;
import android.app.ProgressDialog;

import com.clockbyte.vkgroupwatcher.R;
import com.clockbyte.vkgroupwatcher.common.CbLog;

import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.res.StringRes;

@EBean
public class LoadIndicator {

    @StringRes(R.string.indicator_activity)
    protected String IndicatorActivity;

    /**
     * The number of Show calls not yet matched by a Hide.
     */
    private int counterOperations;

    private ProgressDialog progressDialog;

    public void Hide()
    {
        // A Hide without a pending Show is ignored, so the count never goes below zero.
        if (counterOperations > 0) {

            counterOperations--;
            // For example, two Show calls and then two Hide calls: the first Hide leaves 1 and
            // keeps the dialog; the second reaches 0 and dismisses it.
            if (counterOperations <= 0 && progressDialog.isShowing()) {
                try {
                    progressDialog.dismiss();
                } catch (final IllegalArgumentException e) {
                    CbLog.e("com.clockbyte.dogshunter.activities.LoadIndicator::Hide", "error in com.clockbyte.dogshunter.activities.LoadIndicator::Hide", e);
                } catch (final Exception e) {
                    CbLog.e("com.clockbyte.dogshunter.activities.LoadIndicator::Hide", "error in com.clockbyte.dogshunter.activities.LoadIndicator::Hide", e);
                } finally {
                    // Clearing the reference makes the next Show build a new dialog for the
                    // activity it is given.
                    progressDialog = null;
                }
            }
        }
    }

    public void Show(Activity activity)
    {
        //находим корневое активити
        while (activity.getParent() != null) {
            activity = activity.getParent();
        }

        // The count rises even when the dialog is already showing, so every Show needs its own
        // Hide.
        counterOperations++;
        if (progressDialog == null)
            progressDialog = new ProgressDialog(activity);
        if (progressDialog.isShowing())
            return;
        progressDialog.setMessage(IndicatorActivity);
        progressDialog.show();
        // Not cancelable, so the user cannot close the dialog while operations are still counted.
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(false);
    }

}
