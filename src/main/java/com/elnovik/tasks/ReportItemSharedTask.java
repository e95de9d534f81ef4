/*
 * Builds the report URL from the current locale and posts the base JSON body plus the item uri
 * through RetryNetworkTask. The result is the answer body, or null.
 */
package com.elnovik.tasks;

import android.content.Context;

import com.elnovik.locale.LocaleManager;
import com.elnovik.locale.SourceLocale;
import com.elnovik.social.CommentsManager;
import com.google.gson.JsonObject;

/**
 * Tells the server that the user shared an article: POST {BASE, uri}.
 */
public class ReportItemSharedTask extends RetryNetworkTask<String, Void, String> {

    public ReportItemSharedTask(Context context) {
        super(context);
    }

    @Override
    protected String doInBackground(String... params) {
        SourceLocale locale = LocaleManager.getInstance().getCurrentLocale();
        String url = locale.getContentHost() + "api7/" + locale.getSubsystem() + "/report_item_shared.do";
        JsonObject body = CommentsManager.getBaseJsonObject();
        // params[0] must be present; an empty params array throws before anything is sent.
        body.addProperty("uri", params[0]);
        return execute(url, body);
    }
}
