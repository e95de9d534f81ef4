/*
 * Request for a poll load that carries the read token GetPollApi passes to getPollResult, next to
 * the id and detail-view flag.
 */
package com.elnovik.features.soapbox.api;

import com.elnovik.data.ViewModelApiRequest;

public class PollModelApiRequest extends ViewModelApiRequest {
    public String readToken;

    public PollModelApiRequest(String readToken, long id, boolean isDetailView) {
        super(id, isDetailView);
        this.readToken = readToken;
    }
}
