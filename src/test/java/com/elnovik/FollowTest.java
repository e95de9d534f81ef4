/*
 * Follows and then unfollows another user, reached through a commenter's name, and checks both
 * users' lists after each step. OtherUser acts on the ContentServer as a second account; its read
 * and comment are in place before the article opens. Screens started by the app are picked up with
 * ArticleTest.open. MainActivity is driven through its ActivityController: it is paused and
 * stopped while another screen is in front, and restarted and resumed before its menu is used
 * again, as following does. count and names read what a profile or list shows once loading is
 * done.
 */
package com.elnovik;

import android.app.Activity;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.elnovik.social.CommentsManager;
import com.elnovik.stubs.CommentArea;
import com.elnovik.stubs.ContentServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import static com.elnovik.AppStart.waitFor;
import static com.elnovik.ArticleTest.card;
import static com.elnovik.ArticleTest.open;
import static com.elnovik.ArticleTest.startApp;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Following a user from their profile, the following and followers lists, unfollowing. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h2400dp")
public class FollowTest {

    private static final String RETAIL = "Retail sales climb ahead of the holidays";

    private ContentServer server;

    @After
    public void stopServer() throws Exception {
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void followingFromAProfileListsEachInTheOthersListsUntilUnfollowed() throws Exception {
        server = ContentServer.start();
        ActivityController<MainActivity> app = startApp();
        MainActivity main = app.get();
        Activity mine = ProfileTest.signInFromProfileMenu(main);
        // A following count of 0 shows that the profile has loaded from the server after sign-in,
        // before it is closed.
        waitFor(() -> count(mine, R.id.text_following).equals("0"), 5000);
        mine.finish();
        // The display name the server gives the signed-in user is what the other user's followers
        // list must show later.
        String me = server.area(CommentArea.class).displayName(CommentsManager.getUserName());

        // Sam has read the article and commented on it: his name opens his profile
        OtherUser sam = new OtherUser("Google", "google-token-sam");
        sam.read("http://marketwatch.example/news/10090");
        // The comment id 10090 matches the last segment of the article path read above, so the
        // comment belongs to the article opened below.
        sam.comment(10090, "Prices are up as well");
        card(main, RETAIL).performClick();
        // MainActivity is paused and stopped, as it would be with the article in front of it.
        app.pause().stop();
        Activity article = open(main);
        waitFor(() -> CommentsTest.comment(article, "Prices are up as well") != null, 5000);
        TextView name = CommentsTest.commentView(article, "Prices are up as well").findViewById(R.id.metadata);
        ((Spanned) name.getText()).getSpans(0, 1, ClickableSpan.class)[0].onClick(name);
        Activity his = open(article);
        // A followers count of 0 shows the profile has loaded before the follow button is used.
        waitFor(() -> count(his, R.id.text_followers).equals("0"), 5000);

        // follow: his followers list has me, my following list has him
        his.findViewById(R.id.text_follow).performClick();
        // Reaching 1 means the follow round trip is done before either list is opened.
        waitFor(() -> count(his, R.id.text_followers).equals("1"), 5000);
        his.findViewById(R.id.text_followers).performClick();
        assertEquals(List.of(me), names(open(his)));
        assertEquals(List.of("Sam"), names(following(main, app)));

        // unfollow reverses it
        his.findViewById(R.id.text_follow).performClick();
        waitFor(() -> count(his, R.id.text_followers).equals("0"), 5000);
        his.findViewById(R.id.text_followers).performClick();
        // An empty list is expected: names returns nothing once the progress bar hides and no rows
        // are left.
        assertEquals(List.of(), names(open(his)));
        assertEquals(List.of(), names(following(main, app)));
    }

    /** Menu → profile, then my following count: the list it opens. */
    private static Activity following(MainActivity main, ActivityController<MainActivity> app) throws Exception {
        // MainActivity was stopped while other screens were open, so it is brought back to the
        // front before its menu item can be clicked.
        app.restart().resume();
        shadowOf(main).clickMenuItem(R.id.action_user_profile);
        app.pause().stop();
        Activity mine = open(main);
        // The counter reads '-' until it loads. Any other first word means the count arrived, so
        // the click opens a populated list.
        waitFor(() -> !count(mine, R.id.text_following).equals("-"), 5000);
        mine.findViewById(R.id.text_following).performClick();
        mine.finish();
        return open(mine);
    }

    /** The names a followers or following list shows, once loaded. */
    private static List<String> names(Activity list) throws InterruptedException {
        // Rows are read only after the progress bar goes away, so a list that is still loading is
        // not mistaken for one with no names.
        waitFor(() -> list.findViewById(R.id.progress_bar).getVisibility() != android.view.View.VISIBLE, 5000);
        RecyclerView rows = list.findViewById(R.id.recycler_view);
        List<String> names = new ArrayList<>();
        // Only the child views attached to the RecyclerView are read.
        for (int i = 0; i < rows.getChildCount(); i++) {
            TextView title = rows.getChildAt(i).findViewById(R.id.text_title);
            // Rows without a text_title view are skipped.
            if (title != null) {
                names.add(title.getText().toString());
            }
        }
        return names;
    }

    /** The count a profile's followers or following counter shows. */
    private static String count(Activity profile, int id) {
        // Keeps the first whitespace-separated word of the counter. For example, a text of "1
        // followers" gives "1".
        return ((TextView) profile.findViewById(id)).getText().toString().split("\\s")[0];
    }
}
