/*
 * Takes a user who chose the anonymous identity at a Twitter sign-in, loses that identity by
 * restarting the ContentServer, and links it again through the community button. A change in the
 * comments_sk preference shows the re-login. The LoginActivity started by the button is then built
 * from its intent and its Twitter option clicked. Finally, the server's linked accounts for the
 * Twitter token are compared with the stored user name.
 */
package com.elnovik;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.elnovik.social.CommentsManager;
import com.elnovik.social.SocialManager;
import com.elnovik.stubs.CommentArea;
import com.elnovik.stubs.ContentServer;
import com.elnovik.utilities.SharedPreference;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Collections;

import static com.elnovik.AppStart.launchFromSplash;
import static com.elnovik.AppStart.waitFor;
import static com.elnovik.CommentSettingsTest.chooseIdentity;
import static com.elnovik.CommentsTest.PARLIAMENT;
import static com.elnovik.CommentsTest.openArticle;
import static com.elnovik.CommentsTest.type;
import static com.elnovik.CommunityTest.tabs;
import static com.elnovik.SignInTest.chooseNetwork;
import static com.elnovik.SignInTest.openCommentSettings;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The anonymous identity linked to a social network from the community's button (LoginActivity, action 1). The
 * anonymous identity chosen at a sign-in counts as linked already (CommentsManager.setLoginIdentity); a re-login drops that.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h2400dp")
public class LinkTest {

    private ContentServer server;

    @After
    public void stopServer() throws Exception {
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void anonymousUserLinksTwitterFromTheCommunityButton() throws Exception {
        server = ContentServer.start();
        Activity main = launchFromSplash();
        TextView login = openCommentSettings(main);
        chooseNetwork(login, R.id.radio_twitter);
        chooseIdentity("(AndroidDevice)");
        // comments_nn taking the chosen name shows that the identity choice is stored before the
        // key is read.
        waitFor(() -> "AndroidDevice".equals(SharedPreference.readString("comments_nn", "")), 3000);
        // The session key is kept so that a later re-login can be detected by its change.
        String key = SharedPreference.readString("comments_sk", "");

        // the server restarts and no longer knows the identity: its comment is rejected, the app logs in again, unlinked
        server.stop();
        server = ContentServer.start();
        Activity article = openArticle(main, PARLIAMENT);
        type(article, "Back again");
        article.findViewById(R.id.input_send).performClick();
        // The default passed to readString is the key itself, so a missing preference counts as
        // unchanged and the wait goes on until a different key is stored.
        waitFor(() -> !key.equals(SharedPreference.readString("comments_sk", key)), 5000);
        assertFalse(CommentsManager.isAnonymousLinkedToSocial());

        // the community's button asks to link a network; Twitter's stand-in is signed in already
        main.findViewById(R.id.nav_community).performClick();
        // The tab layout must exist and hold tabs before the floating button is clicked.
        waitFor(() -> tabs(main) != null && tabs(main).getTabCount() > 0, 8000);
        main.findViewById(R.id.fab).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.ACTION_LINK, intent.getIntExtra("login_activity_action_type", 0));
        Activity link = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        link.findViewById(R.id.twitter_container).performClick();
        // The activity finishing is the sign that linking completed. The assert that follows fails
        // the test if the wait ran out instead.
        waitFor(link::isFinishing, 5000);
        assertTrue(link.isFinishing());
        assertTrue(CommentsManager.isAnonymousLinkedToSocial());
        // The server must list exactly this user, under its comments_un name, for the Twitter
        // token the app holds.
        assertEquals(Collections.singletonList(SharedPreference.readString("comments_un", "")), server.area(CommentArea.class)
                .linked("Twitter", SocialManager.getInstance().getTwitterSocial().getAccessToken()));
    }
}
