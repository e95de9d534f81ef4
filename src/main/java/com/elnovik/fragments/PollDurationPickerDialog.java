/*
 * Lets the user pick a poll length in days, hours and minutes. On OK it adds them up to
 * milliseconds and passes the total to the host. The host context must implement
 * OnPollLengthValueSet, because onAttach casts it, and onDetach clears the listener so an OK tap
 * after detach reports nothing.
 */
package com.elnovik.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.NumberPicker;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.elnovik.R;

import java.util.concurrent.TimeUnit;

public class PollDurationPickerDialog extends DialogFragment implements NumberPicker.OnValueChangeListener {

    public interface OnPollLengthValueSet {
        /**
         * Receives the total length in milliseconds.
         */
        void onPollLengthSet(long poLengthMs);
    }

    private NumberPicker pickerDays;
    private NumberPicker pickerHours;
    private NumberPicker pickerMinutes;
    public static final String TAG = PollDurationPickerDialog.class.getName();
    private OnPollLengthValueSet listener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws ClassCastException if the host context does not implement the interface.
        listener = (OnPollLengthValueSet) context;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View innerView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_poll_duration_picker, null);
        pickerDays = (NumberPicker) innerView.findViewById(R.id.picker_days);
        pickerHours = (NumberPicker) innerView.findViewById(R.id.picker_hours);
        pickerMinutes = (NumberPicker) innerView.findViewById(R.id.picker_minutes);

        // Days run from 0 to 6 and start at 1, so the untouched default is one day, 86,400,000 ms.
        pickerDays.setMaxValue(6);
        pickerDays.setMinValue(0);
        pickerDays.setValue(1);

        pickerHours.setMaxValue(23);
        pickerHours.setMinValue(0);
        pickerHours.setValue(0);

        pickerMinutes.setMaxValue(59);
        pickerMinutes.setMinValue(0);
        pickerMinutes.setValue(0);

        pickerDays.setOnValueChangedListener(this);
        pickerMinutes.setOnValueChangedListener(this);
        pickerHours.setOnValueChangedListener(this);

        builder.setView(innerView);
        builder.setTitle(R.string.poll_duration);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (listener != null) {
                    int days = pickerDays.getValue();
                    int hours = pickerHours.getValue();
                    int minutes = pickerMinutes.getValue();
                    long pollLengthInMillis = 0;
                    // For example, 2 days, 3 hours and 15 minutes give 172,800,000 + 10,800,000 +
                    // 900,000 = 184,500,000 ms. The largest value, 6 days 23 hours 59 minutes, is
                    // 604,740,000 ms.
                    pollLengthInMillis += TimeUnit.DAYS.toMillis(days);
                    pollLengthInMillis += TimeUnit.HOURS.toMillis(hours);
                    pollLengthInMillis += TimeUnit.MINUTES.toMillis(minutes);
                    listener.onPollLengthSet(pollLengthInMillis);
                }
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // do nothing
            }
        });
        return builder.create();
    }

    @Override
    public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
        if (picker.getId() == R.id.picker_days && newVal >= 7) {
            pickerHours.setValue(0);
            pickerMinutes.setValue(0);
        }
    }

    @Override
    public void onDetach() {
        // After this the OK handler skips the callback.
        listener = null;
        super.onDetach();
    }
}
