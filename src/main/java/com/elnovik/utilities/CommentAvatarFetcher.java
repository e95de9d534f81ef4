/*
 * Glide DataFetcher that turns a Comment into its author's avatar bytes. loadData finds the
 * author's SocialNetwork by network name, asks it for an avatar URL and downloads that URL with
 * the given OkHttpClient. It throws IOException when no URL can be had. For Twitter, an authorized
 * lookup first returns JSON, from which the image URL is read. The image body stays open for Glide
 * to read and is closed in cleanup, while cancel aborts the call in flight.
 */
package com.elnovik.utilities;

import android.content.Context;
import android.text.TextUtils;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.data.DataFetcher;
import com.elnovik.model.Comment;
import com.elnovik.social.SocialManager;
import com.elnovik.social.SocialNetwork;
import com.elnovik.social.TwitterSocial;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Downloads the avatar of a comment's author from the author's social network.
 */
public class CommentAvatarFetcher implements DataFetcher<InputStream> {

    private final Comment comment;
    private final OkHttpClient client;
    /**
     * Volatile because cancel may run on a different thread from loadData; it holds only the most
     * recent call.
     */
    private volatile Call call;
    private ResponseBody body;

    public CommentAvatarFetcher(Context context, Comment comment, OkHttpClient client) {
        this.comment = comment;
        this.client = client;
    }

    @Override
    public InputStream loadData(Priority priority) throws Exception {
        String networkId = comment.getAuthorNetworkID();
        SocialNetwork social = SocialManager.getInstance().getSocialWithNetworkName(comment.getAuthorNetwork());
        String url = social == null || TextUtils.isEmpty(networkId) ? null : social.getAvatarURL(networkId);
        if (TextUtils.isEmpty(url)) {
            throw new IOException("No avatar for " + getId());
        }
        if (social instanceof TwitterSocial) {
            // users/show (OAuth echo) answers the user's JSON, which holds the image URL
            String auth = ((TwitterSocial) social).getAuthHeaderValue(networkId);
            if (TextUtils.isEmpty(auth)) {
                throw new IOException("Not logged in to Twitter, no avatar for " + getId());
            }
            Response response = fetch(new Request.Builder().url(url).header("Authorization", auth).build());
            // string() reads the whole JSON and closes this first response; only the second body
            // stays open.
            String json = response.body().string();
            url = new JsonParser().parse(json).getAsJsonObject().get("profile_image_url_https").getAsString();
        }
        body = fetch(new Request.Builder().url(url).build()).body();
        return body.byteStream();
    }

    private Response fetch(Request request) throws IOException {
        // Stored before executing, so cancel can abort this request while it blocks.
        call = client.newCall(request);
        Response response = call.execute();
        if (!response.isSuccessful()) {
            // A non-success response is closed here, because the caller never receives it.
            response.close();
            throw new IOException("Avatar request failed with " + response.code() + " for " + getId());
        }
        return response;
    }

    @Override
    public void cleanup() {
        if (body != null) {
            body.close();
        }
    }

    @Override
    public String getId() {
        // Used by Glide as the cache key: a network named "N" with author id "7" gives "N:7", so
        // all comments by one author share an entry.
        return comment.getAuthorNetwork() + ":" + comment.getAuthorNetworkID();
    }

    @Override
    public void cancel() {
        Call current = call;
        if (current != null) {
            current.cancel();
        }
    }
}
