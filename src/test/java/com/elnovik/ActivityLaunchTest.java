/*
 * Robolectric tests that launch each activity with an intent carrying the extras a caller would
 * send, then check that it ended up resumed and not finishing. A ContentServer from the stubs
 * package is started before each test and stopped after it. launch drives the activity through
 * setup, then alternates idling the main looper with short sleeps, so that work started off the
 * main thread can post its results before the assertion.
 */
package com.elnovik;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.Toast;

import com.elnovik.menu.SendFeedbackActivity;
import com.elnovik.model.Clusters;
import com.elnovik.model.LoginIdentity;
import com.elnovik.stubs.ContentServer;
import com.elnovik.tasks.GetSingleClusterTask;
import com.elnovik.video.VideoPlayerActivity;
import com.elnovik.widget.AppWidgetConfigurationActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Each activity of the manifest, launched with the extras one of its callers sends, reaches onResume. */
@RunWith(RobolectricTestRunner.class)
public class ActivityLaunchTest {

    private ContentServer server;

    @Before
    public void startServer() throws Exception {
        // The server is started anew for each test and stopped after it, so no launch reuses
        // another test's instance.
        server = ContentServer.start();
    }

    @After
    public void stopServer() throws Exception {
        server.stop();
    }

    @Test
    public void itemView() throws Exception {
        // These are the same id array, index, item id and cluster flag that the widget's fill-in
        // intent puts on a row click.
        launch(ItemViewActivity.class, new Intent().putExtra("bundle_key_id", new long[]{10000, 10010})
                .putExtra("bundle_index", 0).putExtra("bundle_rel_item_id", 10000L).putExtra("bundle_showing_cluster", true));
    }

    /**
     * The NullTextToast shadow turns a null toast text into an empty string during this test.
     */
    @Test
    @Config(shadows = NullTextToast.class)
    public void webView() throws Exception {
        // These are the title, uri and associatedSource extras that the widget's fill-in intent
        // also carries.
        launch(WebViewActivity.class, new Intent().putExtra("title", "Parliament passes the new budget after a long night")
                .putExtra("uri", "http://dailyplanet.example/news/10000").putExtra("associatedSource", "Daily Planet"));
    }

    @Test
    public void wonBadge() throws Exception {
        launch(WonBadgeActivity.class, new Intent().putExtra("badgeType", "reader").putExtra("badgeLevel", 1));
    }

    @Test
    public void composeSoapboxEntry() throws Exception {
        launch(ComposeSoapboxEntryActivity.class, new Intent().putExtra("mailbox", "general").putExtra("bundle_sp_entry_type", 1));
    }

    @Test
    public void composeSoapboxAnswer() throws Exception {
        launch(ComposeSoapboxAnswerActivity.class, new Intent().putExtra("parent_id", 500L));
    }

    @Test
    public void manageTopics() throws Exception {
        launch(ManageTopicsActivity.class, new Intent());
    }

    @Test
    public void sendFeedback() throws Exception {
        launch(SendFeedbackActivity.class, new Intent());
    }

    @Test
    public void videoPlayer() throws Exception {
        launch(VideoPlayerActivity.class, new Intent().putExtra("VIDEO_URL", "http://dailyplanet.example/video/10000.mp4"));
    }

    @Test
    public void adsRemoval() throws Exception {
        launch(AdsRemovalActivity.class, new Intent());
    }

    @Test
    public void commentsList() throws Exception {
        launch(CommentsListActivity.class, new Intent().putExtra("itemID", 500L).putExtra("parent_id", -1L).putExtra("bundle_comment_type", 3));
    }

    @Test
    public void coverageVideoFeed() throws Exception {
        // get() blocks until the task finishes, so the activity receives the id of a cluster
        // actually loaded for item 10000.
        Clusters cluster = new GetSingleClusterTask(null, RuntimeEnvironment.getApplication(), false).execute(10000L).get();
        launch(CoverageVideoFeedActivity.class, new Intent().putExtra("bundle_cluster_id", cluster.getId())
                .putExtra("bundle_rel_item_id", 10000L).putExtra("bundle_key_is_video", false));
    }

    @Test
    public void createUserProfile() throws Exception {
        launch(CreateUserProfileActivity.class, new Intent());
    }

    @Test
    public void exoPlayerVideo() throws Exception {
        launch(ExoPlayerVideoActivity.class, new Intent().putExtra("video_uri", "http://dailyplanet.example/video/10000.mp4"));
    }

    @Test
    public void followersFollowing() throws Exception {
        // bundle_id carries a LoginIdentity object rather than a plain string.
        launch(FollowersFollowingActivity.class, new Intent().putExtra("bundle_isfollowing", true)
                .putExtra("bundle_id", new LoginIdentity("u-dana", "AndroidDevice", "Dana")));
    }

    @Test
    public void login() throws Exception {
        launch(LoginActivity.class, new Intent().putExtra("login_activity_action_type", 2));
    }

    @Test
    public void manageLocale() throws Exception {
        launch(ManageLocaleActivity.class, new Intent());
    }

    @Test
    public void manageSource() throws Exception {
        launch(ManageSourceActivity.class, new Intent());
    }

    @Test
    public void soapboxItem() throws Exception {
        launch(SoapboxItemActivity.class, new Intent().putExtra("itemID", 500L).putExtra("mailbox", "general")
                .putExtra("bundle_sp_entry_type", 1).putExtra("bundle_scroll_comments", false).putExtra("bundle_comment_id", -1L));
    }

    @Test
    public void soapboxQuestion() throws Exception {
        launch(SoapboxQuestionActivity.class, new Intent().putExtra("itemID", 500L).putExtra("mailbox", "general")
                .putExtra("bundle_sp_entry_type", 2).putExtra("bundle_scroll_comments", false).putExtra("bundle_comment_id", -1L));
    }

    @Test
    public void userProfile() throws Exception {
        launch(UserProfileActivity.class, new Intent().putExtra("bundle_username", "u-dana")
                .putExtra("bundle_network_name", "AndroidDevice").putExtra("bundle_display_name", "Dana"));
    }

    @Test
    public void appWidgetConfiguration() throws Exception {
        launch(AppWidgetConfigurationActivity.class, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 1));
    }

    private void launch(Class<? extends Activity> cls, Intent intent) throws InterruptedException {
        // setup() takes the activity through create, start and resume before the waiting loop
        // begins.
        Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
        // Thirty passes, each running the queued main-thread tasks and then sleeping 50 ms, give
        // background work at least 1.5 s to post its results.
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // The test fails if the activity paused or finished itself, for example after rejecting
        // its extras.
        assertTrue(activity.isResumed() && !activity.isFinishing());
    }

    @Implements(Toast.class)
    public static class NullTextToast extends ShadowToast {
        @Implementation
        protected static Toast makeText(Context context, CharSequence text, int duration) {
            // A null text is swapped for an empty string before delegating to
            // ShadowToast.makeText.
            return ShadowToast.makeText(context, text == null ? "" : text, duration);
        }
    }
}
