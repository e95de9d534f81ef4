/*
 * Turns an integer view type into a freshly inflated row view and its matching view holder, for a
 * RecyclerView adapter's holder creation. Each inflation passes the parent with attachToRoot
 * false, so the row takes the parent's layout params without being added to it; RecyclerView
 * attaches it later. Several layouts and holder classes are shared between types. Ad types are
 * handed whole to NativeAdCarrier, which does its own inflation.
 */
package com.elnovik.viewadapters.v2;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.elnovik.R;
import com.elnovik.utilities.Constants;
import com.elnovik.utilities.ImageViewAspectRatioUtil;
import com.elnovik.viewadapters.v2.ads.NativeAdCarrier;
import com.elnovik.viewadapters.v2.recyclermodels.CommentModel;
import com.elnovik.viewadapters.v2.recyclermodels.EmptyViewModel;
import com.elnovik.viewadapters.v2.recyclermodels.FullContentImageModel;
import com.elnovik.viewadapters.v2.recyclermodels.FullContentVideoModel;
import com.elnovik.viewadapters.v2.recyclermodels.ImageListModel;
import com.elnovik.viewadapters.v2.recyclermodels.ItemMetadataModel;
import com.elnovik.viewadapters.v2.recyclermodels.ItemViewHeaderModel;
import com.elnovik.viewadapters.v2.recyclermodels.ItemViewTagsModel;
import com.elnovik.viewadapters.v2.recyclermodels.OpenGraphListModel;
import com.elnovik.viewadapters.v2.recyclermodels.PhotoListModel;
import com.elnovik.viewadapters.v2.recyclermodels.SimplePreviewTextModel;
import com.elnovik.viewadapters.v2.recyclermodels.SimpleTextModel;
import com.elnovik.viewadapters.v2.recyclermodels.SoapboxAnswerListModel;
import com.elnovik.viewadapters.v2.recyclermodels.SoapboxAutoAnswerListModel;
import com.elnovik.viewadapters.v2.recyclermodels.SoapboxHeaderListModel;
import com.elnovik.viewadapters.v2.recyclermodels.SoapboxOptionsListModel;
import com.elnovik.viewadapters.v2.recyclermodels.SoapboxPollListModel;
import com.elnovik.viewadapters.v2.recyclermodels.SoapboxPostListModel;
import com.elnovik.viewadapters.v2.recyclermodels.SoapboxQuestionListModel;
import com.elnovik.viewadapters.v2.recyclermodels.UserFollowListModel;

