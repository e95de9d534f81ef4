/*
 * Loads the comments of one cluster, whose id is the first Long argument, from the current
 * locale's content host through RetryNetworkTask.execute. The same JSON is read twice: Gson maps
 * it to ClusterComments, which is flattened and filtered through CommentsManager, and a raw tree
 * walk stores each item's tags in TagsManager under the cluster id and item id. A null result is
 * reported to the listener as an error, and a non-null one as success.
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
import com.elnovik.locale.LocaleManager;
import com.elnovik.model.ClusterComments;
import com.elnovik.model.Tag;
import com.elnovik.social.CommentsManager;

import java.lang.reflect.Type;
import java.util.List;

public class GetClustersCommentsTask extends RetryNetworkTask<Long, Void, ClusterComments> {

    private Context context;

    private TaskListener<ClusterComments> listener;

    public GetClustersCommentsTask(Context context, TaskListener<ClusterComments> listener) {
        super(context);
        this.context = context;
        this.listener = listener;
    }

    @Override
    protected ClusterComments doInBackground(Long... params) {
        TagsManager tagsManager = TagsManager.getInstance(context);
        // %1$s is the content host, joined directly to the path, and %2$d is the cluster id; host
        // "host/" and id 42 give "host/api3/get_cluster_comments/42.json".
        String url = String.format("%1$sapi3/get_cluster_comments/%2$d.json", LocaleManager.getInstance().getCurrentLocale().getContentHost(), params[0]);
        String mRespnse = execute(url);
        try {

            // A null or empty response skips parsing and reaches the final return null.
            if (!TextUtils.isEmpty(mRespnse)) {

                Gson gson = new Gson();
                ClusterComments clusterComments = gson.fromJson(mRespnse, ClusterComments.class);
                clusterComments.assureFlatten();
                clusterComments.filter(CommentsManager.getInstance(context), 0);

                long clusterId = clusterComments.getClusterID();
                JsonElement jsonElement = new JsonParser().parse(mRespnse);
                JsonArray jArray = jsonElement.getAsJsonObject().getAsJsonArray("items");
                    // Tags are read only when allowed. An item without itemID, or a response
                    // without items, throws here, and the catch then drops the comments too, even
                    // though they had parsed.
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

            // Any parse or tag error becomes null, which onPostExecute reports as onError.
            return null;
        }

        return null;

    }

    @Override
    protected void onPostExecute(ClusterComments clusters) {

        // A cancelled task, or one with no listener, reports nothing.
        if (listener != null && !isCancelled()) {

            if (clusters == null) {
                listener.onError();
                return;
            }

            listener.onSuccess(clusters);
        }

    }
}
