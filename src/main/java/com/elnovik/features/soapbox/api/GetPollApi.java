/*
 * Loads one poll with its vote results from NetworkService.getPollResult, using the read token
 * carried by PollModelApiRequest. The poll is wrapped in a SoapboxViewModel whose entry gets a
 * fresh PollResult holding the token and the votes. For detail views the poll's comments are
 * fetched and stored in CommentsManager. The built model is written to the DataManager cache,
 * which getFromCache reads back by poll type, topic and id.
 */
package com.elnovik.features.soapbox.api;

import android.content.Context;

import com.elnovik.connection.NetworkService;
import com.elnovik.data.CacheableApi;
import com.elnovik.data.DataManager;
import com.elnovik.features.comments.api.CommentsResponse;
import com.elnovik.features.soapbox.PollResult;
import com.elnovik.features.soapbox.SoapboxEntry;
import com.elnovik.features.soapbox.SoapboxManager;
import com.elnovik.features.soapbox.SoapboxPoll;
import com.elnovik.features.soapbox.SoapboxViewModel;
import com.elnovik.model.SoapboxComments;
import com.elnovik.social.CommentsManager;

import io.reactivex.Observable;

public class GetPollApi extends CacheableApi<SoapboxViewModel<SoapboxPoll>, PollModelApiRequest> {
    NetworkService ns;
    SoapboxManager soapboxManager;

    public GetPollApi(Context context, SoapboxViewModel<SoapboxPoll> from, NetworkService ns, SoapboxManager soapboxManager) {
        super(context, from);
        this.ns = ns;
        this.soapboxManager = soapboxManager;
    }

    @Override
    protected void cache(SoapboxViewModel<SoapboxPoll> viewModel, PollModelApiRequest model) {
        DataManager.getInstance().storeSoapboxViewModel(viewModel);
    }

    @Override
    protected SoapboxViewModel<SoapboxPoll> getFromCache(PollModelApiRequest model) {
        return DataManager.getInstance().getSoapboxViewModel(SoapboxEntry.TYPE_POLL, model.topic, model.id);
    }

    @Override
    protected Observable<SoapboxViewModel<SoapboxPoll>> getFromNetwork(PollModelApiRequest model) {
        // There is no observeOn here, unlike GetAnswerApi, so the blocking comment fetch below
        // runs on whatever thread delivers getPollResult's result.
        return ns.getPollResult(model.id, model.readToken).map(pollResponse -> {
                    SoapboxViewModel<SoapboxPoll> result = SoapboxViewModel.create(pollResponse.poll);

                    // A new PollResult is built on each network load and replaces any result on
                    // the deserialized poll. It copies the request's read token and the response's
                    // votes.
                    result.entry.pollResult = new PollResult();
                    result.entry.pollResult.readToken = model.readToken;
                    result.entry.pollResult.votes = pollResponse.votes;

                    if (model.isDetailView) {
                        CommentsManager commentsManager = CommentsManager.getInstance(context);
                        CommentsResponse commentResponse  = ns.communityGetComments(SoapboxApiHelper.create(SoapboxEntry.TYPE_POLL).getNamedType(), model.id).blockingGet();
                        SoapboxComments comments = new SoapboxComments(commentResponse.comments);
                        comments.assureFlatten();
                        // Flatten, filter and store in that order, with 2 as this loader's value.
                        comments.filter(commentsManager, 2);
                        commentsManager.addSoapboxComments(comments, model.id, 2);
                    }

                    // Caching happens inside the map, so it runs only after the poll and, for
                    // detail views, the comments have both loaded without error.
                    cache(result, model);
                    return result;
                }
        ).toObservable();
    }
}
