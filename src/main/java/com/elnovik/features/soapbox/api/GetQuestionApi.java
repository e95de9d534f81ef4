/*
 * Loads a question with its answers from NetworkService.getQuestion, builds a QuestionViewModel,
 * and caches it in DataManager under question type, topic and id. Each answer is stamped with the
 * view model's item id and the question's mailbox. GetAnswerApi depends on this class to locate
 * single answers. The getAsMerge override post-filters whatever the base class emits, dropping
 * hidden auto answers last updated more than an hour ago.
 */
package com.elnovik.features.soapbox.api;

import android.content.Context;

import com.elnovik.connection.NetworkService;
import com.elnovik.data.CacheableApi;
import com.elnovik.data.DataManager;
import com.elnovik.data.ViewModelApiRequest;
import com.elnovik.features.comments.api.CommentsResponse;
import com.elnovik.features.soapbox.QuestionViewModel;
import com.elnovik.features.soapbox.SoapboxAnswer;
import com.elnovik.features.soapbox.SoapboxEntry;
import com.elnovik.features.soapbox.SoapboxManager;
import com.elnovik.model.SoapboxComments;
import com.elnovik.social.CommentsManager;
import com.elnovik.utilities.DateTimeUtil;

import io.reactivex.Observable;

import java.util.Iterator;

public class GetQuestionApi extends CacheableApi<QuestionViewModel, ViewModelApiRequest> {

    private final NetworkService ns;
    private final SoapboxManager soapboxManager;

    public GetQuestionApi(Context context, QuestionViewModel from, NetworkService ns, SoapboxManager soapboxManager) {
        super(context, from);
        this.ns = ns;
        this.soapboxManager = soapboxManager;
    }

    @Override
    public Observable<QuestionViewModel> getAsMerge(final ViewModelApiRequest model) {
        return super.getAsMerge(model).map(viewModel -> {
            // The filter edits the emitted view model's answers list in place rather than a copy.
            // A null list is passed through as is.
            if(viewModel.answers != null) {
                Iterator<SoapboxAnswer> answersIter = viewModel.answers.iterator();
                while (answersIter.hasNext()) {
                    SoapboxAnswer soapboxAnswer = answersIter.next();
                    // An answer is removed only when all three hold: isAutoAnswer is true,
                    // isVisible is false, and more than one hour has passed since updateTime. For
                    // example, 0.5 hours keeps it and 1.5 hours removes it.
                    if (SoapboxManager.isAutoAnswer(soapboxAnswer) && !soapboxAnswer.isVisible) {
                        double timeDiff = DateTimeUtil.hoursSince(soapboxAnswer.updateTime);
                        if (timeDiff > 1) {
                            // Removal goes through the iterator so the list can change while it is
                            // walked, since removing inside a for-each could throw
                            // ConcurrentModificationException.
                            answersIter.remove();
                        }
                    }
                }
            }
            return viewModel;
        });
    }

    @Override
    protected void cache(QuestionViewModel viewModel, ViewModelApiRequest model) {
        DataManager.getInstance().storeSoapboxViewModel(viewModel);
    }

    @Override
    protected QuestionViewModel getFromCache(ViewModelApiRequest model) {
        // The cast expects DataManager to return a QuestionViewModel for the question type. Any
        // other type would throw ClassCastException.
        return (QuestionViewModel) DataManager.getInstance().getSoapboxViewModel(SoapboxEntry.TYPE_QUESTION, model.topic, model.id);
    }

    @Override
    protected Observable<QuestionViewModel> getFromNetwork(ViewModelApiRequest model) {
        return ns.getQuestion(model.id)
                .map(questionResponse -> {
                    QuestionViewModel result = new QuestionViewModel(questionResponse.question);

                    // Answers come from the response's separate list, not from the question
                    // object.
                    result.answers = questionResponse.answers;

                    // Images are extracted from the question entry only. The answers are not
                    // processed.
                    result.entry.extractImages();

                    if (result.answers != null) {
                        for (SoapboxAnswer answer : result.answers) {
                            // Each answer's questionID is the new view model's item id, so the
                            // answers match the model they are cached in.
                            answer.questionID = result.getItemId();
                            answer.mailbox = questionResponse.question.mailbox;
                        }
                    }

                    if (model.isDetailView) {
                        CommentsManager commentsManager = CommentsManager.getInstance(context);
                        CommentsResponse commentResponse  = ns.communityGetComments(SoapboxApiHelper.create(SoapboxEntry.TYPE_QUESTION).getNamedType(), model.id).blockingGet();
                        SoapboxComments comments = new SoapboxComments(commentResponse.comments);
                        comments.assureFlatten();
                        // Flatten, filter and store in that order, with 3 as this loader's value.
                        comments.filter(commentsManager, 3);
                        commentsManager.addSoapboxComments(comments, model.id, 3);
                    }

                    // The cached model is the unfiltered one. The auto-answer filter in getAsMerge
                    // applies only to what is emitted.
                    cache(result, model);
                    return result;
                })
                .toObservable();
    }

}
