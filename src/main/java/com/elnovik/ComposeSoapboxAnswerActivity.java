package com.elnovik;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.EditText;

import com.google.android.material.snackbar.Snackbar;
import com.elnovik.features.soapbox.SoapboxEntry;
import com.elnovik.features.soapbox.SoapboxManager;
import com.elnovik.features.soapbox.SoapboxViewModel;
import com.elnovik.fragments.DismissAnswerComposeDialog;
import com.elnovik.utilities.BaseErrorHandler;
import com.elnovik.utilities.UIUtils;

import io.reactivex.Single;
import io.reactivex.observers.DisposableSingleObserver;

/**
 * Writes an answer to a question ("parent_id"), or edits the answer "itemID".
 * Leaving with text asks (DismissAnswerComposeDialog) whether to keep it as a draft.
 */
public class ComposeSoapboxAnswerActivity extends BaseActivity {

    private SoapboxManager soapboxManager;
    private BaseErrorHandler errorHandler;
    private EditText editBody;
    private Button submit;
    private long questionID;
    private long answerID;
    private SoapboxEntry editedAnswer;
    private String originalBody = "";

    private final SoapboxManager.SoapboxListener soapboxListener = new SoapboxManager.SoapboxListener() {
        @Override
        public void onError(int errorCode, Object... objects) {
            errorHandler.onError(errorCode, objects);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_compose_soapbox_answer);
        soapboxManager = managersProvider.getSoapboxManager();
        soapboxManager.addListener(soapboxListener);

        questionID = getIntent().getLongExtra("parent_id", -1);
        answerID = getIntent().getLongExtra("itemID", -1);
        editBody = findViewById(R.id.edit_body);
        submit = findViewById(R.id.button_submit);
        errorHandler = new BaseErrorHandler(this, submit);
        UIUtils.initToolbar(this, getToolbar(), R.string.compose_answer_title, true);
        submit.setOnClickListener(v -> submit());

        String draft = soapboxManager.getAnswerDraft(questionID, answerID);
        editBody.setText(draft);
        if (answerID > 0) {
            loadEditedAnswer(TextUtils.isEmpty(draft));
        }
    }

    private void loadEditedAnswer(final boolean fillBody) {
        submit.setEnabled(false);
        disposables.add(soapboxManager.getViewModel(SoapboxViewModel.class, SoapboxEntry.TYPE_ANSWER, answerID, questionID, false)
                .lastOrError()
                .subscribeWith(new DisposableSingleObserver<SoapboxViewModel>() {
                    @Override
                    public void onSuccess(SoapboxViewModel model) {
                        editedAnswer = model.entry;
                        originalBody = editedAnswer.getBody();
                        if (fillBody) {
                            editBody.setText(originalBody);
                        }
                        submit.setEnabled(true);
                    }

                    @Override
                    public void onError(Throwable e) {
                        Snackbar.make(submit, R.string.error_try_again_later, Snackbar.LENGTH_LONG).show();
                    }
                }));
    }

    private void submit() {
        String body = editBody.getText().toString().trim();
        if (TextUtils.isEmpty(body)) {
            return;
        }
        Single<SoapboxEntry> request = editedAnswer != null
                ? soapboxManager.edit(editedAnswer, null, body)
                : soapboxManager.createAnswer(questionID, body);

        submit.setEnabled(false);
        disposables.add(request.subscribeWith(new DisposableSingleObserver<SoapboxEntry>() {
            @Override
            public void onSuccess(SoapboxEntry entry) {
                soapboxManager.saveAnswerDraft("", questionID, answerID);
                setResult(RESULT_OK);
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
        String body = editBody.getText().toString().trim();
        if (!TextUtils.isEmpty(body) && !body.equals(originalBody)) {
            DismissAnswerComposeDialog.newInstance(questionID, answerID).show(getSupportFragmentManager(), "dismiss_answer");
        } else {
            super.onBackPressed();
        }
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
