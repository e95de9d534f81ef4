package com.elnovik.tasks;

import android.content.Context;

import com.elnovik.locale.LocaleManager;
import com.elnovik.locale.SourceLocale;
import com.elnovik.social.CommentsManager;
import com.google.gson.JsonObject;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Tells the server that the user opened an article (once per item): POST {BASE, uri}.
 */
public class ReportItemOpenedTask extends RetryNetworkTask<String, Void, String> {

    /**
     * Static and synchronized: the set lasts for the process and can be asked from any thread. It
     * is never cleared, so each item id is reported at most once per process.
     */
    private static final Set<Long> reportedItems = Collections.synchronizedSet(new HashSet<Long>());

    public ReportItemOpenedTask(Context context) {
        super(context);
    }

    /**
     * True the first time it is asked about an item, false afterwards.
     */
    public static boolean canReportItem(long itemId) {
        return reportedItems.add(itemId);
    }

    @Override
    protected String doInBackground(String... params) {
        SourceLocale locale = LocaleManager.getInstance().getCurrentLocale();
        String url = locale.getContentHost() + "api7/" + locale.getSubsystem() + "/report_item_opened.do";
        JsonObject body = CommentsManager.getBaseJsonObject();
        // params[0] is required. Calling with no params throws ArrayIndexOutOfBoundsException.
        body.addProperty("uri", params[0]);
        return execute(url, body);
    }
}
