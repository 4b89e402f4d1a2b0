/*
 * Edit-text preference whose summary is always its stored text; closing the dialog, whether
 * confirmed or cancelled, resets the summary so the screen shows the current value.
 */
package com.clockbyte.vkgroupwatcher.activities;

import android.content.Context;
import android.util.AttributeSet;

public class EditTextPreference extends android.preference.EditTextPreference {

    public EditTextPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        setSummary(getSummary());
    }

    @Override
    public CharSequence getSummary() {
        return getText();
    }
}
