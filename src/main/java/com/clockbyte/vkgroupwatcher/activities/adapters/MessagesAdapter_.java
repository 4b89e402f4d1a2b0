/*
 * Concrete MessagesAdapter created through getInstance_, which stores the given context and copies
 * it into the inherited Context field; rebind swaps that context later. Its overrides of the three
 * list-updating methods check that the caller is on the UI thread before delegating to
 * MessagesAdapter.
 */
package com.clockbyte.vkgroupwatcher.activities.adapters;

import android.content.Context;

import com.clockbyte.vkgroupwatcher.model.FoundMessage;

import java.util.ArrayList;
import java.util.Collection;

import org.androidannotations.api.BackgroundExecutor;

public final class MessagesAdapter_ extends MessagesAdapter {
    private Context context_;

    private MessagesAdapter_(Context context) {
        context_ = context;
        init_();
    }

    public static MessagesAdapter_ getInstance_(Context context) {
        // Each call creates a new adapter with empty lists; there is no shared instance.
        return new MessagesAdapter_(context);
    }

    private void init_() {
        Context = context_;
    }

    public void rebind(Context context) {
        context_ = context;
        init_();
    }

    @Override
    public void updateData(Collection<FoundMessage> data) {
        BackgroundExecutor.checkUiThread();
        super.updateData(data);
    }

    @Override
    protected void updateDataInternal(Collection<FoundMessage> data) {
        BackgroundExecutor.checkUiThread();
        super.updateDataInternal(data);
    }

    @Override
    public void addNewMessages(ArrayList<FoundMessage> newMessages) {
        BackgroundExecutor.checkUiThread();
        super.addNewMessages(newMessages);
    }
}
