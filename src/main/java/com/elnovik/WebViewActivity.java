/*
 * Shows one web page in a WebViewFragment, with the item's title, uri, source and id taken from
 * intent extras. onCreate adds the fragment only when none is tagged "webview" yet. onPostCreate
 * starts loading it on first creation when the device is not on Wi-Fi.
 */
package com.elnovik;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

import com.elnovik.fragments.WebViewFragment;
import com.elnovik.model.RelatedItems;
import com.elnovik.utilities.Constants;
import com.elnovik.utilities.NetworkUtil;

/**
 * In-app browser: shows the page of extra "uri" in a WebViewFragment
 */
public class WebViewActivity extends AppCompatActivity {

    private WebViewFragment webViewFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);

        RelatedItems item = new RelatedItems();
        item.title = getIntent().getStringExtra("title");
        item.uri = getIntent().getStringExtra("uri");
        item.associatedSource = getIntent().getStringExtra("associatedSource");
        item.itemID = getIntent().getLongExtra(Constants.BUNDLE_RELATED_ITEM_ID, 0);

        setSupportActionBar(findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The toolbar shows the source name, or an empty title when the extra is absent.
        getSupportActionBar().setTitle(item.associatedSource != null ? item.associatedSource : "");

        // After recreation the fragment manager restores the fragment under this tag, so a second
        // one is not added and setItem is not called again.
        webViewFragment = (WebViewFragment) getSupportFragmentManager().findFragmentByTag("webview");
        if (webViewFragment == null) {
            webViewFragment = WebViewFragment.getInstance(item.uri);
            webViewFragment.setItem(item);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, webViewFragment, "webview")
                    .commit();
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // the fragment loads by itself on Wi-Fi only
        if (savedInstanceState == null && !NetworkUtil.isUsingWifi(this)) {
            webViewFragment.loadUrl();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
