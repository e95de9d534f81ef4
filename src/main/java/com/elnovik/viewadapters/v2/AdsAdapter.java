/*
 * Extends BaseRecyclerViewAdapter with native ad placement, run by an AdAdapterDelegate for a list
 * of AdConsumerV2 objects. setModels, addModels and any removal that succeeds mark ad positions as
 * stale. A data observer then calls fillAds on the next range insert or remove, which clears the
 * mark when consumers exist. init must run before the ad methods, since adAdapterDelegate is null
 * until then.
 */
package com.elnovik.viewadapters.v2;

import android.content.Context;

import androidx.recyclerview.widget.RecyclerView;

import com.elnovik.nfa.AdConsumerV2;
import com.elnovik.utilities.Predicate;
import com.elnovik.viewadapters.v2.ads.AdAdapterDelegate;
import com.elnovik.viewadapters.v2.ads.AdAdapterV2;
import com.elnovik.viewadapters.v2.ads.NativeAd;
import com.elnovik.viewadapters.v2.recyclermodels.NativeAdModel;
import com.elnovik.viewadapters.v2.recyclermodels.RecyclerViewModel;

import java.util.List;

public class AdsAdapter extends BaseRecyclerViewAdapter implements AdAdapterV2 {

    private final List<AdConsumerV2> adConsumers;
    private AdAdapterDelegate adAdapterDelegate;
    /**
     * True while ads need placing again; set by the model mutators and cleared at the start of
     * fillAds.
     */
    private boolean adPositionsChanged;
    private int lastAdPosition;

    public AdsAdapter(Context context, List<AdConsumerV2> adConsumers) {
        super(context);
        this.adConsumers = adConsumers;
        // Refills only on range insert and remove events and only while the flag is set, so such
        // events with no prior model change leave ads where they are.
        registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                if(adPositionsChanged){
                    fillAds();
                }
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                if(adPositionsChanged){
                    fillAds();
                }
            }
        });
    }

    public void init(){
        adAdapterDelegate = new AdAdapterDelegate(this);
    }

    @Override
    public void onAdConsumed(List<NativeAd> nativeAds) {
        adAdapterDelegate.onAdConsumed(nativeAds, models);
    }

    @Override
    public List<RecyclerViewModel> getAdModels(int adType) {
        return adAdapterDelegate.getAdModels(adType, models);
    }

    @Override
    public void fillAds() {
        if(adConsumers == null || adConsumers.isEmpty()){
            return;
        }
        this.adPositionsChanged = false;
        for(AdConsumerV2 consumer: getConsumers()) {
            if(models.isEmpty()){
                continue;
            }
            adAdapterDelegate.fillAds(context, consumer, models);
        }
    }

    @Override
    public void fillConsumer(AdConsumerV2 newConsumer) {
        if(models.isEmpty()){
            return;
        }
        if(newConsumer == null){
            return;
        }
        adAdapterDelegate.fillAds(context, newConsumer, models);
    }

    @Override
    public List<AdConsumerV2> getConsumers() {
        return adConsumers;
    }



    @Override
    public void setModels(List<RecyclerViewModel> models) {
        adPositionsChanged = true;
        super.setModels(models);
    }

    @Override
    public boolean removeEntries(Predicate<RecyclerViewModel> predicate) {
        // The flag takes the removal's result, so it is true only when an entry was removed, and a
        // removal that finds nothing clears any earlier mark.
        return adPositionsChanged = super.removeEntries(predicate);
    }

    /**
     * Lets a caller replace models without marking ads stale, by passing false.
     */
    public void setModels(List<RecyclerViewModel> models, boolean adPositionsChanged){
        this.adPositionsChanged = adPositionsChanged;
        super.setModels(models);
    }

    @Override
    public void addModels(List<RecyclerViewModel> models) {
        adPositionsChanged = true;
        super.addModels(models);
    }

    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
        super.onViewAttachedToWindow(holder);
        int adapterPosition = holder.getAdapterPosition();
        // Without a position the holder cannot be matched to a model, so it is skipped.
        if(adapterPosition == RecyclerView.NO_POSITION){
            return;
        }
        RecyclerViewModel model = models.get(adapterPosition);
        // Repeats are suppressed only for the same ad position attaching twice in a row: an ad at
        // 5 scrolled out and back reports once, but ads attaching at 5, 12, then 5 report three
        // times.
        if(model instanceof NativeAdModel && lastAdPosition != adapterPosition){
            // With no active consumer nothing is reported and lastAdPosition is kept, so the next
            // attach of that ad tries again.
            if(hasActiveConsumer()) {
                ((NativeAdModel) model).getModel().reportImpressionOpportunityEvent();
                lastAdPosition = adapterPosition;
            }
        }
    }

    private boolean hasActiveConsumer(){
        for(AdConsumerV2 consumer: getConsumers()){
            if(consumer.isActive()){
                return true;
            }
        }
        return false;
    }
}
