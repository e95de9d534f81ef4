/*
 * Custom Tab fallback that opens the URI in WebViewActivity, passing a title, a source name and an
 * item id as extras.
 */
package com.elnovik.utilities.customtabs;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.elnovik.WebViewActivity;
import com.elnovik.model.RelatedItems;
import com.elnovik.utilities.Constants;

/**
 * A Fallback that opens a WebView when Custom Tabs is not available.
 */
public class WebviewFallback implements CustomTabActivityHelper.CustomTabFallback {
    private String title;
    private String associatedSource;
    private long itemID;

    public WebviewFallback(String url) {
        // For a bare URL the host serves as both title and source, and itemID stays 0; a string
        // without a host yields a null title.
        this.title = Uri.parse(url).getHost();
        this.associatedSource = title;
    }

    public WebviewFallback(RelatedItems item) {
        this.title = item.getTitle();
        this.associatedSource = item.getAssociatedSource();
        this.itemID = item.getItemID();
    }

    @Override
    public void openUri(Activity activity, Uri uri) {
        Intent intent = new Intent(activity, WebViewActivity.class);
        intent.putExtra("title", title);
        // The extra carries the URI given here, not the URL passed to the constructor.
        intent.putExtra("uri", uri.toString());
        intent.putExtra("associatedSource", associatedSource);
        intent.putExtra(Constants.BUNDLE_RELATED_ITEM_ID, itemID);
        activity.startActivity(intent);
    }
}
