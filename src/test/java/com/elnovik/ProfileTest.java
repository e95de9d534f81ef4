/*
 * Robolectric end-to-end tests of the user profile, run against a local ContentServer that is
 * started in each test and stopped afterwards. The long test signs in from the profile menu,
 * reads, comments on and tags an article. It then checks the points and badges the server
 * computed, the tagline limit, the in-feed points item and another user's read-only profile. Each
 * new screen is built from the intent its predecessor started, after the previous activity is
 * paused and stopped or finished. The second test pushes a badge message while the app is in front
 * and expects the won-badge screen to start.
 */
package com.elnovik;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.elnovik.fragments.SelectTagFragment;
import com.elnovik.social.CommentsManager;
import com.elnovik.grow.userprofile.infeeds.TotalPointInFeedItem;
import com.elnovik.stubs.CommentArea;
import com.elnovik.stubs.ContentServer;
import com.elnovik.stubs.ItemArea;
import com.elnovik.viewadapters.v2.SummaryViewAdapter;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import static com.elnovik.AppStart.launchFromSplash;
import static com.elnovik.ArticleTest.card;
import static com.elnovik.ArticleTest.open;
import static com.elnovik.ArticleTest.startApp;
import static com.elnovik.AppStart.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The user profile, its points and badges, the tagline, other users' profiles and the in-feed points item. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h2400dp")
public class ProfileTest {

    /**
     * Title of the feed card that is read, commented on, tagged and later reopened to reach
     * another user's comments.
     */
    private static final String RETAIL = "Retail sales climb ahead of the holidays";

    private ContentServer server;

