/*
 * Builds a What's New alert dialog with a fixed title, an OK button that dismisses it, and a
 * description with the app name formatted into it.
 */
package com.elnovik.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.elnovik.R;

public class WhatsNewDialog extends DialogFragment {

    /**
     * Always returns false.
     */
    public static boolean shouldShow(Context context){
        return false;
    }

    public static final String TAG = "whatsnew";

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.whats_new_title));
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dismiss();
            }
        });

        // Inflated with a null parent because the AlertDialog supplies its own container through
        // setView.
        View dialogContainer = getActivity().getLayoutInflater().inflate(R.layout.dialog_whatsnew, null);

        TextView descView = (TextView) dialogContainer.findViewById(R.id.desc);
        String appName = getString(R.string.app_name);
        // The app name is passed as the format argument of the whats_new_sp string.
        descView.setText(getString(R.string.whats_new_sp, appName));

        builder.setView(dialogContainer);

        return builder.create();
    }



}
