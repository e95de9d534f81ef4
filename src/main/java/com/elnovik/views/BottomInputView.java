/*
 * A bottom bar with a text field, a send button, a progress indicator and a user avatar, inflated
 * from R.layout.bottom_input into this ConstraintLayout. All three constructors go through
 * init(Context, AttributeSet), which applies optional XML styling and ties the field to the send
 * button. The send button is enabled only while the field holds text, and tapping it calls the
 * registered OnSendActionListener. A host can then read getInput(), switch showProgress on while
 * sending, and empty the field with clearInput(). The avatar is filled by a separate call to
 * init(ImageLoader).
 */
package com.elnovik.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.core.widget.ContentLoadingProgressBar;

import com.elnovik.R;
import com.elnovik.social.CommentsManager;
import com.elnovik.utilities.CommonUtilities;
import com.elnovik.utilities.ImageLoader;

public class BottomInputView extends ConstraintLayout {

    private EditText               inputEdit;
    private ImageView              inputSend;
    private ImageView              userAvatar;
    private ContentLoadingProgressBar progressBar;
    /**
     * Optional callback; while it is null, taps on the send button do nothing.
     */
    private OnSendActionListener   listener;

    public interface OnSendActionListener {
        void onSend();
    }

    public BottomInputView(Context context) {
        super(context);
        init(context, null);
    }

    public BottomInputView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public BottomInputView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        // Inflating with this as root attaches the layout's children here, so the findViewById
        // lookups below resolve against them.
        inflate(context, R.layout.bottom_input, this);
        inputEdit = findViewById(R.id.edit_input);
        inputSend = findViewById(R.id.input_send);
        progressBar = findViewById(R.id.input_progress);
        userAvatar = findViewById(R.id.user_avatar);

        setMinHeight(CommonUtilities.getSizeInDp(context, 56));
        ViewCompat.setElevation(this, CommonUtilities.getSizeInDp(context, 4));

        // Styling happens only when the view is inflated from XML, so a view built with the
        // one-argument constructor gets neither the XML values nor the fallback background
        // drawable.
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.BottomInputView);
            String hint = a.getString(R.styleable.BottomInputView_bottomInputHint);
            if (!TextUtils.isEmpty(hint)) {
                inputEdit.setHint(hint);
            }
            Drawable bg = a.getDrawable(R.styleable.BottomInputView_bottomInputBackground);
            if (bg != null) {
                setBackground(bg);
            } else {
                setBackground(ContextCompat.getDrawable(context, R.drawable.bottom_input_background));
            }
            // One color drives both the hint and the typed text, falling back to
            // R.color.default_text_color_lighter when the attribute is absent.
            int textColor = a.getColor(
                    R.styleable.BottomInputView_bottomInputTextColor,
                    ContextCompat.getColor(context, R.color.default_text_color_lighter));
            inputEdit.setHintTextColor(textColor);
            inputEdit.setTextColor(textColor);
            a.recycle();
        }

        // Starts disabled because the field starts empty; the watcher below keeps the button in
        // step with the text.
        inputSend.setEnabled(false);

        inputEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                inputSend.setEnabled(s.length() > 0);
            }
        });

        inputSend.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onSend();
                }
            }
        });
    }

    /**
     * Loads the avatar only when CommentsManager reports a logged-in user; otherwise userAvatar
     * keeps whatever the layout gives it.
     */
    public void init(ImageLoader imageLoader) {
        if (CommentsManager.isLoggedIn()) {
            imageLoader.loadUserAvatar(userAvatar, CommentsManager.getNetworkName(), CommentsManager.getUserName());
        }
    }

    public String getInput() {
        return inputEdit.getText().toString();
    }

    public OnSendActionListener getListener() {
        return listener;
    }

    public void setListener(OnSendActionListener listener) {
        this.listener = listener;
    }

    public EditText getInputEditText() {
        return inputEdit;
    }

    public void clearInput() {
        inputEdit.setText("");
    }

    /**
     * While true, the spinner replaces the send button, which becomes GONE, so it takes no space
     * and cannot be tapped again until progress is hidden.
     */
    public void showProgress(boolean toShow) {
        if(toShow) {
            progressBar.show();
            inputSend.setVisibility(GONE);
        } else {
            progressBar.hide();
            inputSend.setVisibility(VISIBLE);
        }
    }

}
