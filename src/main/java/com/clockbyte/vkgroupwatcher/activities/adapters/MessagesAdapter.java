/*
 * Feeds found messages to a RecyclerView, choosing a text-only or a photo row for each message,
 * and filters them by watcher id and by text. InitialItems holds every message given through
 * updateData and addNewMessages, while Items holds what is shown. With no filter set, data goes
 * straight into Items. Otherwise the single Filter rebuilds the list from InitialItems on its
 * worker and posts it to the main thread into updateDataInternal, which raises a "Count" change
 * and refreshes the list. Changing the filter fields has no effect until the next updateData,
 * addNewMessages or getFilter().filter call.
 */
package com.clockbyte.vkgroupwatcher.activities.adapters;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;

import com.clockbyte.vkgroupwatcher.IPropertyChanged;
import com.clockbyte.vkgroupwatcher.PropertyChangedEventSource;
import com.clockbyte.vkgroupwatcher.activities.ActivityHelpers_;
import com.clockbyte.vkgroupwatcher.common.StringExtensions;
import com.clockbyte.vkgroupwatcher.model.FoundMessage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;
import org.androidannotations.annotations.SupposeUiThread;

@EBean
public class MessagesAdapter
        extends RecyclerView.Adapter<RecyclerView.ViewHolder>
        implements Filterable, IPropertyChanged {

    /**
     * null means no watcher filter; otherwise only messages whose watcher id equals this value are
     * shown.
     */
    private Long FilterWatcherId;
    /**
     * Text filter, where null or empty means none. Updates pass it as the constraint when they run
     * the filter.
     */
    private String NameFilter;

    public MessagesAdapter()
    {
        super();
        // Stable ids come from message ids in getItemId, so each shown message needs a distinct
        // id.
        setHasStableIds(true);
    }

    @RootContext
    Context Context;

    /**
     * volatile because performFiltering reads InitialItems on the filter thread. Updates assign a
     * new list to it instead of editing the old one.
     */
    private volatile List<FoundMessage> InitialItems = new ArrayList<>();
    private volatile List<FoundMessage> Items = new ArrayList<>();

    /**
     * Main-looper handler that moves filter results back to the UI thread.
     */
    private Handler handler_ = new Handler(Looper.getMainLooper());

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // viewType comes from getItemViewType; any other value yields a null holder.
        switch (viewType) {
            case MessagesAdapterItemTypes.MSG_TEXT:
                return new ViewWrapper<>(MessageListViewItem_.build(Context));
            case MessagesAdapterItemTypes.MSG_FULL:
                return new ViewWrapper<>(MessageListViewFullItem_.build(Context));
            default: return null;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((MessageListViewItemBase) holder.itemView).bind(getItem(position));
    }

    @Override
    public int getItemViewType(int position) {
        // Messages with photo attachments get the full row, and all others get the text row.
        return getItem(position).hasAttachmentsWithPhoto()? MessagesAdapterItemTypes.MSG_FULL : MessagesAdapterItemTypes.MSG_TEXT;
    }

    @Override
    public int getItemCount() {
        return Items.size();
    }

    public FoundMessage getItem(int position) {
        return Items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return getItem(position).getId();
    }

    @SupposeUiThread
    public void updateData(Collection<FoundMessage> data) {
        // The copy keeps later changes to the caller's collection out of the adapter.
        InitialItems = new ArrayList<>(data);
        if(StringExtensions.isNullOrEmpty(getNameFilter()) && (getFilterWatcherId() == null))
            updateDataInternal(data);
        else
            getFilter().filter(getNameFilter());
    }

    @SupposeUiThread
    protected void updateDataInternal(Collection<FoundMessage> data)
    {
        try {
            Items = new ArrayList<>(data);
            raisePropertyChanged("Count");
            notifyDataSetChanged();
        }
        catch (OutOfMemoryError e)
        {
            // keep the current list when memory runs out
        }
    }

    @SupposeUiThread
    public void addNewMessages(ArrayList<FoundMessage> newMessages)
    {
        if(newMessages == null || newMessages.size() == 0)
            return;

        try {
            // New messages are prepended to both lists. When a filter is set, Items is rebuilt by
            // the filter instead. InitialItems is replaced, not changed, as a running filter may
            // be reading it.
            List<FoundMessage> all = new ArrayList<>(newMessages);
            all.addAll(InitialItems);
            InitialItems = all;

            if (StringExtensions.isNullOrEmpty(getNameFilter()) && (getFilterWatcherId() == null)) {
                // The batch is inserted at index 0 in the order given, so it sits on top unsorted.
                Items.addAll(0, newMessages);
                raisePropertyChanged("Count");
                notifyDataSetChanged();
            } else
                getFilter().filter(getNameFilter());
        }
        catch (OutOfMemoryError e)
        {
            // keep the current list when memory runs out
        }
    }

    private Filter filter;

    /**
     * One filter serves every request, so a newer request replaces a pending one and results keep
     * their order.
     */
    @Override
    public Filter getFilter() {
        if (filter == null) filter = new Filter() {
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // For an empty constraint with no watcher filter, InitialItems is shown directly
                // and the computed results are ignored.
                if((constraint == null || constraint.length() == 0)
                        && getFilterWatcherId() == null){
                    // This calls the Filter's own updateData below, not the adapter's, so
                    // InitialItems is not reassigned.
                    updateData(InitialItems);
                }
                else
                    updateData((List<FoundMessage>) results.values);
            }

            private void updateData(final List<FoundMessage> values) {
                // Posting to the main-looper handler runs updateDataInternal on the UI thread, as
                // its thread check requires.
                handler_.post(new Runnable() {
                    @Override
                    public void run() {
                        updateDataInternal(values);
                    }
                });
            }

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();
                ArrayList<FoundMessage> filtered = new ArrayList<>();
                ArrayList<FoundMessage> filteredWatcher = new ArrayList<>();
                // The reference is read once, so if InitialItems is replaced at the same time, the
                // list used by this pass does not change.
                List<FoundMessage> sourceList = InitialItems;

                if(getFilterWatcherId() != null) {
                    for (FoundMessage p : sourceList) {
                        // Example: with FilterWatcherId 7, only messages whose getWatcherId()
                        // returns 7 go on to the text step.
                        if (p.getWatcherId() == getFilterWatcherId().longValue())
                            filteredWatcher.add(p);
                    }
                }
                else
                    filteredWatcher = new ArrayList<>(sourceList);

                if (constraint != null && constraint.length() > 0) {
                    // Case is folded in the default locale on both sides, and matching runs on the
                    // message text after HTML conversion, so "sale" matches "<b>Big Sale</b>".
                    String t = constraint.toString().toLowerCase(Locale.getDefault());
                    for (FoundMessage p : filteredWatcher)
                        if (ActivityHelpers_.getInstance_(Context).fromHtml(p.getText(), null).toString().toLowerCase(Locale.getDefault())
                                .contains(t))
                            filtered.add(p);
                }
                else
                    filtered = filteredWatcher;

                results.count = filtered.size();
                results.values = filtered;
                return results;
            }
        };
        return filter;
    }

    public final transient PropertyChangedEventSource OnPropertyChanged
            = new PropertyChangedEventSource();

    @Override
    public void raisePropertyChanged(String propertyName) {
        OnPropertyChanged.raiseEvent(this, propertyName);
    }

    public void sort()
    {
        // Sorts only Items, in place, and raises no Count change because the size is unchanged.
        // InitialItems keeps its order, so the next update or filter pass loses this sorting.
        Collections.sort(Items, Comparator);
        notifyDataSetChanged();
    }

    final Comparator<FoundMessage> Comparator = new Comparator<FoundMessage>() {
        @Override
        public int compare(FoundMessage a, FoundMessage b) {
            long aD = a.getDate();
            long bD = b.getDate();
            // Newest first: a larger date sorts earlier. Dates 200 and 100 give -1, which puts 200
            // before 100.
            return aD > bD? -1 : aD < bD? 1 : 0;
        }
    };

    public Long getFilterWatcherId() {
        return FilterWatcherId;
    }

    /**
     * Does not run the filter again; call updateData or getFilter().filter afterwards.
     */
    public void setFilterWatcherId(Long filterWatcherId) {
        FilterWatcherId = filterWatcherId;
    }

    public String getNameFilter() {
        return NameFilter;
    }

    public void setNameFilter(String nameFilter) {
        NameFilter = nameFilter;
    }

}
