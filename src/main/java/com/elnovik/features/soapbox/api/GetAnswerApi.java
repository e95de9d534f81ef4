/*
 * Loads one answer to a soapbox question without any answer endpoint. The parent question is
 * fetched through the injected GetQuestionApi, and its answer list is searched for the requested
 * id. Results are stored in and read from the DataManager singleton, keyed by answer type, topic
 * and id. For detail views the answer's comments are also fetched and handed to CommentsManager
 * before the result is cached.
 */
package com.elnovik.features.soapbox.api;

import android.content.Context;

import com.elnovik.connection.NetworkService;
import com.elnovik.data.CacheableApi;
import com.elnovik.data.DataManager;
import com.elnovik.data.ViewModelApiRequest;
import com.elnovik.features.comments.api.CommentsResponse;
import com.elnovik.features.soapbox.SoapboxAnswer;
import com.elnovik.features.soapbox.SoapboxEntry;
import com.elnovik.features.soapbox.SoapboxViewModel;
import com.elnovik.model.SoapboxComments;
import com.elnovik.social.CommentsManager;

import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;

public class GetAnswerApi extends CacheableApi<SoapboxViewModel<SoapboxAnswer>, ViewModelApiRequest> {

    private final NetworkService ns;
    private final GetQuestionApi getQuestionApi;

    public GetAnswerApi(Context context, SoapboxViewModel<SoapboxAnswer> from, NetworkService ns, GetQuestionApi getQuestionApi) {
        super(context, from);
        this.ns = ns;
        this.getQuestionApi = getQuestionApi;
    }

    @Override
    protected void cache(SoapboxViewModel<SoapboxAnswer> viewModel, ViewModelApiRequest model) {
        DataManager.getInstance().storeSoapboxViewModel(viewModel);
    }

    @Override
    protected SoapboxViewModel<SoapboxAnswer> getFromCache(ViewModelApiRequest model) {
        return DataManager.getInstance().getSoapboxViewModel(SoapboxEntry.TYPE_ANSWER, model.topic, model.id);
    }

    @Override
    protected Observable<SoapboxViewModel<SoapboxAnswer>> getFromNetwork(ViewModelApiRequest model) {
        // The question is requested by model.parentID, not the answer id. observeOn moves the map
        // below onto the io scheduler, where the blocking comment fetch runs.
        return getQuestionApi.get(new ViewModelApiRequest(model.parentID))
                .observeOn(Schedulers.io())
                .map(questionModel -> {
                    SoapboxViewModel<SoapboxAnswer> result = null;
                    if (questionModel.answers != null) {
                        for (SoapboxAnswer soapboxAnswer : questionModel.answers) {
                            // Answers are matched on answerID with ==, and the break stops at the
                            // first match.
                            if (soapboxAnswer.answerID == model.id) {
                                result = SoapboxViewModel.create(soapboxAnswer);

                                if (model.isDetailView) {
                                    CommentsManager commentsManager = CommentsManager.getInstance(context);
                                    // blockingGet waits on the current io thread. An error from
                                    // this call leaves the map and reaches the subscriber as
                                    // onError, and then nothing is cached.
                                    CommentsResponse commentResponse  = ns.communityGetComments(SoapboxApiHelper.create(SoapboxEntry.TYPE_ANSWER).getNamedType(), model.id).blockingGet();
                                    SoapboxComments comments = new SoapboxComments(commentResponse.comments);
                                    comments.assureFlatten();
                                    // The loaders differ only in the value passed to filter and
                                    // addSoapboxComments: 4 here, 1 for posts, 2 for polls and 3
                                    // for questions.
                                    comments.filter(commentsManager, 4);
                                    commentsManager.addSoapboxComments(comments, model.id, 4);
                                }

                                // Links the answer back to the question it was found in, so the
                                // cached view model carries its parent.
                                result.parentModel = questionModel;
                                cache(result, model);
                                break;
                            }
                        }
                    }

                    // Reached when answers is null or no id matched. The exception becomes onError
                    // on the returned Observable.
                    if (result == null) {
                        throw new RuntimeException("Could not find answer with ");
                    }

                    return result;
                })
                .toObservable();
    }

}
