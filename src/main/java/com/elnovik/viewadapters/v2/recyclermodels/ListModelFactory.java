/*
 * Builds recycler list models for soapbox entries. createSoapbox picks one model class from the
 * entry type (poll, post, question or answer), with answers split further by auto-answer
 * visibility, and returns null for any other type. createSoapboxDetail builds a detail list: a
 * poll alone, or a header, the transformed body models, an optional Open Graph preview and an
 * options row, followed by comment models when comments are enabled. Every model shares the
 * activity and image loader held here, and poll models also get the inflater.
 */
package com.elnovik.viewadapters.v2.recyclermodels;

import android.view.LayoutInflater;

import com.elnovik.BaseActivity;
import com.elnovik.features.comments.CommentViewActionListener;
import com.elnovik.features.soapbox.OpenGraphModel;
import com.elnovik.features.soapbox.QuestionViewModel;
import com.elnovik.features.soapbox.SoapboxActionListener;
import com.elnovik.features.soapbox.SoapboxAnswer;
import com.elnovik.features.soapbox.SoapboxBodyTransformer;
import com.elnovik.features.soapbox.SoapboxEntry;
import com.elnovik.features.soapbox.SoapboxManager;
import com.elnovik.features.soapbox.SoapboxViewModel;
import com.elnovik.model.Comment;
import com.elnovik.model.SoapboxComments;
import com.elnovik.social.CommentsManager;
import com.elnovik.utilities.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class ListModelFactory {
    /**
     * Created once from the activity; only poll models use it.
     */
    final LayoutInflater inflater;
    final BaseActivity activity;
    private final ImageLoader imageLoader;

    public ListModelFactory(BaseActivity activity, ImageLoader imageLoader) {
        this.activity = activity;
        this.inflater = LayoutInflater.from(activity);
        this.imageLoader = imageLoader;
    }

    /**
     * List rows default to the non-detail view.
     */
    public RecyclerViewModel createSoapbox(SoapboxViewModel model, SoapboxActionListener actionListener) {
        return createSoapbox(model, actionListener, false);
    }

    public RecyclerViewModel createSoapbox(SoapboxViewModel model, SoapboxActionListener actionListener, boolean isDetail) {

        BaseSoapboxListModel listModel;

        if (model.entry.getType() == SoapboxEntry.TYPE_POLL) {
            listModel = SoapboxPollListModel.create(activity, model, actionListener, inflater, imageLoader);
        } else if (model.entry.getType() == SoapboxEntry.TYPE_POST) {
            listModel = SoapboxPostListModel.create(activity, model, actionListener, imageLoader);
        } else if (model.entry.getType() == SoapboxEntry.TYPE_QUESTION) {
            // A question entry must arrive as a QuestionViewModel, or this cast throws
            // ClassCastException.
            listModel = SoapboxQuestionListModel.create(activity, (QuestionViewModel) model, actionListener, imageLoader);
        } else if (model.entry.getType() == SoapboxEntry.TYPE_ANSWER) {
            SoapboxAnswer answer = (SoapboxAnswer) model.entry;
            boolean isAutoAnswer = SoapboxManager.isAutoAnswer(answer);
            // Hidden auto-answers get the auto-answer model, built from the answer and the manager
            // provider rather than the view model; visible auto-answers and ordinary answers share
            // SoapboxAnswerListModel.
            if (isAutoAnswer && !answer.isVisible) {
                listModel = SoapboxAutoAnswerListModel.create(activity, answer, activity.getManagerProvider(), actionListener, imageLoader);
            } else {
                listModel = SoapboxAnswerListModel.create(activity, model, actionListener, imageLoader);
            }
        } else {
            // Unknown entry types yield null, so callers must check the result.
            listModel = null;
        }
        if (listModel != null) {
            listModel.setDetailedView(isDetail);
        }
        return listModel;
    }

    public List<RecyclerViewModel> createSoapboxDetail(SoapboxViewModel model, SoapboxActionListener soapboxActionListener, CommentViewActionListener commentActionListener) {
        List<RecyclerViewModel> models = new ArrayList<>();
        SoapboxBodyTransformer transformer = new SoapboxBodyTransformer(activity);
        // A poll detail is only the poll model in detail mode, with no header, body or options
        // rows.
        if (model.entry.getType() == SoapboxEntry.TYPE_POLL) {
            BaseSoapboxListModel pollModel = SoapboxPollListModel.create(activity, model, soapboxActionListener, inflater, imageLoader);
            pollModel.setDetailedView(true);
            models.add(pollModel);
        } else {
            SoapboxHeaderListModel headerListModel = new SoapboxHeaderListModel(activity, model.entry, activity.getManagerProvider(), soapboxActionListener, imageLoader);
            // Rows go in the order header, transformed body, preview, options.
            List<RecyclerViewModel> transformed = transformer.transform(model.entry);
            models.add(headerListModel);
            models.addAll(transformed);
            OpenGraphModel externalData = model.entry.extras;
            // The preview row is added only when extras exist and report themselves valid.
            if (externalData != null && externalData.isValid()) {
                models.add(new OpenGraphListModel(activity, externalData));
            }
            models.add(new SoapboxOptionsListModel(activity, model, activity.getManagerProvider(), soapboxActionListener));
        }
        CommentsManager commentsManager = CommentsManager.getInstance(activity);
        // Comments are appended only when the feature is enabled, a listener is given and comments
        // exist for the item; each uses the entry's comment type.
        if (CommentsManager.isEnabled() && commentActionListener != null) {
            SoapboxComments soapboxComments = commentsManager.getSoapboxComments(model.getItemId());
            if (soapboxComments != null) {
                models.addAll(createCommentModels(soapboxComments.getAllCommentsFiltered(), commentActionListener, model.entry.getCommentType()));
            }
        }
        return models;
    }

    /**
     * Makes one CommentModel per comment in list order; a null list gives an empty result.
     */
    public List<CommentModel> createCommentModels(List<Comment> models, CommentViewActionListener actionListener, int commentType) {
        ArrayList<CommentModel> items = new ArrayList<>();
        if (models != null) {
            for (Comment model : models) {
                items.add(new CommentModel(activity, model, actionListener, imageLoader, commentType));
            }
        }
        return items;
    }
}
