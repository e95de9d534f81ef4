package com.elnovik;

import androidx.fragment.app.Fragment;

import com.elnovik.fragments.SelectTagFragment;
import com.elnovik.social.CommentsManager;
import com.elnovik.stubs.ContentServer;
import com.elnovik.stubs.ItemArea;
import com.elnovik.utilities.SharedPreference;
import com.elnovik.views.TagView;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import static com.elnovik.AppStart.screen;
import static com.elnovik.AppStart.waitFor;
import static com.elnovik.ArticleTest.card;
import static com.elnovik.ArticleTest.startApp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Tagging an article from its card, and its identity recovered when the server forgot it, against the server replacement. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h2400dp")
public class TagTest {

    private static final String RETAIL = "Retail sales climb ahead of the holidays";

    private ContentServer server;

    @After
    public void stopServer() throws Exception {
        if (server != null) {
            // The server is null when the test failed before starting it.
            server.stop();
        }
    }

    @Test
    public void aTagVotedSignedOutIsOnTheServerAndOnTheCardUntilTappedAgain() throws Exception {
        server = ContentServer.start();
        MainActivity main = startApp().get();
        // signed out: the start logged in silently, as the device's anonymous identity
        waitFor(CommentsManager::isLoggedInSilently, 10000);
        assertFalse(CommentsManager.isLoggedIn());

        vote(main, R.id.select_tag, R.id.tag3);
        waitFor(() -> "Funny".equals(vote()), 10000);
        assertEquals("Funny", vote());
        TagView chip = card(main, RETAIL).findViewById(R.id.tag);
        assertTrue(chip.isShown() && chip.isSelected());
        // The tag's count is shown as the screen line right after its name.
        assertEquals("1", screen(main).get(screen(main).indexOf("Funny") + 1));
        // Item 10090 is the RETAIL card's item.
        assertEquals(1, countOnServer(10090, "Funny"));

        // Tapping the same tag from the chip takes the vote back.
        vote(main, R.id.tag, R.id.tag3);
        waitFor(() -> vote() == null, 10000);
        assertNull(vote());
        assertEquals(0, countOnServer(10090, "Funny"));
        assertTrue(card(main, RETAIL).findViewById(R.id.select_tag).isShown());

        // another tag replaces the cluster-bound one
        vote(main, R.id.select_tag, R.id.tag5);
        waitFor(() -> "Must read".equals(vote()), 10000);
        // The time is taken before the replacement, so a vote time at or after it shows the new
        // tag arrived.
        long replaced = System.currentTimeMillis();
        vote(main, R.id.tag, R.id.tag4);
        // the cancel of "Must read" and the post of "Sad" go out at once: either may reach the server last
        waitFor(() -> votedSince(replaced) && countOnServer(10090, "Must read") == 0, 10000);
        assertTrue(votedSince(replaced));
        assertEquals(0, countOnServer(10090, "Must read"));
        assertTrue(screen(main).contains("Sad") && !screen(main).contains("Must read"));

        // a tag that is not cluster-bound replaces another such tag; the same tag again takes it back
        vote(main, R.id.tag, R.id.tag1);
        waitFor(() -> "Important".equals(vote()), 10000);
        vote(main, R.id.tag, R.id.tag3);
        waitFor(() -> "Funny".equals(vote()), 10000);
        assertEquals("Funny", vote());
        vote(main, R.id.tag, R.id.tag3);
        waitFor(() -> vote() == null, 10000);
        assertNull(vote());

        // the server forgets the device's identity: the rejected tag logs in again, the next tag reaches the server
        String forgotten = SharedPreference.readString("tags_sk", "");
        server.stop();
        server = ContentServer.start();
        // This vote is rejected under the forgotten identity and makes the app log in again. The
        // vote after it then reaches the server.
        vote(main, R.id.select_tag, R.id.tag1);
        waitFor(() -> !SharedPreference.readString("tags_sk", forgotten).equals(forgotten), 10000);
        vote(main, R.id.tag, R.id.tag2);
        waitFor(() -> "Interesting".equals(vote()), 10000);
        assertEquals("Interesting", vote());
    }

    /** Taps the card's tag chip (or "select tag"), then the tag in the tag picker it opens. */
    private static void vote(MainActivity main, int chip, int tag) throws InterruptedException {
        card(main, RETAIL).findViewById(chip).performClick();
        waitFor(() -> picker(main) != null, 2000);
        picker(main).getView().findViewById(tag).performClick();
        // Waits for the picker to close, so the next vote opens a fresh one.
        waitFor(() -> picker(main) == null, 2000);
    }

    private static Fragment picker(MainActivity main) {
        // The picker is registered under its class's canonical name.
        return main.getSupportFragmentManager().findFragmentByTag(SelectTagFragment.class.getCanonicalName());
    }

    /** The device identity's tag on the card's item, as the server holds it. */
    private String vote() {
        // A missing identity or item gives null, which means no vote.
        return server.area(ItemArea.class).tagVotes.getOrDefault(SharedPreference.readString("tags_un", ""), Map.of()).get(10090L);
    }

    /** Whether the server took a tag of the device identity on the card's item since the time given. */
    private boolean votedSince(long time) {
        // A never-voted item defaults to 0, which counts as earlier than any time given.
        return server.area(ItemArea.class).tagVoteTimes.getOrDefault(SharedPreference.readString("tags_un", ""), Map.of()).getOrDefault(10090L, 0L) >= time;
    }

    /** The count of the tag on the item in the server's answer to get_cluster_comments. */
    private static int countOnServer(long itemId, String tag) {
        // Reads the same answer the app gets from the server replacement's port.
        try (InputStream in = new URL("http://127.0.0.1:8089/content/api3/get_cluster_comments/" + itemId + ".json").openStream()) {
            for (JsonElement item : JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject().getAsJsonArray("items")) {
                for (JsonElement t : item.getAsJsonObject().getAsJsonArray("tags")) {
                    // Only the requested item's entry counts. The first tag with that name returns
                    // its count.
                    if (item.getAsJsonObject().get("itemID").getAsLong() == itemId && t.getAsJsonObject().get("name").getAsString().equals(tag)) {
                        return t.getAsJsonObject().get("count").getAsInt();
                    }
                }
            }
            // A tag with no entry has a count of 0.
            return 0;
        } catch (IOException e) {
            // Any I/O failure fails the test.
            throw new AssertionError(e);
        }
    }
}
