/*
 * Lets the user choose how often the home-screen widget refreshes. Four radio buttons are labelled
 * from a string array and tagged with matching intervals in milliseconds. On Done, the checked
 * interval is saved under "widget_freq", the repeating update alarm is rescheduled with it, and
 * the activity returns OK with the widget id.
 */
package com.elnovik.widget;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.appcompat.app.AppCompatActivity;

import com.elnovik.R;
import com.elnovik.utilities.SharedPreference;

import java.util.concurrent.TimeUnit;

public class AppWidgetConfigurationActivity extends AppCompatActivity {

    static final String TAG = "AppWidgetConfigurationActivity";

    int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
    private RadioGroup frequenciesRadio;
    private Button doneButton;

    /**
     * Parallel arrays where index i pairs a radio button with an interval, for example freq_3 with
     * one hour (3,600,000 ms); the widget_frequencies array is read at the same indices, so it
     * needs at least four entries in the same order.
     */
    int[] buttonsIds = {R.id.freq_1, R.id.freq_2, R.id.freq_3, R.id.freq_4};
    long[] frequenciesValues = new long[]{
            TimeUnit.MINUTES.toMillis(10),
            TimeUnit.MINUTES.toMillis(30),
            TimeUnit.HOURS.toMillis(1),
            TimeUnit.HOURS.toMillis(6)
    };

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        // Set the result to canceled first, so leaving the screen any way other than Done reports
        // a cancelled configuration to the widget host.
        setResult(RESULT_CANCELED);
        // Find the widget id from the intent.
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            mAppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID);
        }

        // If this activity was started with an intent without an app widget ID, finish with an error.
        if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
        }


        setContentView(R.layout.activity_appwidget_configure);
        frequenciesRadio = findViewById(R.id.frequencies_radio);
        doneButton = findViewById(R.id.done);

        String[] frequenciesTexts = getResources().getStringArray(R.array.widget_frequencies);

        for (int i = 0; i < buttonsIds.length; i++) {
            RadioButton button = frequenciesRadio.findViewById(buttonsIds[i]);
            button.setText(frequenciesTexts[i]);
            // The tag holds the interval as a boxed Long, which the Done handler casts back before
            // storing.
            button.setTag(frequenciesValues[i]);
        }

        // Preselecting the first option (10 minutes) means a button is already checked when Done
        // is pressed, even if the user changes nothing.
        frequenciesRadio.check(buttonsIds[0]);

        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RadioButton button = frequenciesRadio.findViewById(frequenciesRadio.getCheckedRadioButtonId());
                SharedPreference.writeLong("widget_freq", (Long) button.getTag());
                // This must follow the write, because scheduleAlarms reads the interval back from
                // "widget_freq".
                WidgetProvider.scheduleAlarms(getApplicationContext());
                final Intent resultValue = new Intent()
                        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
                setResult(RESULT_OK, resultValue);
                finish();
            }
        });


    }
}
