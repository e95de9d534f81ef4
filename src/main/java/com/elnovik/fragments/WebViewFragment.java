/*
 * Displays a web page in an embedded WebView, with back, forward, refresh and share actions in the
 * options menu and a toast that shows load progress. The URL comes from the arguments, from setUrl
 * or from setItem. The fragment is retained across configuration changes, so these fields persist.
 * Every navigation is loaded with the extra Referer header. loadUrl switches pages by clearing the
 * view and raising clearHistory. While that flag is set, back and forward stay disabled, and the
 * chrome client clears the history and drops the flag once progress reaches 100.
 */
package com.elnovik.fragments;

import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebHistoryItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.elnovik.R;
import com.elnovik.grow.AnalyticsManager;
import com.elnovik.grow.EventParameter;
import com.elnovik.model.RelatedItems;
import com.elnovik.share.ShareLogic;
import com.elnovik.utilities.NetworkUtil;

import java.util.HashMap;
import java.util.Map;

public class WebViewFragment extends Fragment {
    /**
     * Icon alpha values on the 0–255 scale. Usable actions are fully opaque, while disabled or
     * pressed ones are drawn at about 39% opacity.
     */
    int enabledAlpha = 255;
    int disabledAlpha = 100;
    Map<String, String> extraHeaders;
    private String url;
    private String progress;
    private RelatedItems item;
    private String title;
    private String source;
    private WebView mWebView;
    private MenuItem previous, next, refresh, share;
    private Toast toast;

    /**
     * Set by loadUrl and reset when the new page reaches 100% progress. While it is true, previous
     * and next stay disabled even if the WebView reports history.
     */
    private boolean clearHistory;

