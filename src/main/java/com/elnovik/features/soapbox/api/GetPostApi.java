/*
 * Loads one soapbox post by id from NetworkService.getPost and wraps it in a SoapboxViewModel,
 * caching it in DataManager keyed by post type, topic and id. A response with success false fails
 * the stream with the server's error text. Otherwise the body is set from the preview text and
 * images are extracted before the post is wrapped. Detail-view requests also fetch the post's
 * comments and pass them to CommentsManager.
 */
package com.elnovik.features.soapbox.api;

import android.content.Context;

import com.elnovik.connection.NetworkService;
import com.elnovik.data.CacheableApi;
import com.elnovik.data.DataManager;
import com.elnovik.data.ViewModelApiRequest;
import com.elnovik.features.comments.api.CommentsResponse;
import com.elnovik.features.soapbox.SoapboxEntry;
import com.elnovik.features.soapbox.SoapboxPost;
import com.elnovik.features.soapbox.SoapboxViewModel;
import com.elnovik.model.SoapboxComments;
import com.elnovik.social.CommentsManager;

import io.reactivex.Observable;

public class GetPostApi extends CacheableApi<SoapboxViewModel<SoapboxPost>, ViewModelApiRequest> {
    NetworkService ns;

    public GetPostApi(Context context, SoapboxViewModel<SoapboxPost> from, NetworkService ns) {
        super(context, from);
        this.ns = ns;
    }

    @Override
    protected void cache(SoapboxViewModel<SoapboxPost> viewModel, ViewModelApiRequest model) {
        DataManager.getInstance().storeSoapboxViewModel(viewModel);
    }

    @Override
    protected SoapboxViewModel<SoapboxPost> getFromCache(ViewModelApiRequest model) {
        return DataManager.getInstance().getSoapboxViewModel(SoapboxEntry.TYPE_POST, model.topic, model.id);
    }

    @Override
    protected Observable<SoapboxViewModel<SoapboxPost>> getFromNetwork(ViewModelApiRequest model) {
        return ns.getPost(model.id).map(postResponse -> {
                    // Throwing inside map turns a failed response into onError carrying the
                    // server's message, and the cache is left unchanged.
                    if (!postResponse.success) {
                        throw new RuntimeException(postResponse.error);
                    }
                    // The body is replaced by previewText before extractImages runs, so the
                    // wrapped and cached post holds the preview text as its body.
                    postResponse.post.body = postResponse.post.previewText;

                    postResponse.post.extractImages();

                    SoapboxViewModel<SoapboxPost> result = SoapboxViewModel.create(postResponse.post);

                    if (model.isDetailView) {
                        CommentsManager commentsManager = CommentsManager.getInstance(context);
                        CommentsResponse commentResponse  = ns.communityGetComments(SoapboxApiHelper.create(SoapboxEntry.TYPE_POST).getNamedType(), model.id).blockingGet();
                        SoapboxComments comments = new SoapboxComments(commentResponse.comments);
                        comments.assureFlatten();
                        // The same flatten, filter and store sequence as the other loaders, with 1
                        // as this loader's value.
                        comments.filter(commentsManager, 1);
                        commentsManager.addSoapboxComments(comments, model.id, 1);
                    }

                    // This is reached only when every step above succeeded, including the blocking
                    // comment fetch for detail views.
                    cache(result, model);
                    return result;
                }
        ).toObservable();
    }
}
