/*
 * Loads metadata for one item, whose id is the first Long argument, from the locale's item URL.
 * For proprietary content it also fetches the item's HTML and turns it into fullContentItems with
 * FullContentItemProviderImpl. A null result from any failure is reported as onError, and anything
 * else as onSuccess.
 */
package com.elnovik.tasks;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.elnovik.fullcontent.FullContentItemProviderImpl;
import com.elnovik.locale.LocaleManager;
import com.elnovik.model.ItemMetadata;

public class GetItemExtrasTask extends RetryNetworkTask<Long, Void, ItemMetadata> {

    private final TaskListener<ItemMetadata> listener;
    private final boolean isProprietaryContent;

    public GetItemExtrasTask(TaskListener<ItemMetadata> listener, Context context, boolean isProprietaryContentCluster) {
        super(context);
        this.listener = listener;
        this.isProprietaryContent = isProprietaryContentCluster;
    }

    @Override
    protected ItemMetadata doInBackground(Long... params) {

        try {
            final String response = execute(LocaleManager.getInstance().getItemUrl(params[0], isProprietaryContent));
            if (!TextUtils.isEmpty(response)) {
                Gson gson = new Gson();
                ItemMetadata result = gson.fromJson(response, ItemMetadata.class);
                if (result != null) {
                    // Trims the preview text only when it is present and non-empty.
                    if(!TextUtils.isEmpty(result.previewText))
                        result.previewText = result.previewText.trim();
                    if (isProprietaryContent) {
                        // The second request is made only for proprietary content, and its
                        // response is passed on without an emptiness check.
                        final String htmlResponse = execute(LocaleManager.getInstance().getItemHTMLUrl(params[0]));
                        result.fullContentItems = new FullContentItemProviderImpl().provideItems(htmlResponse);
                    }
                    return result;
                }
            }
        }
        catch (Exception e) {
            // The exception is printed and swallowed, so the caller sees only a null result.
            e.printStackTrace();
        }

        return null;
    }

    @Override
    protected void onPostExecute(ItemMetadata response) {
        super.onPostExecute(response);

        if (listener != null) {
            if (response == null)
                listener.onError();
            else listener.onSuccess(response);
        }
    }
}
