/*
 * Downloads one item's JSON by the id in params[0] through HTTPSConnection and extracts its
 * preview text as the task result. Any failure or empty response produces null, and onPostExecute
 * takes no action on the result.
 */
package com.elnovik.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.google.gson.Gson;
import com.elnovik.connection.HTTPSConnection;
import com.elnovik.locale.LocaleManager;
import com.elnovik.locale.SourceLocale;
import com.elnovik.model.RelatedItems;
import com.elnovik.model.UserEngagement;

import java.util.List;

public class GetUserEngagementsTask extends AsyncTask<Long, Void, String> {

    public interface GetUserEngagementsListener {
        void onSuccess(List<UserEngagement> result);

        void onError();
    }

    private final GetUserEngagementsListener listener;
    private Context mContext;

    public GetUserEngagementsTask(GetUserEngagementsListener listener, Context context) {
        this.listener = listener;
        this.mContext = context;
    }

    @Override
    protected String doInBackground(Long... params) {
        try {
            // Raises the priority of the worker thread running this request.
            Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
            SourceLocale locale = LocaleManager.getInstance().getCurrentLocale();
            // For id 42 the URL is host + "api2/get_item/42.json"; %2$d formats the Long id.
            String url = String.format("%1$sapi2/get_item/%2$d.json", locale.getStaticContentHost(), params[0]);
            HTTPSConnection connection = new HTTPSConnection(mContext);
            String result = connection.getDataFromServer(url);
            // A null or empty body, and any exception below, both return null.
            if (null != result && result.length() > 0) {
                Gson gson = new Gson();
                RelatedItems resultItem = gson.fromJson(result, RelatedItems.class);
                return resultItem.getPreviewText();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;


    }
    @Override
    protected void onPostExecute(String result) {

    }

}
