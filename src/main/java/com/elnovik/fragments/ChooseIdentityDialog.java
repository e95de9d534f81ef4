/*
 * Shows the login identities passed in as a list the user cannot cancel, and hands the chosen one
 * to CommentsManager. newInstance stores the list under a bundle key, and onCreateDialog reads it
 * back from there, so the data survives recreation.
 */
package com.elnovik.fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.elnovik.R;
import com.elnovik.model.LoginIdentity;
import com.elnovik.social.CommentsManager;

import java.util.ArrayList;

/**
 * Lets the user pick which of the identities recognised at login to use.
 */
public class ChooseIdentityDialog extends DialogFragment {

    public static ChooseIdentityDialog newInstance(ArrayList<LoginIdentity> identities) {
        Bundle args = new Bundle();
        args.putParcelableArrayList("bundle_id", identities);
        ChooseIdentityDialog dialog = new ChooseIdentityDialog();
        dialog.setArguments(args);
        return dialog;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final ArrayList<LoginIdentity> identities = getArguments().getParcelableArrayList("bundle_id");
        String[] names = new String[identities.size()];
        for (int i = 0; i < names.length; i++) {
            LoginIdentity identity = identities.get(i);
            // Uses the user name when the display name is null or empty. For example, user name
            // "sam" on network "X" with no display name shows as "sam (X)".
            String name = TextUtils.isEmpty(identity.displayName) ? identity.userName : identity.displayName;
            names[i] = name + " (" + identity.networkName + ")";
        }

        // Not cancelable, so neither back nor an outside tap closes it; only picking a row does.
        setCancelable(false);
        // The tapped position indexes identities directly, which works because the names array was
        // built in the same order.
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.choose_identity)
                .setItems(names, (dialog, which) -> CommentsManager.getInstance(getActivity())
                        .setLoginIdentity(identities.get(which), CommentsManager.getNetworkName(), false))
                .create();
    }
}
