/*
 * Builds a LoadIndicator tied to a context and fills its message text from that context's
 * resources. Rebinding replaces the context and loads the text again.
 */
package com.clockbyte.vkgroupwatcher.activities;

import android.content.Context;
import android.content.res.Resources;

import com.clockbyte.vkgroupwatcher.R;

public final class LoadIndicator_
    extends LoadIndicator
{

    private Context context_;

    private LoadIndicator_(Context context) {
        context_ = context;
        init_();
    }

    /**
     * Each call returns a new instance, so counts and dialogs are not shared between callers.
     */
    public static LoadIndicator_ getInstance_(Context context) {
        return new LoadIndicator_(context);
    }

    private void init_() {
        Resources resources_ = context_.getResources();
        IndicatorActivity = resources_.getString(R.string.indicator_activity);
    }

    /**
     * Only the message text is reloaded; a dialog that already exists stays tied to the activity
     * it was built for.
     */
    public void rebind(Context context) {
        context_ = context;
        init_();
    }

}
