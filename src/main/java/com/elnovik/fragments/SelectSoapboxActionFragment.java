/*
 * Shows an overlay of floating buttons for picking which kind of community entry to write. A
 * button tap opens ComposeSoapboxEntryActivity with the mailbox and the button's entry type, then
 * pops the back stack. A tap on the background removes the fragment. A foreign language selects a
 * layout where fabQuestion can be null, so every use of fabQuestion checks for null.
 */
package com.elnovik.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.elnovik.ComposeSoapboxEntryActivity;
import com.elnovik.R;
import com.elnovik.features.soapbox.SoapboxEntry;
import com.elnovik.locale.LocaleManager;
import com.elnovik.utilities.Constants;

import java.util.Arrays;
import java.util.List;

public class SelectSoapboxActionFragment extends BaseFragment {

    /**
     * Read from the arguments in onCreate without a null check, so the fragment must be created
     * through newInstance.
     */
    private String mailbox;
    FloatingActionButton fabQuestion, fabPost, fabPoll;
    List<FloatingActionButton> fabs;

    public SelectSoapboxActionFragment() {
        // Required empty public constructor
    }

    public static SelectSoapboxActionFragment newInstance(String mailbox) {
        Bundle args = new Bundle();
        args.putString("mailbox", mailbox);
        SelectSoapboxActionFragment fragment = new SelectSoapboxActionFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mailbox = getArguments().getString("mailbox");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Foreign languages get the layout variant without the question button.
        View view = inflater.inflate(LocaleManager.getInstance().isForeignLanguage() ?
                R.layout.fragment_select_community_action_no_question :
                R.layout.fragment_select_community_action, container, false);

        // A background tap removes this fragment directly, while a button tap pops the back stack
        // instead.
        view.findViewById(R.id.background).setOnClickListener(view1 -> getActivity()
                .getSupportFragmentManager()
                .beginTransaction()
                .remove(this)
                .commit());

        fabQuestion = (FloatingActionButton) view.findViewById(R.id.fab_question);
        fabPost = (FloatingActionButton) view.findViewById(R.id.fab_post);
        fabPoll = (FloatingActionButton) view.findViewById(R.id.fab_poll);

        // each button's tag is the entry type passed to the compose screen
        if (fabQuestion != null)
            fabQuestion.setTag(SoapboxEntry.TYPE_QUESTION);
        fabPost.setTag(SoapboxEntry.TYPE_POST);
        fabPoll.setTag(SoapboxEntry.TYPE_POLL);

        // fabQuestion can be null in this list, so the loop below checks each element.
        fabs = Arrays.asList(fabQuestion, fabPoll, fabPost);

        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unboxes the tag set above; each button that exists has one.
                int entryType = (int)v.getTag();
                Intent intent = new Intent(getActivity(), ComposeSoapboxEntryActivity.class);
                intent.putExtra("mailbox", mailbox);
                intent.putExtra("bundle_sp_entry_type", entryType);
                // Started from the activity, so the result goes to the activity with
                // COMPOSE_SOAPBOX_REQ_CODE.
                getActivity().startActivityForResult(intent, Constants.COMPOSE_SOAPBOX_REQ_CODE);
                getActivity().getSupportFragmentManager().popBackStack();
            }
        };
        for (FloatingActionButton fab : fabs) {
            if (fab != null) {
                fab.setOnClickListener(clickListener);
            }
        }
        return view;
    }

}