public class ViewHolderFactory {
  /**
   * Creates the view holder for the given view type, or returns null for unknown types.
   */
  public RecyclerView.ViewHolder createViewHolder(ViewGroup parent, int viewType, LayoutInflater inflater) {
    RecyclerView.ViewHolder viewHolder = null;
    // Branches are tested top to bottom and the first match wins, so if two constants ever shared
    // a value, the earlier branch would hide the later one.
    if (viewType == Constants.ViewTypes.COMMENT) {
      View v = inflater.inflate(R.layout.list_item_comment, parent, false);
      viewHolder = new CommentModel.CommentViewHolder(v);
    } else if (viewType == Constants.ViewTypes.ITEMVIEW_HEADER_BOTTOM) {
      // The bottom header reuses the plain SimpleTextModel holder with its own layout, so it binds
      // the same way a simple text row does.
      View v = inflater.inflate(R.layout.header_itemview_bottom, parent, false);
      viewHolder = new SimpleTextModel.ViewHolder(v);
    } else if (viewType == Constants.ViewTypes.ITEMVIEW_HEADER) {
      View v = inflater.inflate(R.layout.header_itemview, parent, false);
      viewHolder = new ItemViewHeaderModel.ViewHolder(v);
    } else if (viewType == Constants.ViewTypes.ITEMVIEW_TAGS) {
      View v = inflater.inflate(R.layout.item_view_tags_layout, parent, false);
      viewHolder = new ItemViewTagsModel.ViewHolder(v);
    } else if (viewType == Constants.ViewTypes.ITEMVIEW_SIMPLE_PREVIEW_TEXT) {
      View v = inflater.inflate(R.layout.item_view_simple_preview_text, parent, false);
      viewHolder = new SimplePreviewTextModel.ViewHolder(v);
    } else if (viewType == Constants.ViewTypes.ITEMVIEW_METADATA) {
      View v = inflater.inflate(R.layout.item_view_metadata, parent, false);
      viewHolder = new ItemMetadataModel.ViewHolder(v);
    } else if (viewType == Constants.ViewTypes.PHOTO) {
      View v = inflater.inflate(R.layout.list_item_image, parent, false);
      viewHolder = new PhotoListModel.ViewHolder(v);
      // The image layout is shared by PHOTO, FULL_CONTENT_IMAGE and SIMPLE_IMAGE, but only the
      // photo and simple-image holders have their image view's layout params changed here, passing
      // 3. A full-content image keeps the sizing from the layout file.
      ImageViewAspectRatioUtil.updateLayoutParams(3, ((PhotoListModel.ViewHolder)viewHolder).imageView);
    } else if (viewType == Constants.ViewTypes.SIMPLE_TEXT) {
      View v = inflater.inflate(R.layout.list_item_simple_text, parent, false);
      viewHolder = new SimpleTextModel.ViewHolder(v);
    } else if (viewType == Constants.ViewTypes.FULL_CONTENT_IMAGE) {
      View v = inflater.inflate(R.layout.list_item_image, parent, false);
      viewHolder = new FullContentImageModel.ViewHolder(v);
    } else if (viewType == 9114) {
      View v = inflater.inflate(R.layout.list_item_full_content_video, parent, false);
      viewHolder = new FullContentVideoModel.ViewHolder(v);
    } else if (Constants.adViewTypes.contains(viewType)) {
      viewHolder = NativeAdCarrier.createViewHolder(inflater, parent, viewType);
    } else if (viewType == Constants.ViewTypes.OPEN_GRAPH) {
      View v = inflater.inflate(R.layout.list_item_open_graph, parent, false);
      viewHolder = new OpenGraphListModel.ViewHolder(v);
    } else if (viewType == Constants.ViewTypes.SIMPLE_IMAGE) {
      View v = inflater.inflate(R.layout.list_item_image, parent, false);
      viewHolder = new ImageListModel.ViewHolder(v);
      ImageViewAspectRatioUtil.updateLayoutParams(3, ((ImageListModel.ViewHolder)viewHolder).imageView);
    } else if (viewType == Constants.ViewTypes.SOAPBOX_POLL) {
      // Each soapbox type gets its own layout and holder class. The options type uses the actions
      // layout.
      View v = inflater.inflate(R.layout.list_item_soapbox_poll, parent, false);
      viewHolder = new SoapboxPollListModel.PollViewHolder(v);
    } else if (viewType == Constants.ViewTypes.SOAPBOX_POST) {
      View v = inflater.inflate(R.layout.list_item_soapbox_post, parent, false);
      viewHolder = new SoapboxPostListModel.PostViewHolder(v);
    } else if (viewType == Constants.ViewTypes.SOAPBOX_QUESTION) {
      View v = inflater.inflate(R.layout.list_item_soapbox_question, parent, false);
      viewHolder = new SoapboxQuestionListModel.QuestionViewHolder(v);
    } else if (viewType == Constants.ViewTypes.SOAPBOX_ANSWER) {
      View v = inflater.inflate(R.layout.list_item_soapbox_answer, parent, false);
      viewHolder = new SoapboxAnswerListModel.AnswerViewHolder(v);
    } else if (viewType == Constants.ViewTypes.SOAPBOX_AUTO_ANSWER) {
      View v = inflater.inflate(R.layout.list_item_auto_answer, parent, false);
      viewHolder = new SoapboxAutoAnswerListModel.ViewHolder(v);
    } else if (viewType == Constants.ViewTypes.SOAPBOX_HEADER) {
      View v = inflater.inflate(R.layout.list_item_soapbox_header, parent, false);
      viewHolder = new SoapboxHeaderListModel.ViewHolder(v);
    } else if (viewType == Constants.ViewTypes.SOAPBOX_OPTIONS) {
      View v = inflater.inflate(R.layout.list_item_soapbox_actions, parent, false);
      viewHolder = new SoapboxOptionsListModel.ViewHolder(v);
    } else if (viewType == Constants.ViewTypes.EMPTY_VIEW) {
      View v = inflater.inflate(R.layout.list_empty_view, parent, false);
      viewHolder = new EmptyViewModel.ViewHolder(v);
    } else if (viewType == Constants.ViewTypes.ITEM_COUNT) {
      // The item-count row uses the same layout and holder as SIMPLE_TEXT, so at creation the two
      // cannot be told apart.
      View v = inflater.inflate(R.layout.list_item_simple_text, parent, false);
      viewHolder = new SimpleTextModel.ViewHolder(v);
    } else if(viewType == Constants.ViewTypes.USER_FOLLOW) {
      View v = inflater.inflate(R.layout.list_item_user_follow, parent, false);
      viewHolder = new UserFollowListModel.ViewHolder(v);
    }

    // Callers that pass this straight to RecyclerView need a holder, so every view type an adapter
    // reports must appear in one of the branches above.
    return viewHolder;
  }
}
