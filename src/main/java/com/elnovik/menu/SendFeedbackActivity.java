/*
 * Screen for writing a feedback message or, when started with the boolean extra suggest_source, a
 * news source suggestion; that extra picks the title, hint, mail subject and request code. Sending
 * trims the text and ignores it if empty. Otherwise it appends the app name and version, the
 * Android release and the device model, and starts a mail app through a SENDTO intent. When the
 * mail activity returns with either request code, the screen closes whatever the result.
 */
package com.elnovik.menu;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.elnovik.R;
import com.elnovik.utilities.CommonUtilities;
import com.elnovik.utilities.Constants;

/**
 * Compose a feedback (or, with extra "suggest_source", a news source suggestion) and send it by mail
 */
public class SendFeedbackActivity extends AppCompatActivity {

    private EditText feedbackText;
    private boolean suggestSource;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_send_feedback);
        // Read before the toolbar title and hint are set, because both depend on it.
        suggestSource = getIntent().getBooleanExtra("suggest_source", false);

        setSupportActionBar(findViewById(R.id.toolbar));
        // Relies on the toolbar just set as the action bar, so getSupportActionBar is not null
        // here.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(suggestSource ? R.string.suggest_source : R.string.send_feedback);

        feedbackText = findViewById(R.id.feedback_text);
        feedbackText.setHint(suggestSource ? R.string.suggest_source_hint : R.string.send_feedback_hint);
        findViewById(R.id.send).setOnClickListener(v -> send());
    }

    private void send() {
        String text = feedbackText.getText().toString().trim();
        // Blank or whitespace-only input sends nothing and shows no message.
        if (TextUtils.isEmpty(text)) {
            return;
        }
        String subject = getString(suggestSource ? R.string.suggest_source : R.string.send_feedback)
                + " - " + getString(R.string.app_name);
        // The diagnostics line follows a blank line after the user's text.
        String body = text + "\n\n" + getString(R.string.app_name) + " " + CommonUtilities.getAppVersion(this)
                + ", Android " + Build.VERSION.RELEASE + ", " + Build.MODEL;
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(Constants.MAIL_TO));
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        try {
            // Started for a result so that onActivityResult can close this screen once the mail
            // app returns.
            startActivityForResult(intent, suggestSource ? Constants.SUGGEST_SOURCE_INTENT : Constants.SEND_FEEDBACK_INTENT);
        } catch (ActivityNotFoundException e) {
            // When no app handles the mailto URI, a toast is shown and the screen stays open with
            // the text kept.
            Toast.makeText(this, R.string.no_mail_app, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // resultCode is not checked, so the screen closes even if the mail was cancelled.
        if (requestCode == Constants.SEND_FEEDBACK_INTENT || requestCode == Constants.SUGGEST_SOURCE_INTENT) {
            finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up in the toolbar behaves like back.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
