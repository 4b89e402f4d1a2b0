// Stand-in for the admobadapter library's AdmobBannerRecyclerAdapterWrapper (not published where
// it can be had; the ad service is not rebuilt). Own code written from MessagesFragment's calls: a
// RecyclerView adapter that shows every row of the adapter it wraps and puts a row holding a
// stand-in AdView first after firstAdIndex rows, then after every noOfDataBetweenAds rows, at most
// limitOfAds times.
package com.clockbyte.admobadapter.bannerads;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.List;

public class AdmobBannerRecyclerAdapterWrapper extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final Context context;
    private final RecyclerView.Adapter<RecyclerView.ViewHolder> adapter;
    private final String adUnitId;
    private final int limitOfAds;
    private final int firstAdIndex;
    private final int noOfDataBetweenAds;
    private final int adViewType;
    private final BannerAdViewWrappingStrategyBase wrappingStrategy;
    private final List<AdViewHolder> adHolders = new ArrayList<>();

    private final RecyclerView.AdapterDataObserver observer = new RecyclerView.AdapterDataObserver() {
        // Any change moves the ad rows, so every change is passed on as a whole.
        @Override
        public void onChanged() {
            notifyDataSetChanged();
        }

        @Override
        public void onItemRangeChanged(int positionStart, int itemCount) {
            notifyDataSetChanged();
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            notifyDataSetChanged();
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            notifyDataSetChanged();
        }

        @Override
        public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
            notifyDataSetChanged();
        }
    };

    private AdmobBannerRecyclerAdapterWrapper(Builder builder) {
        context = builder.context;
        adapter = builder.adapter;
        adUnitId = builder.adUnitId;
        limitOfAds = builder.limitOfAds;
        firstAdIndex = builder.firstAdIndex;
        noOfDataBetweenAds = builder.noOfDataBetweenAds;
        adViewType = builder.viewTypeBiggestSource + 1;
        wrappingStrategy = builder.wrappingStrategy;
        setHasStableIds(adapter.hasStableIds());
        adapter.registerAdapterDataObserver(observer);
    }

    public static Builder builder(Context context) {
        return new Builder(context);
    }

    public RecyclerView.Adapter<RecyclerView.ViewHolder> getAdapter() {
        return adapter;
    }

    /**
     * Stops following the wrapped adapter and takes the ads out of their rows.
     */
    public void release() {
        adapter.unregisterAdapterDataObserver(observer);
        for (AdViewHolder holder : adHolders)
            wrappingStrategy.recycleAdViewWrapper((ViewGroup) holder.itemView, holder.adView);
        adHolders.clear();
    }

    private int getAdCount() {
        int count = adapter.getItemCount();
        if (count == 0 || count < firstAdIndex) return 0;
        return Math.min(limitOfAds, 1 + (count - firstAdIndex) / noOfDataBetweenAds);
    }

    private boolean isAdPosition(int position) {
        int offset = position - firstAdIndex;
        return offset >= 0 && offset % (noOfDataBetweenAds + 1) == 0
                && offset / (noOfDataBetweenAds + 1) < getAdCount();
    }

    /**
     * The wrapped adapter's position of a row that is not an ad.
     */
    private int getDataPosition(int position) {
        int offset = position - firstAdIndex;
        int adsBefore = offset <= 0 ? 0 : Math.min(getAdCount(), 1 + (offset - 1) / (noOfDataBetweenAds + 1));
        return position - adsBefore;
    }

    @Override
    public int getItemCount() {
        return adapter.getItemCount() + getAdCount();
    }

    @Override
    public int getItemViewType(int position) {
        return isAdPosition(position) ? adViewType : adapter.getItemViewType(getDataPosition(position));
    }

    @Override
    public long getItemId(int position) {
        // Ad rows take negative ids, apart from the wrapped adapter's.
        if (isAdPosition(position))
            return -1 - (position - firstAdIndex) / (noOfDataBetweenAds + 1);
        return adapter.getItemId(getDataPosition(position));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType != adViewType)
            return adapter.onCreateViewHolder(parent, viewType);
        ViewGroup wrapper = wrappingStrategy.getAdViewWrapper(parent);
        AdView adView = new AdView(context);
        adView.setAdUnitId(adUnitId);
        wrappingStrategy.addAdViewToWrapper(wrapper, adView);
        AdViewHolder holder = new AdViewHolder(wrapper, adView);
        adHolders.add(holder);
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (!(holder instanceof AdViewHolder))
            adapter.onBindViewHolder(holder, getDataPosition(position));
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        if (!(holder instanceof AdViewHolder))
            adapter.onViewRecycled(holder);
    }

    private static final class AdViewHolder extends RecyclerView.ViewHolder {
        final AdView adView;

        AdViewHolder(ViewGroup wrapper, AdView adView) {
            super(wrapper);
            this.adView = adView;
        }
    }

    public static final class Builder {
        private final Context context;
        private RecyclerView.Adapter<RecyclerView.ViewHolder> adapter;
        private String adUnitId;
        private int limitOfAds;
        private int firstAdIndex;
        private int noOfDataBetweenAds;
        private int viewTypeBiggestSource;
        private BannerAdViewWrappingStrategyBase wrappingStrategy;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder setSingleAdUnitId(String adUnitId) {
            this.adUnitId = adUnitId;
            return this;
        }

        public Builder setAdapter(RecyclerView.Adapter<RecyclerView.ViewHolder> adapter) {
            this.adapter = adapter;
            return this;
        }

        public Builder setLimitOfAds(int limitOfAds) {
            this.limitOfAds = limitOfAds;
            return this;
        }

        /**
         * How many rows of the wrapped adapter come before the first ad.
         */
        public Builder setFirstAdIndex(int firstAdIndex) {
            this.firstAdIndex = firstAdIndex;
            return this;
        }

        /**
         * How many rows of the wrapped adapter come between two ads.
         */
        public Builder setNoOfDataBetweenAds(int noOfDataBetweenAds) {
            this.noOfDataBetweenAds = noOfDataBetweenAds;
            return this;
        }

        /**
         * The largest view type of the wrapped adapter; ad rows take the next one.
         */
        public Builder setViewTypeBiggestSource(int viewTypeBiggestSource) {
            this.viewTypeBiggestSource = viewTypeBiggestSource;
            return this;
        }

        public Builder setAdViewWrappingStrategy(BannerAdViewWrappingStrategyBase wrappingStrategy) {
            this.wrappingStrategy = wrappingStrategy;
            return this;
        }

        public AdmobBannerRecyclerAdapterWrapper build() {
            return new AdmobBannerRecyclerAdapterWrapper(this);
        }
    }
}
