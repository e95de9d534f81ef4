package com.elnovik;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;

import com.elnovik.stubs.CommentArea;
import com.elnovik.stubs.ContentServer;
import com.elnovik.utilities.SharedPreference;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import static com.elnovik.AppStart.waitFor;
import static com.elnovik.ArticleTest.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The silent (anonymous) login at every creation of MainActivity, and a server key the server rejects recovered
 * by a new silent login.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h2400dp")
public class SilentLoginTest {

    private ContentServer server;

    @After
    public void stopServer() throws Exception {
        if (server != null) {
            // The server is null when the test failed before starting it.
            server.stop();
        }
    }

    @Test
    public void silentIdentityAtEveryCreationAndItsRecovery() throws Exception {
        // the first start finds no server: no identity yet
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The splash screen starts MainActivity by intent. Robolectric records it, and the test
        // builds the activity from that intent.
        waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null, 5000);
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class, shadowOf(splash).getNextStartedActivity()).setup();
        // A 2 s pause lets the failing silent login finish. With no server, tags_un stays empty.
        waitFor(() -> false, 2000);
        assertEquals("", SharedPreference.readString("tags_un", ""));

        // MainActivity created again from its saved state logs in silently as well
        server = ContentServer.start();
        // Recreation goes through the saved state. The server is up now, so this creation's silent
        // login succeeds.
        app.recreate();
        waitFor(() -> !SharedPreference.readString("tags_sk", "").isEmpty(), 5000);
        String key = SharedPreference.readString("tags_sk", "");
        assertEquals("AndroidDevice", SharedPreference.readString("tags_nn", ""));
        // The server must hold the same network, user and key the app stored.
        assertTrue(server.area(CommentArea.class).knows("AndroidDevice", SharedPreference.readString("tags_un", ""), key));

        // the server restarts and no longer knows that key: the challenge-won notification's migration is rejected,
        // the app logs in silently again and the migration's retry goes through
        server.stop();
        // A fresh server instance no longer knows the key stored above.
        server = ContentServer.start();
        // These extras mimic a tap on the challenge-won notification.
        Intent won = new Intent(app.get(), MainActivity.class).putExtra("from_notification", true).putExtra("type", 6)
                .putExtra("installs_obtained", 5);
        Robolectric.buildActivity(MainActivity.class, won).setup();
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.login_twitter_container) != null, 3000);
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.login_twitter_container).performClick();
        // Defaulting to the old key keeps the wait going until a new key is stored. Retry must be
        // showing as well.
        waitFor(() -> !SharedPreference.readString("tags_sk", key).equals(key) && withText(dialog.getWindow().getDecorView(), "Retry") != null, 5000);
        assertNotEquals(key, SharedPreference.readString("tags_sk", key));
        assertTrue(server.area(CommentArea.class).knows("AndroidDevice", SharedPreference.readString("tags_un", ""),
                SharedPreference.readString("tags_sk", "")));
        // Retry reruns the migration under the new key.
        withText(dialog.getWindow().getDecorView(), "Retry").performClick();
        String linked = dialog.getContext().getString(R.string.migration_succeeded, "Twitter");
        waitFor(() -> withText(dialog.getWindow().getDecorView(), linked) != null, 5000);
        assertEquals("Twitter", SharedPreference.readString("comments_nn", ""));
    }
}
