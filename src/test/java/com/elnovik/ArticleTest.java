/*
 * Opens articles from feed cards against a ContentServer started by each test, and checks the
 * page, read reports, app indexing, full content, push links, read on site and video. The helpers
 * chain together: startApp follows the splash to MainActivity and waits for the first ten titles.
 * card scrolls to a cluster's card and returns its clickable view, and the tap only records an
 * intent that open builds into an activity. page takes the view of the pager's current fragment,
 * and withText searches the shown views for exact text. NAME_ASCENDING makes
 * aCardOpensItsArticleWithItsTopicCommentsAndTags run first of the five.
 */
package com.elnovik;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.elnovik.database.TopicDBAdapter;
import com.elnovik.extras.ElnoVikApplication;
import com.elnovik.model.Clusters;
import com.elnovik.stubs.ContentServer;
import com.elnovik.stubs.ItemArea;
import com.elnovik.utilities.SharedPreference;
import com.elnovik.video.VideoPlayerActivity;
import com.elnovik.viewadapters.ItemViewAdapter;
import com.elnovik.viewadapters.v2.SummaryViewAdapter;
import com.elnovik.viewadapters.v2.recyclermodels.FullContentImageModel;
import com.elnovik.viewadapters.v2.recyclermodels.FullContentVideoModel;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

