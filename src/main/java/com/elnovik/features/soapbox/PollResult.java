/*
 * Holds a poll's vote count per option, the readToken string and up/down vote tallies, and turns
 * the counts into whole-number percentages. getTotalVotes and countOf both treat a null votes map
 * as zero, and percentOf builds on them. percentOf sorts the option keys so the rounding fix-up
 * lands on the same options on every call. writeToParcel and the Parcel constructor must keep the
 * same field order.
 */
package com.elnovik.features.soapbox;

import android.os.Parcel;
import android.os.Parcelable;

import com.elnovik.utilities.LogUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

public class PollResult implements Parcelable {
	private static final String TAG = "PollResult";

	/**
	 * Maps each option key to its vote count; while it is null, isValid returns false and every
	 * count reads as zero.
	 */
	public HashMap<String, Integer> votes;
	public String readToken;
	public int downVotes;
	public int upVotes;

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeSerializable(this.votes);
		dest.writeString(this.readToken);
		dest.writeInt(this.downVotes);
		dest.writeInt(this.upVotes);
	}

	public PollResult() {
	}

	public int getTotalVotes() {
		if (votes == null) return 0;
		int total = 0;
		for (Integer count : votes.values()) {
			total += count;
		}
		return total;
	}

	public int countOf(String option) {
		if (votes == null) {
			return 0;
		}
		Integer count = votes.get(option);
		if (count == null) {
			LogUtils.LOGW(TAG, String.format("Could not find count for option %s", option));
			return 0;
		}
		return count;
	}

	/**
	 * Example: three options with one vote each truncate to 33 apiece, 99 in all, so needed is 1
	 * and the first sorted key is raised to 34.
	 */
	public int percentOf(String option) {
		int totalVotes = getTotalVotes();
		// Returning here also keeps votes.size() below from running on a null map, since
		// getTotalVotes gives 0 for null.
		if (totalVotes == 0) return 0;

		int size = votes.size();

		int[] percentage = new int[size];

		int consolidatedTotal = 0;
		int index = 0;

		ArrayList<String> filteredKeys = new ArrayList<>();

		for (String key : votes.keySet()) {
			filteredKeys.add(key);
		}
		Collections.sort(filteredKeys);

		for (String key : filteredKeys) {
			int count = countOf(key);
			int percent = (int) (((float) count / (float) totalVotes) * 100);
			consolidatedTotal += percent;
			percentage[index++] = percent;
		}

		// distribute the rounding remainder over the non-zero options so the total reaches 100
		int needed = 100 - consolidatedTotal;

		for (int i = 0; i < needed; i++) {
			if (i < size && percentage[i] > 0) {
				percentage[i]++;
			}
		}

		final int index1 = filteredKeys.indexOf(option);

		// An option that is not among the keys falls back to a plain ratio; countOf logs it and
		// gives 0, so the result is 0.
		if (index1 < 0) {
			LogUtils.LOGW(TAG, "Could not get accurate poll result");
			return (int) (((float) countOf(option) / (float) totalVotes) * 100);
		}

		return percentage[index1];
	}


	public boolean isValid() {
		return votes != null;
	}

	protected PollResult(Parcel in) {
		this.votes = (HashMap<String, Integer>) in.readSerializable();
		this.readToken = in.readString();
		this.downVotes = in.readInt();
		this.upVotes = in.readInt();
	}

	public static final Parcelable.Creator<PollResult> CREATOR = new Parcelable.Creator<PollResult>() {
		@Override
		public PollResult createFromParcel(Parcel source) {
			return new PollResult(source);
		}

		@Override
		public PollResult[] newArray(int size) {
			return new PollResult[size];
		}
	};
}
