package com.elnovik;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.google.android.material.snackbar.Snackbar;
import com.elnovik.features.soapbox.SoapboxEntry;
import com.elnovik.features.soapbox.SoapboxManager;
import com.elnovik.features.soapbox.SoapboxViewModel;
import com.elnovik.features.soapbox.api.SoapboxApiHelper;
import com.elnovik.fragments.PollDurationPickerDialog;
import com.elnovik.social.CommentsManager;
import com.elnovik.utilities.BaseErrorHandler;
import com.elnovik.utilities.DateTimeUtil;
import com.elnovik.utilities.SharedPreference;
import com.elnovik.utilities.UIUtils;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import io.reactivex.Single;
import io.reactivex.observers.DisposableSingleObserver;

/**
 * Writes a community poll, post or question (or edits a post/question when "itemID" is given).
 * Extras: "mailbox", "bundle_sp_entry_type" (0 poll, 1 post, 2 question), "itemID".
 */
public class ComposeSoapboxEntryActivity extends BaseActivity implements PollDurationPickerDialog.OnPollLengthValueSet {

    private static final String DRAFT_KEY = "sp_draft";

    private SoapboxManager soapboxManager;
    private BaseErrorHandler errorHandler;
    private EditText editTitle;
    private EditText editBody;
    private EditText[] editOptions;
    private Button pollDuration;
    private Button submit;
    private String mailbox;
    private int type;
    private long itemID;
    private SoapboxEntry editedEntry;
    private long pollLengthMs = TimeUnit.DAYS.toMillis(1);

    private final SoapboxManager.SoapboxListener soapboxListener = new SoapboxManager.SoapboxListener() {
        @Override
        public void onError(int errorCode, Object... objects) {
            errorHandler.onError(errorCode, objects);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_compose_soapbox_entry);
        soapboxManager = managersProvider.getSoapboxManager();
        soapboxManager.addListener(soapboxListener);

        type = getIntent().getIntExtra("bundle_sp_entry_type", SoapboxEntry.TYPE_POST);
        itemID = getIntent().getLongExtra("itemID", -1);
        mailbox = getIntent().getStringExtra("mailbox");

        editTitle = findViewById(R.id.edit_title);
        editBody = findViewById(R.id.edit_body);
        editOptions = new EditText[] {findViewById(R.id.edit_option1), findViewById(R.id.edit_option2),
                findViewById(R.id.edit_option3), findViewById(R.id.edit_option4)};
        pollDuration = findViewById(R.id.button_poll_duration);
        submit = findViewById(R.id.button_submit);
        errorHandler = new BaseErrorHandler(this, submit);

        UIUtils.initToolbar(this, getToolbar(), type == SoapboxEntry.TYPE_POLL ? R.string.community_option_poll
                : type == SoapboxEntry.TYPE_QUESTION ? R.string.community_option_question : R.string.community_option_post, true);

        boolean isPoll = type == SoapboxEntry.TYPE_POLL;
        findViewById(R.id.poll_options).setVisibility(isPoll ? View.VISIBLE : View.GONE);
        editBody.setVisibility(isPoll ? View.GONE : View.VISIBLE);
        onPollLengthSet(pollLengthMs);
        pollDuration.setOnClickListener(v -> new PollDurationPickerDialog().show(getSupportFragmentManager(), PollDurationPickerDialog.TAG));
        submit.setOnClickListener(v -> submit());

        if (itemID > 0) {
            loadEditedEntry();
        } else if (type != SoapboxEntry.TYPE_POLL) {
            String[] draft = SharedPreference.readString(DRAFT_KEY, "").split("\n", 2);
            editTitle.setText(draft[0]);
            editBody.setText(draft.length > 1 ? draft[1] : "");
        }
    }

    private void loadEditedEntry() {
        submit.setEnabled(false);
        disposables.add(soapboxManager.getViewModel(SoapboxViewModel.class, type, itemID, -1, false)
                .lastOrError()
                .subscribeWith(new DisposableSingleObserver<SoapboxViewModel>() {
                    @Override
                    public void onSuccess(SoapboxViewModel model) {
                        editedEntry = model.entry;
                        editTitle.setText(editedEntry.getTitle());
                        editBody.setText(editedEntry.getBody());
                        submit.setEnabled(true);
                    }

                    @Override
                    public void onError(Throwable e) {
                        Snackbar.make(submit, R.string.error_try_again_later, Snackbar.LENGTH_LONG).show();
                    }
                }));
    }

    @Override
    public void onPollLengthSet(long pollLengthMs) {
        if (pollLengthMs > 0) {
            this.pollLengthMs = pollLengthMs;
        }
        pollDuration.setText(getString(R.string.compose_poll_duration, DateTimeUtil.formatDuration(this.pollLengthMs)));
    }

    private void submit() {
        String title = editTitle.getText().toString().trim();
        String body = editBody.getText().toString().trim();
        ArrayList<String> options = new ArrayList<>();
        for (EditText option : editOptions) {
            String text = option.getText().toString().trim();
            if (!TextUtils.isEmpty(text)) {
                options.add(text);
            }
        }
        if (TextUtils.isEmpty(title) || (type == SoapboxEntry.TYPE_POLL && options.size() < 2)) {
            Snackbar.make(submit, R.string.compose_missing_fields, Snackbar.LENGTH_LONG).show();
            return;
        }

        Single<SoapboxEntry> request;
        if (editedEntry != null) {
            request = soapboxManager.edit(editedEntry, title, body);
        } else if (type == SoapboxEntry.TYPE_POLL) {
            request = soapboxManager.create(SoapboxApiHelper.createPoll(CommentsManager.getBaseJsonObject(), title, options, pollLengthMs), mailbox);
        } else if (type == SoapboxEntry.TYPE_QUESTION) {
            request = soapboxManager.create(SoapboxApiHelper.createQuestion(CommentsManager.getBaseJsonObject(), title, body), mailbox);
        } else {
            request = soapboxManager.create(SoapboxApiHelper.createPost(CommentsManager.getBaseJsonObject(), title, body), mailbox);
        }

        submit.setEnabled(false);
        disposables.add(request.subscribeWith(new DisposableSingleObserver<SoapboxEntry>() {
            @Override
            public void onSuccess(SoapboxEntry entry) {
                if (editedEntry == null) {
                    SharedPreference.writeString(DRAFT_KEY, "");
                }
                Intent data = new Intent();
                data.putExtra("itemID", entry.getID());
                data.putExtra("bundle_sp_entry_type", entry.getType());
                data.putExtra("mailbox", entry.mailbox);
                setResult(RESULT_OK, data);
                finish();
            }

            @Override
            public void onError(Throwable e) {
                submit.setEnabled(true);
            }
        }));
    }

    @Override
    public void onBackPressed() {
        String title = editTitle.getText().toString().trim();
        String body = editBody.getText().toString().trim();
        if (itemID <= 0 && type != SoapboxEntry.TYPE_POLL && (!TextUtils.isEmpty(title) || !TextUtils.isEmpty(body))) {
            SharedPreference.writeString(DRAFT_KEY, title + "\n" + body);
            setResult(RESULT_CANCELED, new Intent().putExtra("savedDraft", true));
        }
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        soapboxManager.removeListener(soapboxListener);
    }
}
