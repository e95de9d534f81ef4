/*
 * Refreshes invite status. It builds a base JSON object with time zone and locale, posts it to the
 * personal endpoint, and, when MassiveInviteManager.isSupported(), posts it to the invite-friends
 * endpoint, giving each response to the manager's parser. The listener gets no data, only
 * onSuccess, or onError when the task was cancelled.
 */
package com.elnovik.tasks;

import android.content.Context;

import com.google.gson.JsonObject;
import com.elnovik.grow.massiveinvite.MassiveInviteManager;
import com.elnovik.social.CommentsManager;
import com.elnovik.social.UserProfileManager;

public class GetMassiveInviteStatusTask extends RetryNetworkTask<Void, Void, Void> {
    private final EmptyTaskListener listener;
    public GetMassiveInviteStatusTask(Context context, EmptyTaskListener listener) {
        super(context);
        this.listener = listener;
    }

    @Override
    protected Void doInBackground(Void... params) {
        // The priority is set on the thread running this task and is not restored afterwards.
        Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
        MassiveInviteManager manager = MassiveInviteManager.getInstance(context);

        JsonObject baseJsonObject = CommentsManager.getBaseJsonObject();
        CommentsManager.addTZAndLocale(baseJsonObject);


        // The personal request is sent even when invites are unsupported; in that case its
        // response is not parsed.
        String json = execute(UserProfileManager.URL_PERSONAL_ENG, baseJsonObject);
        if (MassiveInviteManager.isSupported())
            manager.parseMassiveInviteResponse(json);

        if (MassiveInviteManager.isSupported()) {
            // The same base JSON object is reused for the second request.
            json = execute(MassiveInviteManager.URL_INVITE_FRIENDS, baseJsonObject);
            manager.parseInviteFriendsResponse(json);
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void s) {
        super.onPostExecute(s);
        if (listener != null) {
            // onSuccess does not depend on whether either request returned data.
            if (!isCancelled()) {
                listener.onSuccess();
            } else {
                listener.onError();
            }
        }
    }
}
