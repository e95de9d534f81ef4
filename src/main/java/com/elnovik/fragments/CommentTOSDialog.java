/*
 * Shows the comments terms with agree and cancel buttons; agree writes true to the "comments_tos"
 * preference before the dialog closes. However the dialog closes, onDismiss then notifies one
 * listener, which by that point can read the preference to tell agreement from cancel.
 */
package com.elnovik.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.elnovik.R;
import com.elnovik.utilities.SharedPreference;

/**
 * Terms of service of the comments; agreeing sets the "comments_tos" preference.
 * On close it tells its target fragment, or else its activity, through TOSDialogListener.
 */
public class CommentTOSDialog extends DialogFragment {

    /**
     * The callback does not say which button was pressed; the choice is recorded only in the
     * preference.
     */
    public interface TOSDialogListener {
        void onDismissed();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.comments_tos_title)
                .setMessage(R.string.comments_tos_body)
                .setPositiveButton(R.string.comments_tos_agree, (dialog, which) -> SharedPreference.writeBoolean("comments_tos", true))
                .setNegativeButton(R.string.cancel, null)
                .create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // The target fragment takes priority over the activity, and only one of them is told; if
        // neither implements the interface, nobody is notified.
        if (getTargetFragment() instanceof TOSDialogListener) {
            ((TOSDialogListener) getTargetFragment()).onDismissed();
        } else if (getActivity() instanceof TOSDialogListener) {
            ((TOSDialogListener) getActivity()).onDismissed();
        }
    }
}
