/*
 * Turns error codes into user feedback inside a FragmentActivity. Depending on the code, it shows
 * a terms dialog, opens the profile screen, or shows a long Snackbar anchored to the given root
 * view or the window's decor view. Before branching, it also hides any progress shown by the
 * bottom input. Codes that match no branch produce no message.
 */
package com.elnovik.utilities;

import android.annotation.SuppressLint;
import android.view.View;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.snackbar.Snackbar;
import com.elnovik.BaseActivity;
import com.elnovik.R;
import com.elnovik.fragments.CommentTOSDialog;
import com.elnovik.views.BottomInputView;

public class BaseErrorHandler {
    protected final FragmentActivity activity;
    private final View view;

    public BaseErrorHandler(FragmentActivity activity) {
        this(activity, null);
    }

    public BaseErrorHandler(FragmentActivity activity, View root) {
        this.activity = activity;
        this.view = root;
    }


    @SuppressLint("RestrictedApi")
    public void onError(int errorCode, Object... objects) {
        // Falls back to the decor view when the handler was built without a root, so every
        // Snackbar has an anchor.
        View baseView = view;
        if (baseView == null) {
            baseView = activity.getWindow().getDecorView();
        }
        // If the activity has no bottom_input view, findViewById returns null and the resulting
        // exception is swallowed here.
        try {
            ((BottomInputView) activity.findViewById(R.id.bottom_input)).showProgress(false);
        } catch (Exception ignored) {

        }
        FragmentManager fm = activity
                .getSupportFragmentManager();
        if (errorCode == Constants.Errors.ERROR_TOS_NOT_ACCEPTED) {
            (new CommentTOSDialog()).show(fm, "tos");
        } else if (errorCode == Constants.Errors.ERROR_NOT_LOGGED_IN) {
            // Requires the activity to be a BaseActivity; any other FragmentActivity makes this
            // cast throw ClassCastException.
            AppNavigator.startUserProfile((BaseActivity) activity);
        } else if (errorCode == Constants.Errors.ERROR_USER_BANNED) {
            // Callers must pass the ban time as the first vararg; if that argument is null or not
            // a Long, no message is shown.
            if (objects[0] != null && objects[0] instanceof Long) {
                String message = DateTimeUtil.getBanTime((Long) objects[0]);

                Snackbar.make(baseView, activity.getString(R.string.banned, message), Snackbar.LENGTH_LONG).show();
            }

        } else if (errorCode == Constants.Errors.ERROR_BAD_WORDS) {
            Snackbar.make(baseView, activity.getString(R.string.error_bad_words), Snackbar.LENGTH_LONG).show();
        } else if (errorCode == Constants.Errors.ERROR_UNKNOWN) {
            Snackbar.make(baseView, R.string.error_try_again_later, Snackbar.LENGTH_LONG).show();
        } else if (errorCode == Constants.Errors.ERROR_CANNOT_VOTE_SELF_POST) {
            Snackbar.make(baseView, R.string.error_cannot_vote_self_post, Snackbar.LENGTH_LONG).show();
        } else if (errorCode == Constants.Errors.ERROR_CANNOT_VOTE_TWICE) {
            Snackbar.make(baseView, R.string.error_cannot_vote_twice, Snackbar.LENGTH_LONG).show();
        }
    }
}
