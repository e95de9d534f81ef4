/*
 * A dialog fragment for one cluster that lets the user review up to three of its filed-under
 * topics and block or unblock the source of the shown item. The cluster is handed in through
 * newInstance or setCluster before onCreate, which builds the topic list. onCreateView then adds a
 * TopicRowView per topic and snapshots the row types and the source status. Source blocking is
 * written to SourceDBAdapter as soon as the toggle changes. After dismissal, a caller can use the
 * has... methods to ask whether topics or the source changed or are blocked.
 */
package com.elnovik.views;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

import androidx.fragment.app.DialogFragment;

import com.elnovik.ManageSourceActivity;
import com.elnovik.R;
import com.elnovik.database.SourceDBAdapter;
import com.elnovik.database.TopicDBAdapter;
import com.elnovik.font.TextViewPlus;
import com.elnovik.grow.AnalyticsManager;
import com.elnovik.grow.EventParameter;
import com.elnovik.menu.TopicRowView;
import com.elnovik.model.Clusters;
import com.elnovik.model.RelatedItems;
import com.elnovik.model.Source;
import com.elnovik.model.Topic;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class LongTapOnSummaryItemDialog extends DialogFragment {

	/**
	 * Set only through setCluster; without it, onCreate dismisses and onCreateView returns the
	 * bare layout.
	 */
	private Clusters               mClusters;
	private LinearLayout           mlinearLayoutTopics;
	private List<Topic>            mTopicsList;
	private DialogInterface.OnDismissListener onDismissListener;
	private Source                 mSource;
	private int                    initialSourceStatus;
	/**
	 * Types of the shown topic rows in display order, taken when the view was built; slots without
	 * a row stay 0.
	 */
	private int[]                  initialBlockedState;

	private android.view.View.OnClickListener doneListener = new android.view.View.OnClickListener() {
		@Override
		public void onClick(android.view.View view) {
			dismiss();
		}
	};

	public static LongTapOnSummaryItemDialog newInstance(Clusters clusters) {
		LongTapOnSummaryItemDialog dialog = new LongTapOnSummaryItemDialog();
		dialog.setCluster(clusters);
		return dialog;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		if (onDismissListener != null) {
			onDismissListener.onDismiss(dialog);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Retaining the instance keeps mClusters, which is never put into arguments, across
		// configuration changes.
		setRetainInstance(true);
		mTopicsList = new ArrayList<>();
		if (mClusters == null) {
			dismiss();
		} else {
			setupTopicList();
			// Three slots, matching the at most three topic rows onCreateView shows.
			initialBlockedState = new int[3];
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setOnDismissListener(onDismissListener);
		return dialog;
	}

	@Override
	public android.view.View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		android.view.View view = inflater.inflate(R.layout.long_tap_dialog_layout, container, false);

		if (mClusters == null) {
			return view;
		}

		final RelatedItems relatedItems = mClusters.getShowedItem();

		view.findViewById(R.id.btnDone).setOnClickListener(doneListener);

		mlinearLayoutTopics = (LinearLayout) view.findViewById(R.id.linearLayoutTopics);

		// Maps each stored topic name to its type, so each cluster topic can be looked up without
		// a query per row.
		List<Topic> allTopicList = TopicDBAdapter.getInstance(getActivity()).getAllTopics();
		HashMap<String, Integer> topicTypeMap = new HashMap<>();
		for (int i = 0, size = allTopicList.size(); i < size; i++) {
			Topic topic = allTopicList.get(i);
			topicTypeMap.put(topic.getTopicName(), topic.getTopicType());
		}
		int topicPosition = 0;
		// Walks the list from the end and stops after three rows; with five topics it shows
		// indices 4, 3 and 2, using each index as the row's view id.
		for (int i = mTopicsList.size() - 1; i >= 0; i--) {
			// -1 marks a topic name not found among the stored topics.
			int topicType = -1;
			if (topicTypeMap.containsKey(mTopicsList.get(i).getTopicName())) {
				topicType = topicTypeMap.get(mTopicsList.get(i).getTopicName());
			}
			if (topicPosition < 3) {

				TopicRowView topicRowView = new TopicRowView(getActivity(), mTopicsList.get(i).getTopicName(),
						topicType);
				topicRowView.setId(i);
				mlinearLayoutTopics.addView(topicRowView);

				initialBlockedState[topicPosition] = topicType;
				topicPosition++;
			} else {
				break;
			}
		}

		final SourceDBAdapter mSourceDBAdapter = SourceDBAdapter.getInstance(getActivity());
		// mSource is dereferenced right away, so the source name must exist in the database.
		mSource = mSourceDBAdapter.getSourceByName(relatedItems.associatedSource);

		ToggleButton blockButton = view.findViewById(R.id.block_source);
		blockButton.setChecked(mSource.isBlocked());
		initialSourceStatus = mSource.getStatus();

		// Each toggle change writes to the database at once and logs an analytics event, so the
		// change holds however the dialog is later closed.
		blockButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
				if (isChecked) {
					mSourceDBAdapter.addBlockedSource(relatedItems.associatedSource);
					mSource.setStatus(Source.STATUS_BLOCKED);
					AnalyticsManager.log("Source blocked", EventParameter.from("Source name", mSource.getName()));
				} else {
					mSourceDBAdapter.removeBlockedSource(relatedItems.associatedSource);
					mSource.setStatus(Source.STATUS_DEFAULT);
                    AnalyticsManager.log("unblock_source",
                            EventParameter.from("Source name", mSource.getName()),
                            EventParameter.from("Unblocked from", "long-tap"));
				}
			}
		});

		((TextViewPlus) view.findViewById(R.id.source_name)).setText(relatedItems.associatedSource);

		((TextViewPlus) view.findViewById(R.id.manage_sources)).setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(android.view.View view) {
				Intent intent = new Intent(getActivity(), ManageSourceActivity.class);
				getActivity().startActivity(intent);
			}
		});
		return view;
	}

	private void setupTopicList() {
		List<Clusters.FileUnder> fileUnderList = mClusters.getFiledUnder();
		if (fileUnderList != null) {
			for (Clusters.FileUnder under : fileUnderList) {
				Topic topic = new Topic();
				topic.setTopicName(under.get_1());
				mTopicsList.add(topic);
			}
		}
	}

	private int[] getTypes() {
		int[] types = new int[3];
		// Fills types by child index, so it relies on onCreateView having added at most three
		// children and must run after onCreateView.
		for (int i = 0; i < mlinearLayoutTopics.getChildCount(); i++) {
			android.view.View child = mlinearLayoutTopics.getChildAt(i);
			if (child instanceof TopicRowView) {
				types[i] = ((TopicRowView) child).getCurrentType();
			}
		}
		return types;
	}

	/**
	 * Compares slot by slot with the snapshot; missing rows are 0 in both arrays, so they never
	 * count as a change.
	 */
	public boolean hasChangedTopics() {
		int[] currentState = getTypes();
		for (int i = 0; i < 3; i++) {
			if (initialBlockedState[i] != currentState[i]) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Compares the live status, which the toggle listener updates, with the status read when the
	 * view was built.
	 */
	public boolean hasChangedSource() {
		return mSource.getStatus() != initialSourceStatus;
	}

	public boolean hasBlockedTopics() {
		int[] currentState = getTypes();
		for (int i = 0; i < 3; i++) {
			// type 1 marks a blocked topic
			if (currentState[i] == 1) {
				return true;
			}
		}
		return false;
	}

	public boolean hasBlockedSource() {
		return mSource.isBlocked();
	}

	/**
	 * Re-reads the source and syncs the toggle; setChecked fires the listener above when the state
	 * changes, repeating its database write and log. Needs a live view.
	 */
	public void sourceChanged() {
		RelatedItems relatedItems = mClusters.getShowedItem();
		mSource = SourceDBAdapter.getInstance(getActivity()).getSourceByName(relatedItems.associatedSource);
		ToggleButton blockButton = getView().findViewById(R.id.block_source);
		blockButton.setChecked(mSource.isBlocked());
	}

	public void setCluster(Clusters mClusters) {
		this.mClusters = mClusters;
	}

	public void setOnDismissListener(DialogInterface.OnDismissListener onDismissListener) {
		this.onDismissListener = onDismissListener;
	}

	@Override public void onDestroyView() {
		// Keeps a retained dialog from being dismissed when its view is destroyed
		if (getDialog() != null && getRetainInstance()) getDialog().setDismissMessage(null);
		super.onDestroyView();
	}
}
