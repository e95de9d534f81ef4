/*
 * Tests the Community tab's mailbox tabs, their entries and blocking an author, each test against
 * a ContentServer it starts and the @After hook stops. Most of the file is static helpers that
 * CommunityQuestionTest also uses. openCommunity launches the app on the tab. tabs, list, entries,
 * titles and entry read the shown mailbox through the CommunityFragment's visible page and its
 * adapter's models. card, expand, sheet and sheetAction reach a bound card and its bottom sheet.
 * serverEntries and serverFeed fetch feed JSON straight from the server's port. Reading the
 * adapter gives every entry in order, while card and texts see only laid-out, shown views.
 */
package com.elnovik;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.elnovik.features.soapbox.SoapboxEntry;
import com.elnovik.features.soapbox.SoapboxQuestion;
import com.elnovik.features.soapbox.SoapboxTip;
import com.elnovik.features.soapbox.SoapboxViewModel;
import com.elnovik.fragments.CommunityFragment;
import com.elnovik.fragments.CommunityListFragment;
import com.elnovik.fragments.PollDurationPickerDialog;
import com.elnovik.fragments.SoapboxBottomSheetFragment;
import com.elnovik.social.CommentsManager;
import com.elnovik.stubs.ContentServer;
import com.elnovik.viewadapters.v2.BaseRecyclerViewAdapter;
import com.elnovik.viewadapters.v2.recyclermodels.RecyclerViewModel;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.elnovik.AppStart.launchFromSplash;
import static com.elnovik.AppStart.screen;
import static com.elnovik.AppStart.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Browsing the community by mailbox from the Community tab, against the server replacement. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h2400dp")
public class CommunityTest {

    /**
     * Titles in the server's feeds: the first four are the General mailbox in its order, the last
     * two the Technology mailbox.
     */
    static final String BIKE_LANE = "Our street finally has a bike lane";
    static final String BRIDGE_POLL = "Should the old bridge close to cars?";
    static final String BUDGET_POLL = "Which budget priority matters most?";
    static final String TIP = "Long-press a story to save it for later";
    static final String ONE_CHARGE = "A week on one charge?";
    static final String BATTERY_QUESTION = "How do I keep my phone battery healthy?";

    private ContentServer server;

