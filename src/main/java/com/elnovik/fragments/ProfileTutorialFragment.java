/*
 * Builds one tutorial page from its arguments: a title, a description, an optional action label
 * and a row of images from drawable resource ids. newInstance stores them in the argument Bundle
 * under the static keys, and onCreateView reads them back with the same keys.
 */
package com.elnovik.fragments;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.elnovik.R;

public class ProfileTutorialFragment extends Fragment {

    /**
     * newInstance and onCreateView share these keys, so both must use the same names.
     */
    private static String titleKey = "title";
    private static String descKey = "desc";
    private static String drawablesKey = "drawables";
    private static String actionKey = "action";

    /**
     * Passes "" as the action, which hides the action label.
     */
    public static ProfileTutorialFragment newInstance(String title, String desc, int... drawablesResids) {
        return newInstance(title, desc, "", drawablesResids);
    }

    public static ProfileTutorialFragment newInstance(String title, String desc, String action, int... drawablesResids) {
        Bundle args = new Bundle();
        args.putString(titleKey, title);
        args.putString(descKey, desc);
        args.putString(actionKey, action);
        // The varargs array is empty when no ids are given, and then no images are added.
        args.putIntArray(drawablesKey, drawablesResids);
        ProfileTutorialFragment fragment = new ProfileTutorialFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_profile_tutorial, container, false);
        Bundle args = getArguments();
        if (args != null) {
            TextView title = (TextView) view.findViewById(R.id.title);
            TextView desc = (TextView) view.findViewById(R.id.desc);
            TextView action = (TextView) view.findViewById(R.id.action);
            LinearLayout drawablesContainer = (LinearLayout) view.findViewById(R.id.drawables_container);
            if (args.containsKey(titleKey)) {
                title.setText(getArguments().getString(titleKey));
            }
            if (args.containsKey(descKey)) {
                desc.setText(getArguments().getString(descKey));
            }
            // The label is shown only for a non-empty action; "" or null hides it.
            if (args.containsKey(actionKey) && !TextUtils.isEmpty(getArguments().getString(actionKey))) {
                action.setText(getArguments().getString(actionKey));
                action.setVisibility(View.VISIBLE);
            } else {
                action.setVisibility(View.GONE);
            }
            if (args.containsKey(drawablesKey)) {
                int[] resIDs = getArguments().getIntArray(drawablesKey);
                // Each id becomes the background of a new ImageView, added to the container in the
                // given order.
                for (int resID : resIDs) {
                    ImageView imv = new ImageView(getActivity());
                    imv.setBackgroundResource(resID);
                    drawablesContainer.addView(imv);
                }
            }
        }
        return view;
    }
}
