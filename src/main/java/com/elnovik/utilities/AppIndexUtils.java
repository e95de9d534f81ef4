/*
 * Reports item views to the Google App Indexing API. indexStart and indexEnd build the same VIEW
 * action for a RelatedItems item. The action carries a web URL made of BASE_URL plus the item ID,
 * and an android-app deep link built from the client's package name. Each method then blocks on
 * the PendingResult and logs the outcome. Nothing is sent, and a warning is logged, unless both
 * arguments are non-null and the client is connected; getUri exposes the same web URL for a bare
 * ID.
 */
package com.elnovik.utilities;

import android.net.Uri;
import android.util.Log;

import com.google.android.gms.appindexing.Action;
import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.elnovik.extras.ElnoVikApplication;
import com.elnovik.model.RelatedItems;

public class AppIndexUtils {
    /**
     * Built once when the class loads, from the application name, so every method shares one
     * prefix; appending ID 42 adds a final path segment "42".
     */
    private static Uri BASE_URL = Uri.parse(String.format("http://go.app.example/%1$s/item", ElnoVikApplication.getAppName()));

    public static void indexStart(GoogleApiClient client, final RelatedItems item) {
        // Skips indexing when the item is null, or the client is null or not yet connected.
        if (item != null && client != null
                && client.isConnected()) {
            Action viewAction = Action.newAction(
                    Action.TYPE_VIEW,
                    item.getTitle(),
                    BASE_URL.buildUpon().appendPath(String.valueOf(item.getItemID())).build(),
                    Uri.parse(String.format("android-app://%1$s/http/go.app.example/%2$s/item/%3$d", client.getContext().getPackageName(), ElnoVikApplication.getAppName(), item.getItemID()))
            );
            // Call the App Indexing API start method
            PendingResult<Status> result = AppIndex.AppIndexApi.start(client, viewAction);

            // await() blocks the calling thread until the start request completes.
            Status start = result.await();
            if (start.isSuccess()) {
                Log.d("AppIndex", "App Indexing API: Indexed recipe " + item.getTitle() + " view successfully.");
            } else {
                Log.e("AppIndex", "App Indexing API: There was an error indexing the recipe view.");
            }
        } else {
            LogUtils.LOGW("AppIndex", "Can not call indexStart");
        }
    }

    public static void indexEnd(GoogleApiClient client, final RelatedItems item) {
        if (item != null && client != null
                && client.isConnected()) {
            // Rebuilt from the same item fields as in indexStart, so the action passed to end()
            // matches the one passed to start().
            Action viewAction = Action.newAction(
                    Action.TYPE_VIEW,
                    item.getTitle(),
                    BASE_URL.buildUpon().appendPath(String.valueOf(item.getItemID())).build(),
                    Uri.parse(String.format("android-app://%1$s/http/go.app.example/%2$s/item/%3$d", client.getContext().getPackageName(), ElnoVikApplication.getAppName(), item.getItemID()))
            );
            // Call the App Indexing API end method
            PendingResult<Status> result = AppIndex.AppIndexApi.end(client, viewAction);

            Status end = result.await();
            if (end.isSuccess()) {
                Log.d("AppIndex", "App Indexing API: Indexed recipe " + item.getTitle() + " view end successfully.");
            } else {
                Log.e("AppIndex", "App Indexing API: There was an error indexing the recipe view.");
            }
        } else {
            LogUtils.LOGW("AppIndex", "Can not call indexEnd");
        }
    }

    /**
     * Gives the same web link used in the actions; for example, itemId 7 yields BASE_URL with a
     * trailing segment "7".
     */
    public static Uri getUri(long itemId) {
        return BASE_URL.buildUpon().appendPath(String.valueOf(itemId)).build();
    }
}