    @After
    public void stopServer() throws Exception {
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void theTabShowsEachMailboxWithItsEntries() throws Exception {
        server = ContentServer.start();
        Activity main = openCommunity();
        TabLayout tabs = tabs(main);
        assertEquals(3, tabs.getTabCount());
        assertEquals(Arrays.asList("General", "Technology", "Sports"),
                Arrays.asList(tabs.getTabAt(0).getText().toString(), tabs.getTabAt(1).getText().toString(), tabs.getTabAt(2).getText().toString()));

        // Entries arrive after the tabs, so the test waits until all four General entries are
        // loaded before comparing their order.
        waitFor(() -> titles(main).size() == 4, 8000);
        assertEquals(Arrays.asList(BIKE_LANE, BRIDGE_POLL, TIP, BUDGET_POLL), titles(main));
        assertTrue(entry(main, TIP) instanceof SoapboxTip);
        List<String> shown = screen(main);
        assertTrue(shown.contains(BIKE_LANE));
        // A poll's options are rendered as text on its card, so they appear on the screen.
        assertTrue(shown.containsAll(Arrays.asList("Yes", "No", "Only on weekends")));

        tabs.getTabAt(1).select();
        waitFor(() -> titles(main).contains(BATTERY_QUESTION), 8000);
        assertEquals(Arrays.asList(ONE_CHARGE, BATTERY_QUESTION), titles(main));
        assertTrue(entry(main, BATTERY_QUESTION) instanceof SoapboxQuestion);
        // answers counts the question's two answers, HEAT and SAVER, which CommunityQuestionTest
        // finds on the question screen.
        assertEquals(2, ((SoapboxQuestion) entry(main, BATTERY_QUESTION)).answers);
        // the post's link to an article of the feed gives it that article's card
        assertEquals("New phone battery lasts a full week", entry(main, ONE_CHARGE).extras.title);
    }

    @Test
    public void aBlockedAuthorsEntriesAreNotShown() throws Exception {
        server = ContentServer.start();
        Activity main = openCommunity();
        waitFor(() -> titles(main).size() == 4, 8000);
        try {
            expand(main, BIKE_LANE);
            // Block is one of the actions in the bottom sheet that expand opened for the bike lane
            // card.
            View block = sheetAction(main, R.id.action_block);
            assertTrue(block.isShown());
            block.performClick();
            // Blocking removes both entries by that author from the list without a reload, leaving
            // two.
            waitFor(() -> titles(main).size() == 2, 3000);
            // Dana wrote the bike lane post and the tip
            assertEquals(Arrays.asList(BRIDGE_POLL, BUDGET_POLL), titles(main));

            // A second launch still hides that author's entries.
            Activity again = openCommunity();
            waitFor(() -> titles(again).size() == 2, 8000);
            assertEquals(Arrays.asList(BRIDGE_POLL, BUDGET_POLL), titles(again));
        } finally {
            // the app's comments manager, which keeps the blocked users, outlives the test in this JVM
            CommentsManager.getInstance(main).clearBlockedUsersList();
        }
    }

    /** The entries of a mailbox's feed as the server replacement now answers them. */
    static List<JsonObject> serverEntries(String mailbox) {
        List<JsonObject> entries = new ArrayList<>();
        // Fetches the mailbox's feed file from the ContentServer's port and collects each element
        // of the top-level JSON array as an object. An IOException is rethrown unchecked so that
        // callers such as waitFor lambdas need not declare it.
        try (InputStream in = new URL("http://127.0.0.1:" + ContentServer.PORT + "/static/api7/community/get_feed/" + mailbox + ".json").openStream()) {
            for (JsonElement entry : JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonArray()) {
                entries.add(entry.getAsJsonObject());
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return entries;
    }

    /** A field of each entry of a mailbox's feed as the server replacement now answers it. */
    static List<String> serverFeed(String mailbox, String field) {
        List<String> values = new ArrayList<>();
        for (JsonObject entry : serverEntries(mailbox)) {
            // A missing field gives null, so the result keeps one value per entry in feed order.
            values.add(entry.has(field) ? entry.get(field).getAsString() : null);
        }
        return values;
    }

    /** The texts of the visible text views under a view. */
    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // A view that is not shown adds nothing and its subtree is skipped; empty texts are left
        // out. Texts come depth-first, each parent before its children.
        if (view.isShown() && view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view.isShown() && view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    /** Starts the app and opens its Community tab. */
    static Activity openCommunity() throws Exception {
        Activity main = launchFromSplash();
        // The navigation bar may not be inflated at once, so the method waits for the Community
        // button before tapping it.
        waitFor(() -> main.findViewById(R.id.nav_community) != null, 5000);
        main.findViewById(R.id.nav_community).performClick();
        // The tab is ready once its TabLayout exists and has at least one tab; entries may still
        // be loading.
        waitFor(() -> tabs(main) != null && tabs(main).getTabCount() > 0, 8000);
        return main;
    }

    /**
     * Signs in as a user does on the sign-in screen the app started (terms accepted, Twitter, whose stand-in
     * authorizes at once); the screen's result goes back to the activity that asked for it.
     */
    static void signIn(Activity main) throws InterruptedException {
        // Reads the Intent that main last started, so the caller must have just triggered sign-in
        // from main.
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), started.getComponent().getClassName());
        Activity login = Robolectric.buildActivity(LoginActivity.class, started).setup().get();
        login.findViewById(R.id.checkbox).performClick();
        login.findViewById(R.id.twitter_container).performClick();
        // Chooses the first identity offered, after which the sign-in screen finishes by itself.
        SignInTest.chooseIdentity(0);
        waitFor(login::isFinishing, 8000);
        assertTrue(CommentsManager.isLoggedIn());
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        // Robolectric does not pass results between activities built by hand, so the login
        // screen's code and data are handed to main with the Intent that started it.
        shadowOf(main).receiveResult(started, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
    }

    /** Sets the poll duration dialog to some days and confirms it. */
    static void pickPollDuration(Activity compose, int days) throws InterruptedException {
        waitFor(() -> ((FragmentActivity) compose).getSupportFragmentManager().findFragmentByTag(PollDurationPickerDialog.TAG) != null, 3000);
        AlertDialog dialog = (AlertDialog) ((DialogFragment) ((FragmentActivity) compose).getSupportFragmentManager()
                .findFragmentByTag(PollDurationPickerDialog.TAG)).getDialog();
        ((NumberPicker) dialog.findViewById(R.id.picker_days)).setValue(days);
        // The positive button confirms the chosen days; the 200 ms wait that follows lets the
        // dialog's result reach the compose screen.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> false, 200);
    }

    /**
     * The fragment is found by the tag taken from the community string resource; the result is
     * null until the tab has been opened.
     */
    static CommunityFragment community(Activity main) {
        return (CommunityFragment) ((FragmentActivity) main).getSupportFragmentManager().findFragmentByTag(main.getString(R.string.community));
    }

    static TabLayout tabs(Activity main) {
        // A missing appbar gives null rather than an exception, so openCommunity can poll this
        // before the layout exists.
        View appbar = main.findViewById(R.id.appbar);
        return appbar == null ? null : findTabs(appbar);
    }

    /**
     * Depth-first search that returns the first TabLayout under the view, or null if there is
     * none.
     */
    private static TabLayout findTabs(View view) {
        if (view instanceof TabLayout) {
            return (TabLayout) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                TabLayout found = findTabs(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The list of the mailbox shown. */
    static RecyclerView list(Activity main) {
        CommunityFragment community = community(main);
        CommunityListFragment page = community == null ? null : community.getCurrentVisibleFragment();
        // Any missing link (no community fragment, no visible page, or a page without a view)
        // yields null, which entries treats as an empty list.
        return page == null || page.getView() == null ? null : page.getView().findViewById(R.id.recycler_view);
    }

    /** The entries of the mailbox shown, in their order. */
    static List<SoapboxEntry> entries(Activity main) {
        RecyclerView list = list(main);
        List<SoapboxEntry> entries = new ArrayList<>();
        // Items whose model is not a SoapboxViewModel are skipped, so the list holds only entries,
        // in adapter order.
        if (list != null && list.getAdapter() != null) {
            BaseRecyclerViewAdapter adapter = (BaseRecyclerViewAdapter) list.getAdapter();
            for (int i = 0; i < adapter.getItemCount(); i++) {
                RecyclerViewModel model = adapter.getModelAt(i);
                if (model != null && model.getModel() instanceof SoapboxViewModel) {
                    entries.add(((SoapboxViewModel<?>) model.getModel()).entry);
                }
            }
        }
        return entries;
    }

    static List<String> titles(Activity main) {
        List<String> titles = new ArrayList<>();
        for (SoapboxEntry entry : entries(main)) {
            // A null title is kept in place here; entry never matches it because the comparison
            // calls equals on the argument.
            titles.add(entry.getTitle());
        }
        return titles;
    }

    static SoapboxEntry entry(Activity main, String title) {
        for (SoapboxEntry entry : entries(main)) {
            if (title.equals(entry.getTitle())) {
                return entry;
            }
        }
        return null;
    }

    /** The card of the entry with this title in the list shown. */
    static View card(Activity main, String title) throws InterruptedException {
        RecyclerView list = list(main);
        // Only bound rows are children, so the method first scrolls the entry's adapter position
        // into view and gives the layout 100 ms to bind it.
        list.scrollToPosition(titles(main).indexOf(title));
        waitFor(() -> false, 100);
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            // Each child is mapped back to its model by adapter position, because after scrolling
            // the child index no longer equals the position.
            RecyclerViewModel model = ((BaseRecyclerViewAdapter) list.getAdapter()).getModelAt(list.getChildAdapterPosition(child));
            if (model != null && model.getModel() instanceof SoapboxViewModel
                    && title.equals(((SoapboxViewModel<?>) model.getModel()).entry.getTitle())) {
                return child;
            }
        }
        throw new AssertionError("No card for " + title);
    }

    /** Opens the entry's action sheet (its expand button). */
    static void expand(Activity main, String title) throws InterruptedException {
        card(main, title).findViewById(R.id.action_expand).performClick();
        // The sheet is added after the click, so the method waits up to 3 seconds for it to
        // appear.
        waitFor(() -> sheet(main) != null, 3000);
    }

    /** The action sheet the mailbox's list shows. */
    static DialogFragment sheet(Activity main) {
        // Searches the visible page's child fragments; the isAdded check skips a sheet fragment no
        // longer attached to that manager.
        for (Fragment f : community(main).getCurrentVisibleFragment().getChildFragmentManager().getFragments()) {
            if (f instanceof SoapboxBottomSheetFragment && f.isAdded()) {
                return (DialogFragment) f;
            }
        }
        return null;
    }

    static View sheetAction(Activity main, int id) {
        // Needs a showing sheet, since sheet returns null otherwise; call expand first.
        return sheet(main).getDialog().findViewById(id);
    }
}
