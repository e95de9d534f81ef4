/*
 * Shows an item's tags as up to five tappable tag views, revealed by a circular animation from
 * given coordinates, and lets the user vote or unvote one tag. newInstance packs the coordinates,
 * tags, item ids and first topic into the arguments, and onCreateView unpacks them and binds each
 * tag to its view with this fragment as listener. A tap reaches onItemTagged, which asks
 * TagsManager to apply the vote. On success it refreshes that view, broadcasts a local event, logs
 * analytics and pops the fragment off the back stack.
 */
package com.elnovik.fragments;

import android.animation.Animator;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elnovik.R;
import com.elnovik.extras.TagsManager;
import com.elnovik.grow.AnalyticsManager;
import com.elnovik.grow.EventParameter;
import com.elnovik.model.Tag;
import com.elnovik.utilities.CommonUtilities;
import com.elnovik.utilities.UIUtils;
import com.elnovik.views.TagView;

import java.util.ArrayList;
import java.util.List;

public class SelectTagFragment extends Fragment implements TagsManager.TagsActionsListener {
    ViewGroup container;
    TagsManager tagsManager;
    ArrayList<TagView> tagViews;

    ArrayList<Tag> itemTags;
    private List<Long> itemIds;

    private String firstTopic;

    /**
     * Bundle holds a long[] but not a List<Long>, so itemIds are converted to a primitive array
     * here and boxed back in onCreateView.
     */
    public static SelectTagFragment newInstance(int[] viewCoordinates, ArrayList<Tag> tags, List<Long> itemIds, String firstTopic) {
        Bundle args = new Bundle();
        args.putIntArray("viewCoordinates", viewCoordinates);
        args.putParcelableArrayList("tags", tags);
        args.putLongArray("itemIds", CommonUtilities.listToPrimitive(itemIds));
        args.putString("firstTopic", firstTopic);
        SelectTagFragment fragment = new SelectTagFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        final View view = inflater.inflate(R.layout.fragment_select_tag, container, false);

        tagsManager = TagsManager.getInstance(getContext());
        itemTags = getArguments().getParcelableArrayList("tags");
        firstTopic = getArguments().getString("firstTopic", "");

        // Rebuilds the list of item ids that isTagVoted and voteTag take along with each tag's own
        // item id.
        long[] ids = getArguments().getLongArray("itemIds");
        itemIds = new ArrayList<>();
        for (long id : ids) itemIds.add(id);

        // Override the "intercept touch" behavior so it doesn't propagate any touches on this item to the
        // items behind
        view.setEnabled(true);
        view.setClickable(true);
        // The reveal needs the view's measured width and height, which exist only once layout has
        // run, so it starts in the first pre-draw pass.
        view.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                if (view.getViewTreeObserver().isAlive()) {
                    // Removing the listener makes the reveal run only once rather than on every
                    // frame.
                    view.getViewTreeObserver().removeOnPreDrawListener(this);
                }

                if (UIUtils.isLollipopAndAbove()) {
                    int[] viewCoordinates = null;
                    if (getArguments() != null && getArguments().containsKey("viewCoordinates")) {
                        viewCoordinates = getArguments().getIntArray("viewCoordinates");
                    }
                    // Without coordinates the circle grows from the view's top-left corner.
                    if (viewCoordinates == null) viewCoordinates = new int[] { 0,0 };

                    // The end radius is three times the larger side, so the circle covers the view
                    // from any start point. For a 400x800 view it is 2400 px.
                    Animator anim = ViewAnimationUtils.createCircularReveal(
                            view,
                            viewCoordinates[0],
                            viewCoordinates[1],
                            0,
                            Math.max(
                                    view.getWidth() * 3,
                                    view.getHeight() * 3));

                    anim.setDuration(600);
                    anim.setInterpolator(new AccelerateDecelerateInterpolator());
                    anim.start();
                }

                // Returning true lets the current frame draw instead of cancelling it.
                return true;
            }
        });

        // Dismiss the fragment when the "X" button is pressed
        view.findViewById(R.id.tags_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hide();
            }
        });

        // There are five fixed slots, and a tag for which no associated view is found is left
        // without a view or listener.
        tagViews = new ArrayList<>();
        tagViews.add((TagView) view.findViewById(R.id.tag1));
        tagViews.add((TagView) view.findViewById(R.id.tag2));
        tagViews.add((TagView) view.findViewById(R.id.tag3));
        tagViews.add((TagView) view.findViewById(R.id.tag4));
        tagViews.add((TagView) view.findViewById(R.id.tag5));

        for (Tag tag : itemTags) {
            TagView tagView = TagsManager.getAssociatedTagView(tag, tagViews);
            if (tagView != null) {
                initTagView(tagView, tag);
                tagView.setListener(SelectTagFragment.this);
            }
        }

        return view;
    }

    public void hide() {
        getActivity().getSupportFragmentManager().popBackStack();
    }

    /**
     * The voted state is checked against the tag's item id together with itemIds.
     */
    public void initTagView(TagView tagView, Tag tag) {
        long itemId = tag.getItemId();

        tagView.init(itemId, tag.getCount(), tagsManager.isTagVoted(tag, itemId, itemIds));
    }

    @Override
    public void onItemTagged(long itemId, Tag tag) {
        // Read before voteTag, because the vote changes this state; it picks the analytics event
        // name. If the tag was already voted, the tap counts as untagging.
        boolean untagging = tagsManager.isTagVoted(tag, itemId, itemIds);
        // All follow-up steps, including closing, happen only when voteTag returns true; otherwise
        // the fragment stays open unchanged.
        if (tagsManager.voteTag(itemId, itemIds, tag)) {
            TagView tagView = TagsManager.getAssociatedTagView(tag, tagViews);
            if (tagView != null) {
                initTagView(tagView, tag);
            }

            // Notify listeners that the item was tagged
            Intent intent = new Intent("EVENT_ITEM_TAGGED");
            // Receivers read the id under the key "itemID".
            intent.putExtra("itemID", itemId);
            LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);

            AnalyticsManager.log(untagging?"Item untagged":"Item tagged", EventParameter.from("Tag", tag.getName()), EventParameter.from("Existing count", tag.getCount()), EventParameter.from("From", "Summary"), EventParameter.from("First topic", firstTopic));
            hide();
        }
    }
}
