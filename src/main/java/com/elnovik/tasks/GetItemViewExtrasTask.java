/*
 * Loads, in one background run and for one cluster id, the same item metadata as GetItemExtrasTask
 * and the same cluster comments and tags as GetClustersCommentsTask, and returns both in a
 * Response. Metadata is fetched first; comments are fetched only when CommentsManager.isEnabled().
 * Each half fails to null on its own, and doInBackground returns a Response object even when both
 * halves fail, so listeners should expect null parts inside onSuccess.
 */
package com.elnovik.tasks;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.elnovik.extras.TagsManager;
import com.elnovik.fullcontent.FullContentItemProviderImpl;
import com.elnovik.locale.LocaleManager;
import com.elnovik.model.ClusterComments;
import com.elnovik.model.ItemMetadata;
import com.elnovik.model.Tag;
import com.elnovik.social.CommentsManager;
import com.elnovik.utilities.CommonUtilities;
import com.elnovik.utilities.LogUtils;

import java.lang.reflect.Type;
import java.util.List;

public class GetItemViewExtrasTask extends RetryNetworkTask<Long, Void, GetItemViewExtrasTask.Response> {

    /**
     * Holder for both results; either field may be null.
     */
    public static class Response {
        public ItemMetadata metadata;
        public ClusterComments clusterComments;
    }

    private final TaskListener2<ItemMetadata, ClusterComments> listener;
    private final boolean isProprietaryContent;
    /**
     * When true, the comments URL gets a time parameter.
     */
    private final boolean fromNotification;

    /**
     * @param clusterListener      Called when both the ItemMetadata and ClusterComments for the specified cluster has been loaded
     * @param context              App context
     * @param isProprietaryContent Is it proprietary content
     */
    public GetItemViewExtrasTask(TaskListener2<ItemMetadata, ClusterComments> clusterListener, Context context, boolean isProprietaryContent, boolean fromNotification) {
        super(context);
        this.listener = clusterListener;
        this.isProprietaryContent = isProprietaryContent;
        this.fromNotification = fromNotification;
    }

    public GetItemViewExtrasTask(TaskListener2<ItemMetadata, ClusterComments> clusterListener, Context context, boolean isProprietaryContent) {
        this(clusterListener, context, isProprietaryContent, false);
    }

    @Override
    protected Response doInBackground(Long... params) {
        Response res = new Response();
        // The first argument is unboxed, so a missing or null id throws.
        long clusterID = params[0];

        res.metadata = getMetadata(clusterID);
        // When comments are disabled, clusterComments stays null.
        if (CommentsManager.isEnabled()) {
            res.clusterComments = getComments(clusterID);
        }
        return res;
    }

    private ClusterComments getComments(long clusterID) {
        TagsManager tagsManager = TagsManager.getInstance(context);
        String url = String.format("%1$sapi3/get_cluster_comments/%2$d.json", LocaleManager.getInstance().getCurrentLocale().getContentHost(), clusterID);
        if (fromNotification) {
            long currentTime = System.currentTimeMillis();
            // Adds "t" set to the current milliseconds, so each comments request made from a
            // notification has a different URL.
            url = CommonUtilities.addURLParameter(url, "t", String.valueOf(currentTime));
        }
        String mRespnse = execute(url);
        try {
            if (!TextUtils.isEmpty(mRespnse)) {

                Gson gson = new Gson();
                ClusterComments clusterComments = gson.fromJson(mRespnse, ClusterComments.class);
                clusterComments.assureFlatten();
                // Flattening and filtering happen before tags are read, and before the object is
                // returned.
                clusterComments.filter(CommentsManager.getInstance(context), 0);

                long clusterId = clusterComments.getClusterID();
                JsonElement jsonElement = new JsonParser().parse(mRespnse);
                JsonArray jArray = jsonElement.getAsJsonObject().getAsJsonArray("items");
                // As in the cluster-comments task, an item without itemID or a response without
                // items throws, and the whole comments result becomes null.
                if (TagsManager.canShowTags()) {
                    for (JsonElement jsonElem : jArray) {
                        JsonArray tagsArray = jsonElem.getAsJsonObject().getAsJsonArray("tags");
                        Type listType = new TypeToken<List<Tag>>() {
                        }.getType();
                        List<Tag> tagsList = gson.fromJson(tagsArray, listType);
                        tagsManager.setTags(clusterId, jsonElem.getAsJsonObject().get("itemID").getAsLong(), tagsList);
                    }
                }

                return clusterComments;
            }
        } catch (Exception e) {
            return null;
        }

        return null;
    }

    /**
     * Same steps as GetItemExtrasTask.doInBackground: the item URL, a trimmed preview, the HTML
     * content only for proprietary items, and null with a log line on any failure.
     */
    private ItemMetadata getMetadata(long clusterID) {
        try {
            final String response = execute(LocaleManager.getInstance().getItemUrl(clusterID, isProprietaryContent));
            if (!TextUtils.isEmpty(response)) {
                Gson gson = new Gson();
                ItemMetadata result = gson.fromJson(response, ItemMetadata.class);
                if (result != null) {
                    if(!TextUtils.isEmpty(result.previewText))
                        result.previewText = result.previewText.trim();
                    if (isProprietaryContent) {
                        final String htmlResponse = execute(LocaleManager.getInstance().getItemHTMLUrl(clusterID));
                        result.fullContentItems = new FullContentItemProviderImpl().provideItems(htmlResponse);
                    }
                    return result;
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            LogUtils.LOGI("GetItemViewExtrasTask", "Could not load ItemMetadata");
        }

        return null;
    }

    @Override
    protected void onPostExecute(Response result) {
        super.onPostExecute(result);

        // onError runs only when the whole Response is null; partial failures arrive as null
        // arguments to onSuccess.
        if (listener != null) {
            if (result == null)
                listener.onError();
            else
                listener.onSuccess(result.metadata, result.clusterComments);
        }
    }
}
