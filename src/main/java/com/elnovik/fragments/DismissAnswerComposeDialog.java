/*
 * Lets the user choose what happens to an answer draft when leaving composition. The first option
 * saves the host activity's edit_body text as the draft for the question and answer IDs from the
 * arguments, and the second saves an empty draft; either then closes the host activity. Any other
 * option only dismisses the dialog. soapboxManager is injected when the dialog is built.
 */
package com.elnovik.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.elnovik.R;
import com.elnovik.extras.ElnoVikApplication;
import com.elnovik.features.soapbox.SoapboxManager;

import javax.inject.Inject;

public class DismissAnswerComposeDialog extends BaseDialogFragment {
    @Inject
    SoapboxManager soapboxManager;

    /**
     * Both IDs are read back with -1 when missing.
     */
    public static DismissAnswerComposeDialog newInstance(long questionID,long answerID) {
        Bundle args = new Bundle();
        args.putLong("parent_id", questionID);
        args.putLong("itemID", answerID);
        DismissAnswerComposeDialog fragment = new DismissAnswerComposeDialog();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Injection runs here, before any click can use soapboxManager.
        ElnoVikApplication.getinstance().getAppComponent().inject(this);

        AlertDialog dialog = new AlertDialog.Builder(getContext()).setItems(R.array.dismiss_compose_answer_options, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                boolean shouldFinish = false;
                if (which == 0) {
                    // Requires the host activity's layout to contain edit_body.
                    EditText editText = getActivity().findViewById(R.id.edit_body);
                    String body = editText.getText().toString();
                    soapboxManager.saveAnswerDraft(body, getQuestionID(),getAnswerID());
                    shouldFinish = true;
                } else if(which == 1){
                    soapboxManager.saveAnswerDraft("", getQuestionID(),getAnswerID());
                    shouldFinish = true;
                }

                // The dialog is dismissed before the host activity finishes.
                dismiss();
                if (shouldFinish) {
                    getActivity().finish();
                }
            }
        }).create();
        dialog.show();
        return dialog;
    }

    private long getQuestionID() {
        return getArguments().getLong("parent_id", -1);
    }

    private long getAnswerID(){
        return getArguments().getLong("itemID", -1);
    }
}
