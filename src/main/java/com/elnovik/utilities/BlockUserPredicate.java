/*
 * A row matches only when its model is a SoapboxViewModel whose entry's authorNetworkID equals the
 * given id; every other row fails. networkID must not be null, because equals is called on it.
 */
package com.elnovik.utilities;

import com.elnovik.features.soapbox.SoapboxViewModel;
import com.elnovik.viewadapters.v2.recyclermodels.RecyclerViewModel;

/**
 * Matches the rows written by a blocked user (same test as SoapboxAdapter.removeEntriesWithAuthor).
 */
public class BlockUserPredicate implements Predicate<RecyclerViewModel> {

    private final String networkID;

    public BlockUserPredicate(String networkID) {
        this.networkID = networkID;
    }

    @Override
    public boolean apply(RecyclerViewModel model) {
        return (model.getModel() instanceof SoapboxViewModel) &&
                networkID.equals(((SoapboxViewModel) model.getModel()).entry.authorNetworkID);
    }
}