    public static WebViewFragment getInstance(String url) {
        WebViewFragment fragment = new WebViewFragment();
        Bundle args = new Bundle();
        args.putString("item_url", url);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
        // A url already set through setUrl or setItem, or kept by the retained instance, takes
        // priority over the argument.
        if (url == null && getArguments() != null) {
            url = getArguments().getString("item_url");
        }

        extraHeaders = new HashMap<String, String>();
        extraHeaders.put("Referer", "http://www.feedportal.example/");
        // progress is still null at this point. The chrome client fills in the text as loading
        // advances.
        toast = Toast.makeText(getActivity(), progress, Toast.LENGTH_SHORT);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_webview, container, false);
        mWebView = (WebView) view.findViewById(R.id.webView);
        setUpWebView();
        // A restored state takes precedence over loading the URL. Without saved state, the page
        // loads only on Wi-Fi; otherwise the WebView stays empty until loadUrl is called.
        if (savedInstanceState != null) {
            mWebView.restoreState(savedInstanceState);
        } else if (!TextUtils.isEmpty(url) && NetworkUtil.isUsingWifi(getActivity())) {
            mWebView.loadUrl(url, extraHeaders);
        }
        return view;
    }

    private void setUpWebView() {
        mWebView.setWebChromeClient(new MyWebChromeClient());
        mWebView.clearCache(true);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setLoadWithOverviewMode(true);
        mWebView.getSettings().setUseWideViewPort(true);
        mWebView.getSettings().setDomStorageEnabled(true);
        mWebView.getSettings().setSupportZoom(true);
        mWebView.getSettings().setBuiltInZoomControls(true);
        mWebView.getSettings().setDisplayZoomControls(true);
        mWebView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url, extraHeaders);
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                setImageAlpha();
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                setImageAlpha();
                super.onPageFinished(view, url);
            }
        });
    }

    @Override
    public void onDestroy() {
        // Destroy the WebView only after its zoom controls have timed out
        long waitTime = ViewConfiguration.getZoomControlsTimeout() + 1000;
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Setting mWebView to null makes later calls such as loadUrl, setImageAlpha and
                // clearWebView skip the destroyed view.
                if (mWebView != null) {
                    mWebView.destroy();
                    mWebView = null;
                }
            }
        }, waitTime);
        super.onDestroy();
    }

    @Override
    public void onStart() {

        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        // The toast is set to null here and is created only in onCreate, so progress toasts stop
        // for the rest of this instance.
        cancelToast();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Pairs with restoreState in onCreateView, which runs only when the saved bundle is
        // non-null.
        mWebView.saveState(outState);
    }

    /**
     * Dims the icon to disabledAlpha and restores enabledAlpha after 300 ms as tap feedback. The
     * action itself runs immediately and is not delayed.
     */
    private void showPressedState(final MenuItem item) {
        item.getIcon().setAlpha(disabledAlpha);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                item.getIcon().setAlpha(enabledAlpha);
            }
        }, 300);
    }

    public void setUrl(String value) {
        this.url = value;
    }

    /**
     * A null argument is ignored, and the previous item, url, title and source stay in place.
     */
    public void setItem(RelatedItems relatedItems) {
        if (relatedItems != null) {
            this.item = relatedItems;
            this.url = relatedItems.getUri();
            this.title = relatedItems.getTitle();
            this.source = relatedItems.getAssociatedSource();
        }
    }

    public RelatedItems getItem() {
        return this.item;
    }

    public void loadUrl() {
        // Loads only when url differs from the value getLastLoadedUrl returns; otherwise, or when
        // mWebView is null, the call does nothing. Before loading, it stops the current page,
        // clears the view and its history, and sets clearHistory.
        if (mWebView != null && !getLastLoadedUrl().equals(url)) {
            mWebView.stopLoading();
            clearWebView();
            clearHistory = true;
            mWebView.loadUrl(url, extraHeaders);
        }
    }

    /**
     * Enables each navigation action only when the WebView can move that way and no history clear
     * is pending. Menu items that are still null before onCreateOptionsMenu are skipped.
     */
    public void setImageAlpha() {
        if (mWebView != null) {
            if (previous != null) {
                if (mWebView.canGoBack() && !clearHistory) {
                    previous.setEnabled(true);
                    previous.getIcon().setAlpha(enabledAlpha);
                } else {
                    previous.setEnabled(false);
                    previous.getIcon().setAlpha(disabledAlpha);
                }
            }

            if (next != null) {
                if (mWebView.canGoForward() && !clearHistory) {
                    next.setEnabled(true);
                    next.getIcon().setAlpha(enabledAlpha);
                } else {
                    next.setEnabled(false);
                    next.getIcon().setAlpha(disabledAlpha);
                }
            }

        }
    }

    private void cancelToast() {
        if (toast != null) {
            toast.cancel();
            toast = null;
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_webview_activity, menu);
        // These references let setImageAlpha and showPressedState change the items later.
        previous = menu.findItem(R.id.actionPrevious);
        next = menu.findItem(R.id.actionNext);
        refresh = menu.findItem(R.id.actionRefresh);
        share = menu.findItem(R.id.actionShare);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.actionPrevious) {
            if (mWebView.canGoBack()) {
                AnalyticsManager.log("Back button pressed in webview");
                mWebView.goBack();
            }
            // The tap is consumed even when there is no page to go back to.
            return true;

        } else if (id == R.id.actionNext) {
            if (mWebView.canGoForward()) {
                AnalyticsManager.log("Forward button pressed in webview");
                mWebView.goForward();
            }
            return true;

        } else if (id == R.id.actionRefresh) {
            showPressedState(refresh);
            mWebView.reload();
            return true;
        } else if (id == R.id.actionShare) {
            showPressedState(share);
            EventParameter fromWhere = EventParameter.from("Shared from", "WebView"),
                    itemType = EventParameter.from("Item type", "Article"),
                    mediaType = EventParameter.from("Social Network", "By Share List(Uncertain)");
            // The item id falls back to 0 when no RelatedItems was set, for example when only
            // setUrl was used.
            new ShareLogic(getActivity(), url, title, this.item != null ? this.item.getItemID() : 0).share(fromWhere, itemType, mediaType);
            return true;


        }

        return super.onOptionsItemSelected(item);
    }

    public void clearWebView() {
        if (mWebView == null) {
            return;
        }
        // Below API 18, clearView blanks the page. Newer versions load about:blank instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            mWebView.clearView();
        } else {
            mWebView.loadUrl("about:blank");
        }
        mWebView.clearHistory();
        mWebView.stopLoading();
        // Passing false clears only the in-memory cache and keeps the disk files.
        mWebView.clearCache(false);
    }

    /**
     * Returns the URL of the history entry one before the current index; for example, with three
     * entries and current index 2, it returns the entry at index 1. It returns an empty string
     * when there is no WebView, no list, no entries, or no entry or URL at that index.
     */
    private String getLastLoadedUrl() {
        if (mWebView != null) {
            if (mWebView.copyBackForwardList() != null) {
                WebBackForwardList list = mWebView.copyBackForwardList();
                if (list.getSize() > 0) {
                    WebHistoryItem item = list.getItemAtIndex(list.getCurrentIndex() - 1);
                    if (item != null && item.getUrl() != null) {
                        return item.getUrl();
                    } else {
                        return "";
                    }
                } else {
                    return "";
                }
            } else {
                return "";
            }
        }
        return "";
    }

    private class MyWebChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
            // Shows text such as 42% only while the toast still exists and the fragment is not
            // hidden. The navigation icons are refreshed on every progress change.
            if (toast != null && !isHidden()) {
                progress = newProgress + "%";
                toast.setText(progress);
                toast.show();

            }
            setImageAlpha();

            // Clearing history once the new page reaches 100 removes the entries from before
            // loadUrl, so back cannot return to the previous page.
            if (newProgress == 100 && clearHistory) {
                mWebView.clearHistory();
                clearHistory = false;
            }
        }

    }


}