import static com.elnovik.AppStart.screen;
import static com.elnovik.AppStart.waitFor;
import static com.elnovik.FeedTest.titles;
import static com.elnovik.SearchTest.menu;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The article page with its app indexing, read on site and video, from a card of the feed, against
 * the server replacement.
 * The app's singletons outlive a test in this JVM and the server's state does not: the test that needs the server to
 * know the app's silent identity (logged in once, at the first start) runs first.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h2400dp")
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ArticleTest {

    /**
     * Titles must match the served items exactly, since card compares them with equals; PARLIAMENT
     * is package-visible, the rest private.
     */
    static final String PARLIAMENT = "Parliament passes the new budget after a long night";
    private static final String RETAIL = "Retail sales climb ahead of the holidays";
    private static final String TELESCOPE = "Telescope finds water vapour on a distant planet";
    private static final String BANK = "Central bank holds interest rates steady";
    private static final String CUP = "City wins the cup in extra time";

    private ContentServer server;

    @After
    public void stopServer() throws Exception {
        // Guarded because the field stays null if no test reached ContentServer.start().
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void aCardOpensItsArticleWithItsTopicCommentsAndTags() throws Exception {
        server = ContentServer.start();
        ActivityController<MainActivity> app = startApp();
        MainActivity main = app.get();
        // The read indicator is hidden before the tap, and the last step of this test expects it
        // shown.
        assertFalse(card(main, PARLIAMENT).findViewById(R.id.read_indicator).isShown());
        card(main, PARLIAMENT).performClick();
        // Pausing and stopping the feed while the article is open lets restart().resume() later
        // rerun its lifecycle, which is when the read mark must appear.
        app.pause().stop();
        Activity article = open(main);
        waitFor(() -> withText(article, "State budget") != null, 8000);
        List<String> page = screen(article);
        assertTrue(page.contains("Comment 3 on parliament passes the new budget after a long night"));
        // screen lists text views in tree order, so the entry right after the label "Important" is
        // its count.
        assertEquals("4", page.get(page.indexOf("Important") + 1));
        assertTrue(page.containsAll(List.of("Interesting", "Funny", "Sad", "Must read")));
        // the opening is reported for the silent identity
        String user = SharedPreference.readString("tags_un", "");
        waitFor(() -> server.area(ItemArea.class).reads.containsKey(user), 5000);
        // The first read report for that user names item 10000, the same id as in the Daily Planet
        // link.
        assertEquals(10000, server.area(ItemArea.class).reads.get(user).get(0).get("itemID").getAsLong());

        withText(article, "State budget").performClick();
        assertTrue(TopicDBAdapter.getInstance(article).getTopicsByName("State budget").isFollowed());

        ViewPager pager = article.findViewById(R.id.view_pager);
        // A fake drag left by 70% of the pager width goes past the page turn, so the pager settles
        // on item 1, the Retail story.
        pager.beginFakeDrag();
        pager.fakeDragBy(-pager.getWidth() * 0.7f);
        pager.endFakeDrag();
        waitFor(() -> false, 1000);
        assertEquals(1, pager.getCurrentItem());
        assertNotNull(withText(page(article), RETAIL));
        // app indexing follows the item shown
        waitFor(() -> indexed().contains("Indexed recipe " + RETAIL + " view successfully."), 3000);
        // Indexing ends the first item's view before starting the next: start Parliament, end
        // Parliament, then start Retail.
        assertEquals(List.of("Indexed recipe " + PARLIAMENT + " view successfully.", "Indexed recipe " + PARLIAMENT + " view end successfully.",
                "Indexed recipe " + RETAIL + " view successfully."), indexed());

        article.onBackPressed();
        assertTrue(article.isFinishing());
        // The feed is brought back to the foreground only after the article finished on back.
        app.restart().resume();
        waitFor(() -> false, 500);
        assertTrue(card(main, PARLIAMENT).findViewById(R.id.read_indicator).isShown());
    }

    @Test
    public void aProprietaryCardShowsItsFullContent() throws Exception {
        server = ContentServer.start();
        MainActivity main = startApp().get();
        card(main, BANK).performClick();
        Activity article = open(main);
        waitFor(() -> withText(page(article), "The governor said the bank would wait for more data on prices.") != null, 8000);
        assertNotNull(withText(page(article), "The central bank kept its main rate where it was for a third meeting in a row."));
        // A proprietary article shows its text in the page and no Read on site line.
        assertNull(withText(page(article), "Read on site: Market Watch"));
        // the blocks in the order of the HTML (an ad may stand between them)
        RecyclerView rows = page(article).findViewById(R.id.recycler_view);
        // The first image row must also have its own view holder type at that position, not just a
        // model in the adapter.
        int image = ((ItemViewAdapter) rows.getAdapter()).indexOfClass(FullContentImageModel.class);
        assertTrue(rows.findViewHolderForAdapterPosition(image) instanceof FullContentImageModel.ViewHolder);
        // The video row comes after the image, keeping the blocks in the HTML's order.
        assertTrue(((ItemViewAdapter) rows.getAdapter()).indexOfClass(FullContentVideoModel.class) > image);
        page(article).findViewById(R.id.video_thumbnail).performClick();
        Intent player = shadowOf(article).getNextStartedActivity();
        assertEquals(ExoPlayerVideoActivity.class.getName(), player.getComponent().getClassName());
        // The player receives a URL built from the static host plus media/10040.mp4.
        assertEquals("http://127.0.0.1:8089/static/media/10040.mp4", player.getStringExtra("video_uri"));
    }

    @Test
    public void aPushOfAnItemTheServerDoesNotKnowOpensItsLinkAndFinishes() throws Exception {
        server = ContentServer.start();
        startApp();
        Context context = ElnoVikApplication.getinstance();
        // The service is created by Robolectric and its onMessageReceived is called directly, with
        // alert and item_id as data.
        FCMMessagingService fcm = Robolectric.setupService(FCMMessagingService.class);
        fcm.onMessageReceived(new RemoteMessage.Builder("app@fcm").addData("alert", "Gone").addData("item_id", "99999").build());
        // The notification is looked up by the item's id, 99999.
        Notification notification = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(99999);
        // The saved intent of the PendingIntent is what tapping the notification would deliver.
        Intent tapped = shadowOf(notification.contentIntent).getSavedIntent();
        Activity article = Robolectric.buildActivity(ItemViewActivity.class, tapped).setup().get();
        // The article for an id the server does not know finishes itself after starting
        // WebViewActivity on the item's link, so the test waits for isFinishing.
        waitFor(article::isFinishing, 10000);
        assertTrue(article.isFinishing());
        Intent link = shadowOf(article).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), link.getComponent().getClassName());
        assertEquals("http://go.app.example/elnovik/item/99999", link.getStringExtra("uri"));
    }

    @Test
    @Config(shadows = ActivityLaunchTest.NullTextToast.class)
    public void readOnSiteOpensTheItemsPageInTheAppOrInTheBrowser() throws Exception {
        server = ContentServer.start();
        MainActivity main = startApp().get();
        card(main, PARLIAMENT).performClick();
        Activity article = open(main);
        waitFor(() -> withText(article, "Read on site: Daily Planet") != null, 8000);
        ((View) withText(article, "Read on site: Daily Planet").getParent()).performClick();
        // getNextStartedActivity takes the intent off the queue, so the second click's intent is
        // read fresh at the end.
        Intent web = shadowOf(article).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        Activity site = Robolectric.buildActivity(WebViewActivity.class, web).setup().get();
        assertEquals("http://dailyplanet.example/news/10000", shadowOf((WebView) site.findViewById(R.id.webView)).getLastLoadedUrl());
        // Refresh in the page's menu reloads it
        menu(site).performIdentifierAction(R.id.actionRefresh, 0);
        // Refresh from the menu must reload the same WebView exactly once.
        assertEquals(1, shadowOf((WebView) site.findViewById(R.id.webView)).getReloadInvocations());

        // With externalBrowserEnabled set, the same click starts an ACTION_VIEW intent carrying
        // the link as its data instead of WebViewActivity.
        SharedPreference.writeBoolean("externalBrowserEnabled", true);
        ((View) withText(article, "Read on site: Daily Planet").getParent()).performClick();
        Intent browser = shadowOf(article).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://dailyplanet.example/news/10000", browser.getDataString());
    }

    @Test
    public void theVideoCardPlaysItsItem() throws Exception {
        server = ContentServer.start();
        MainActivity main = startApp().get();
        View card = card(main, CUP);
        // The play icon appears only on the video card.
        assertTrue(card.findViewById(R.id.ic_video_play).isShown());
        card.performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), next.getComponent().getClassName());
        Activity player = Robolectric.buildActivity(VideoPlayerActivity.class, next).setup().get();
        // The player's content has a WebView as its first child, and it loads the item's page.
        WebView page = (WebView) ((ViewGroup) player.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("http://sportsdesk.example/news/10020", shadowOf(page).getLastLoadedUrl());
    }

    /** What the App Indexing calls of the article page logged. */
    private static List<String> indexed() {
        List<String> messages = new ArrayList<>();
        // ShadowLog keeps the app's log calls by tag, and the common prefix is stripped so the
        // expected lines stay short.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AppIndex")) {
            messages.add(item.msg.replace("App Indexing API: ", ""));
        }
        return messages;
    }

    /** The app from its start to the All News feed, its first page in. */
    static ActivityController<MainActivity> startApp() throws Exception {
        // Unlike launchFromSplash, this keeps the MainActivity controller, so tests can pause,
        // stop and restart the feed.
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null, 5000);
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class, shadowOf(splash).getNextStartedActivity()).setup();
        // Exactly ten titles marks the first page of the feed as loaded.
        waitFor(() -> titles(app.get()).size() == 10, 8000);
        return app;
    }

    /** The card of the cluster showing the item of that title, scrolled into view. */
    static View card(Activity main, String title) throws InterruptedException {
        RecyclerView list = main.findViewById(R.id.recycler_view);
        SummaryViewAdapter adapter = (SummaryViewAdapter) list.getAdapter();
        for (Clusters cluster : adapter.getClusters()) {
            if (cluster.getShowedItem().getTitle().equals(title)) {
                // The position comes from getItems, which may hold more than clusters, so the
                // cluster's index in getClusters cannot be used.
                int position = adapter.getItems().indexOf(cluster);
                list.scrollToPosition(position);
                waitFor(() -> list.findViewHolderForAdapterPosition(position) != null, 2000);
                // The returned view is the card's R.id.parent, the part that takes the tap and
                // holds the read indicator.
                return list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.parent);
            }
        }
        // A missing card fails the test here instead of returning null.
        throw new AssertionError("no card " + title);
    }

    /** The activity the given one started last, created and shown. */
    static Activity open(Activity from) throws Exception {
        // This consumes the next started intent, so each call needs a new start from the given
        // activity.
        Intent next = shadowOf(from).getNextStartedActivity();
        @SuppressWarnings("unchecked")
        Class<Activity> target = (Class<Activity>) Class.forName(next.getComponent().getClassName());
        return Robolectric.buildActivity(target, next).setup().get();
    }

    /** The page the article screen shows now. */
    static View page(Activity article) {
        ViewPager pager = article.findViewById(R.id.view_pager);
        // The view comes from the fragment the pager's adapter gives for the current index.
        return ((Fragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem())).getView();
    }

    /** The first shown text view of the activity with that text, or null. */
    static TextView withText(Activity activity, String text) {
        return withText(activity.getWindow().getDecorView(), text);
    }

    static TextView withText(View view, String text) {
        // A hidden view ends the search of its whole subtree, and a null view, such as a
        // fragment's missing view, finds nothing.
        if (view == null || !view.isShown()) {
            return null;
        }
        // contentEquals compares the string with the view's CharSequence, styled text included,
        // character for character.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = withText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
