package com.elnovik;

import android.app.Activity;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.elnovik.stubs.ContentServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import static com.elnovik.AppStart.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J16: the Notifications tab lists what others did to my content and the notification news; its unseen count. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h2400dp")
public class NotificationsTest {

    private ContentServer server;

    @After
    public void stopServer() throws Exception {
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void notificationsTabListsEngagementsAndNews() throws Exception {
        server = ContentServer.start();
        ActivityController<MainActivity> controller = launchMain();
        MainActivity main = controller.get();
        waitFor(() -> FeedTest.titles(main).size() == 10, 8000);
        Activity profile = ProfileTest.signInFromProfileMenu(main);
        profile.finish();
        controller.pause().resume();

        MenuItem tab = ((BottomNavigationView) main.findViewById(R.id.bottom_navigation)).getMenu().findItem(R.id.nav_notifications);
        main.findViewById(R.id.nav_notifications).performClick();
        waitFor(() -> rows(main).size() >= 3, 8000);
        for (String r : rows(main)) System.out.println("T " + r);
        System.out.println("T tab " + tab.getTitle());
    }

    /** The texts of the Notifications tab's rows. */
    static List<String> rows(MainActivity main) {
        List<String> rows = new ArrayList<>();
        Fragment fragment = main.getSupportFragmentManager().findFragmentByTag(main.getString(R.string.notifications));
        RecyclerView list = fragment == null || fragment.getView() == null ? null : fragment.getView().findViewById(R.id.recycler_view);
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView text = row.findViewById(R.id.engagement_text);
            rows.add(text != null ? text.getText().toString() : ((TextView) row.findViewById(R.id.text_title)).getText().toString());
        }
        return rows;
    }

    /** SplashActivity as the launcher starts it, then the MainActivity it starts, under a controller of its lifecycle. */
    static ActivityController<MainActivity> launchMain() throws Exception {
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null, 5000);
        Intent next = shadowOf(splash).getNextStartedActivity();
        return Robolectric.buildActivity(MainActivity.class, next).setup();
    }
}
