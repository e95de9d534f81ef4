/*
 * Runs the app under a Hebrew device configuration. The test picks the Hebrew edition from the
 * locale choice shown on first run and checks that the feed turns into that edition's three
 * stories. It then switches back to English from Manage Locale and checks that the English feed
 * returns. pick clicks a radio button by its label and is used on both screens.
 */
package com.elnovik;

import android.app.Activity;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.elnovik.stubs.ContentServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.List;

import static com.elnovik.AppStart.launchFromSplash;
import static com.elnovik.AppStart.waitFor;
import static com.elnovik.FeedTest.titles;
import static com.elnovik.SearchTest.menu;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Language: on a Hebrew device the first run offers the second locale, whose feed follows; the menu goes back. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "he-w400dp-h2400dp")
public class LanguageTest {

    private static final List<String> HEBREW = Arrays.asList("הכנסת מאשרת את התקציב החדש", "הקבוצה המקומית זוכה בגביע",
            "הבנק המרכזי משאיר את הריבית ללא שינוי");
    private static final String PARLIAMENT = "Parliament passes the new budget after a long night";

    private ContentServer server;

    @After
    public void stopServer() throws Exception {
        server.stop();
    }

    @Test
    public void theSecondLocaleShowsItsOwnFeedAndTheMenuGoesBack() throws Exception {
        server = ContentServer.start();
        Activity main = launchFromSplash();
        waitFor(() -> titles(main).size() == 10, 8000);
        RadioGroup locales = main.findViewById(R.id.radio_group);
        pick(locales, "עברית");
        assertEquals("You can switch to English at any time from the menu; English is the default edition",
                ((TextView) main.findViewById(R.id.revert_text)).getText().toString());
        main.findViewById(R.id.all_done).performClick();
        // The wait compares the whole list rather than a count, because the Hebrew feed has only 3
        // items and a count alone could match a partial English page.
        waitFor(() -> titles(main).equals(HEBREW), 8000);
        assertEquals(HEBREW, titles(main));

        menu(main).performIdentifierAction(R.id.action_manage_locale, 0);
        // The activity started by the menu action is built from its recorded intent.
        ManageLocaleActivity manage = Robolectric.buildActivity(ManageLocaleActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        pick(manage.findViewById(R.id.radio_group), "English");
        // After going back, the feed is expected to reload to a full page of 10 with the English
        // lead story first.
        manage.onBackPressed();
        waitFor(() -> titles(main).size() == 10, 8000);
        assertEquals(PARLIAMENT, titles(main).get(0));
    }

    private static void pick(RadioGroup locales, String language) {
        for (int i = 0; i < locales.getChildCount(); i++) {
            View button = locales.getChildAt(i);
            // Every child is cast to RadioButton, so the group may hold only radio buttons. A
            // label that matches nothing clicks nothing, and every matching button is clicked.
            if (((RadioButton) button).getText().toString().equals(language)) {
                button.performClick();
            }
        }
    }
}