    @After
    public void stopServer() throws Exception {
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void profileShowsThePointsAndBadgesTheServerComputed() throws Exception {
        server = ContentServer.start();
        ActivityController<MainActivity> app = startApp();
        MainActivity main = app.get();
        // the first time, the tutorial signs in and leads to my profile: nothing done yet
        Activity first = signInFromProfileMenu(main);
        // Polls until the first profile tab shows "0", because the points load after the screen is
        // built.
        waitFor(() -> reputation(first).equals("0"), 5000);
        assertEquals("0", reputation(first));
        first.finish();

        // I read an article, comment on it and tag it
        card(main, RETAIL).performClick();
        // The main activity is paused and stopped before the article screen it started is created,
        // so the main activity goes through the same lifecycle steps as when a screen covers it.
        app.pause().stop();
        Activity article = open(main);
        // The server records the read under the signed-in user name; the comment is typed only
        // after this record exists.
        waitFor(() -> server.area(ItemArea.class).reads.containsKey(CommentsManager.getUserName()), 5000);
        ((EditText) article.findViewById(R.id.edit_input)).setText("Good news for the shops");
        article.findViewById(R.id.input_send).performClick();
        waitFor(() -> !server.area(CommentArea.class).commentsBy(CommentsManager.getUserName()).isEmpty(), 5000);
        article.finish();
        // After the article finishes, main is restarted and resumed so its feed cards can be
        // clicked again.
        app.restart().resume();
        card(main, RETAIL).findViewById(R.id.select_tag).performClick();
        // The tag picker is a fragment looked up by its class's canonical name; it is added
        // asynchronously, hence the wait.
        waitFor(() -> main.getSupportFragmentManager().findFragmentByTag(SelectTagFragment.class.getCanonicalName()) != null, 2000);
        main.getSupportFragmentManager().findFragmentByTag(SelectTagFragment.class.getCanonicalName()).getView().findViewById(R.id.tag3).performClick();
        // Success is judged by the server having a tag vote keyed by this user, not by anything on
        // screen.
        waitFor(() -> server.area(ItemArea.class).tagVotes.containsKey(CommentsManager.getUserName()), 5000);

        // menu → profile: my points and badges as the server computed them
        shadowOf(main).clickMenuItem(R.id.action_user_profile);
        app.pause().stop();
        Activity profile = open(main);
        // The total depends on the three actions done above; polling avoids reading the tab before
        // the server's answer arrives.
        waitFor(() -> reputation(profile).equals("55"), 5000);
        assertEquals("55", reputation(profile));
        List<String> screen = AppStart.screen(profile);
        // containsAll checks only that the three badge names appear on screen, in any order.
        assertTrue(screen.containsAll(List.of("News Reader Bronze", "Commenter Bronze", "Editor Bronze")));
        // my 30 commenting points of the 300 that silver needs
        assertTrue(screen.contains(profile.getString(R.string.next_update_in, "270")));

        // the tagline: over 100 characters is refused, a shorter one is kept by the server
        profile.findViewById(R.id.text_user_tagline).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog, 2000);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText edit = dialog.findViewById(R.id.change_tagline);
        // A char array is filled with '\0', which is replaced by 'a', giving 101 characters, one
        // past the 100 allowed, so the positive button must be disabled.
        edit.setText(new String(new char[101]).replace('\0', 'a'));
        assertFalse(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        edit.setText("Reads the news twice");
        // The shorter text enables the button; the click sends it, and the profile shows it only
        // after the server keeps it.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TextView tagline = profile.findViewById(R.id.text_user_tagline);
        waitFor(() -> tagline.getText().toString().equals("Reads the news twice"), 4000);
        assertEquals("Reads the news twice", tagline.getText().toString());
        profile.finish();
        app.restart().resume();

        // back in All News: the in-feed item of my total points
        waitFor(() -> inFeed(main) != null, 5000);
        // The in-feed item puts the total on one line and its label on the next.
        assertEquals("55\nYour total points", totalPoints(main));

        // another user's profile from their name on a comment
        OtherUser dana = new OtherUser("Facebook", "token-of-dana");
        dana.read("http://marketwatch.example/news/10090");
        dana.read("http://dailyplanet.example/news/10000");
        dana.comment(10090, "Prices are up as well");
        dana.comment(10090, "Rents are up too");
        dana.comment(10000, "A long night for the ministers");
        // Another user's reads and comments are made before the article is opened, so their
        // comments are already listed when it loads.
        card(main, RETAIL).performClick();
        app.pause().stop();
        Activity again = open(main);
        waitFor(() -> CommentsTest.comment(again, "Prices are up as well") != null, 5000);
        TextView name = CommentsTest.commentView(again, "Prices are up as well").findViewById(R.id.metadata);
        ((Spanned) name.getText()).getSpans(0, 1, ClickableSpan.class)[0].onClick(name);
        Activity theirs = open(again);
        // The other user's profile shows their own total, not the signed-in user's 55.
        waitFor(() -> reputation(theirs).equals("110"), 5000);
        assertEquals("110", reputation(theirs));
        // past the superfan level: that badge beside the others
        assertTrue(AppStart.screen(theirs).containsAll(List.of("News Superfan", "News Reader Bronze", "Commenter Bronze")));
        theirs.findViewById(R.id.text_user_tagline).performClick();
        // On someone else's profile, tapping the tagline must not add the edit dialog fragment.
        assertNull(((FragmentActivity) theirs).getSupportFragmentManager().findFragmentByTag("EditTaglineDialog"));
    }

    /** The All News feed's in-feed item of the total points, scrolled into view: its text. */
    private static String totalPoints(MainActivity main) throws InterruptedException {
        RecyclerView list = main.findViewById(R.id.recycler_view);
        // indexOf would give -1 if the item were missing, so callers first wait for inFeed to
        // return non-null.
        int position = ((SummaryViewAdapter) list.getAdapter()).getItems().indexOf(inFeed(main));
        list.scrollToPosition(position);
        // scrollToPosition only asks for a layout; the view holder exists once the item is bound,
        // so the code waits for it.
        waitFor(() -> list.findViewHolderForAdapterPosition(position) != null, 2000);
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.text)).getText().toString();
    }

    /**
     * Scans the All News adapter's items and returns the first TotalPointInFeedItem, or null while
     * the feed has none.
     */
    private static Object inFeed(MainActivity main) {
        RecyclerView list = main.findViewById(R.id.recycler_view);
        for (Object item : ((SummaryViewAdapter) list.getAdapter()).getItems()) {
            if (item instanceof TotalPointInFeedItem) {
                return item;
            }
        }
        return null;
    }

    /** The total points on the profile's Reputation tab. */
    private static String reputation(Activity profile) {
        TabLayout tabs = profile.findViewById(R.id.tabs);
        CharSequence text = tabs.getTabAt(0).getText();
        // Null tab text gives "" so a poll keeps waiting instead of throwing; otherwise the first
        // whitespace-separated token is the total, e.g. "55 ..." gives "55".
        return text == null ? "" : text.toString().split("\\s")[0];
    }

    @Test
    public void badgeWonWhileTheAppIsInFrontIsShown() throws Exception {
        server = ContentServer.start();
        Activity main = launchFromSplash();
        // Waiting for ten titles means the feed is loaded, so the app is in front when the message
        // arrives.
        waitFor(() -> FeedTest.titles(main).size() == 10, 8000);
        // FCM delivers the badge message (its collapse key apart from the data) on a thread of its own
        Bundle message = new Bundle();
        message.putString("collapse_key", "badge_obtained");
        message.putString("user_badge_type", "commenter");
        message.putString("user_badge_level", "2");
        FCMMessagingService service = Robolectric.setupService(FCMMessagingService.class);
        // The thread is not joined; the test instead waits for main to start the next activity.
        Thread fcm = new Thread(() -> service.onMessageReceived(new RemoteMessage(message)));
        fcm.start();
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null, 5000);
        Intent next = shadowOf(main).getNextStartedActivity();
        // A badge message received while the app is in front starts WonBadgeActivity directly.
        assertEquals(WonBadgeActivity.class.getName(), next.getComponent().getClassName());
        Activity won = Robolectric.buildActivity(WonBadgeActivity.class, next).setup().get();
        // Type "commenter" with level "2" is shown as "Commenter Silver".
        assertEquals("Commenter Silver", ((TextView) won.findViewById(R.id.badge_name)).getText().toString());
    }

    /** Menu → profile: the first time the tutorial, whose last page signs in with Twitter; then the profile. */
    static Activity signInFromProfileMenu(Activity main) throws Exception {
        shadowOf(main).clickMenuItem(R.id.action_user_profile);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(CreateUserProfileActivity.class.getName(), intent.getComponent().getClassName());
        FragmentActivity tutorial = Robolectric.buildActivity(CreateUserProfileActivity.class, intent).setup().get();
        ViewPager pager = tutorial.findViewById(R.id.pager);
        // Index 3 is the fourth pager page, the one that holds the sign-in controls; the wait
        // covers its lazy creation.
        pager.setCurrentItem(3);
        waitFor(() -> tutorial.findViewById(R.id.login_twitter_container) != null, 2000);
        // The checkbox is ticked before the sign-in tap.
        tutorial.findViewById(R.id.checkbox).performClick();
        tutorial.findViewById(R.id.login_twitter_container).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != null, 8000);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView identities = ((AlertDialog) dialog).getListView();
        // The identities are listed in an AlertDialog; the first row is clicked as a user choosing
        // it.
        identities.performItemClick(identities.getChildAt(0), 0, 0);
        // the Smart Lock step (Twitter keeps no credential) ends in the profile
        waitFor(() -> shadowOf(tutorial).peekNextStartedActivity() != null, 3000);
        Intent next = shadowOf(tutorial).getNextStartedActivity();
        assertEquals(UserProfileActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(UserProfileActivity.class, next).setup().get();
    }
}
