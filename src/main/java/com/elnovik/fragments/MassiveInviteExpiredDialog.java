/*
 * Shows a dialog telling the user that an invite period has expired, built from a custom layout
 * with a close control and a subtitle. The subtitle is filled with the app name and a day count.
 * newInstance puts the values into the fragment's argument Bundle, and onCreateDialog reads them
 * back. This way the system can rebuild the dialog through the empty constructor and still keep
 * its values.
 */
package com.elnovik.fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.elnovik.R;

public class MassiveInviteExpiredDialog extends DialogFragment {
    private int givenDays;
    private int installsLeft, installsObtained;

    /**
     * The framework needs a public no-argument constructor to re-create the fragment, so values go
     * through newInstance's arguments instead.
     */
    public MassiveInviteExpiredDialog() {

    }

    public static MassiveInviteExpiredDialog newInstance(int expiryDayCount, int installsLeft, int installsObtained) {
        MassiveInviteExpiredDialog dialog = new MassiveInviteExpiredDialog();
        Bundle b = new Bundle();
        b.putInt("given_days", expiryDayCount);
        b.putInt("installs_left", installsLeft);
        b.putInt("installs_obtained", installsObtained);
        dialog.setArguments(b);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_massive_invite_expired, null);
        // Falls back to 7 days when the argument is missing, e.g. if the dialog was created
        // without newInstance.
        givenDays = getArguments().getInt("given_days", 7);
        installsLeft = getArguments().getInt("installs_obtained", 0);
        installsObtained = getArguments().getInt("installs_left", 0);

        view.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The layout supplies its own close control, so it dismisses the fragment rather
                // than relying on builder buttons.
                MassiveInviteExpiredDialog.this.dismiss();
            }
        });

        ((TextView) view.findViewById(R.id.subtitle)).setText(
                getString(R.string.massive_dialog_expired_subtitle, getString(R.string.app_name), givenDays));
        builder.setView(view);
        return builder.create();
    }
}
