/*
 * Exercises the home-screen widget as a launcher would, through Robolectric's widget, alarm and
 * service shadows. A widget is created for WidgetProvider and configured for hourly updates, whose
 * scheduled alarm is kept to be fired later. The list is filled from WidgetService's factory by
 * fill. The My Topics mode with no topics followed gives an empty list whose action opens
 * MainActivity on that tab. After a topic is followed in the database, firing the alarm and
 * refilling leaves one row, and clicking it starts ItemViewActivity. The main looper is idled
 * after each click because the widget's reactions are posted to it.
 */
package com.elnovik;

import android.app.Activity;
import android.app.AlarmManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import com.elnovik.database.TopicDBAdapter;
import com.elnovik.extras.ElnoVikApplication;
import com.elnovik.stubs.ContentServer;
import com.elnovik.utilities.Constants;
import com.elnovik.widget.AppWidgetConfigurationActivity;
import com.elnovik.widget.WidgetProvider;
import com.elnovik.widget.WidgetService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.elnovik.AppStart.screen;
import static com.elnovik.AppStart.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The home-screen widget, created, configured and used as the launcher does. */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

    /**
     * Titles served by the content server, in the order the "all news" list is expected to show
     * them.
     */
    private static final String PARLIAMENT = "Parliament passes the new budget after a long night";
    private static final String RETAIL = "Retail sales climb ahead of the holidays";
    private static final String CHIPS = "Chip makers race to build smaller transistors";

    /**
     * The running application, used as the Context for managers, the service intent and row
     * inflation.
     */
    private final ElnoVikApplication app = ElnoVikApplication.getinstance();
    private ContentServer server;

    @After
    public void stopServer() throws Exception {
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void widgetListsAllNewsThenMyTopicsAndARowOpensItsArticle() throws Exception {
        server = ContentServer.start();
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        // Inflates widget_layout for a new widget bound to WidgetProvider and returns its id,
        // which every later call passes on.
        int id = widgets.createWidget(WidgetProvider.class, R.layout.widget_layout);

        // the launcher opens the configuration screen: refresh every hour
        Activity configuration = Robolectric.buildActivity(AppWidgetConfigurationActivity.class,
                new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).setup().get();
        // freq_3 is the hourly choice, as the interval check against HOUR_MILLIS below shows.
        configuration.findViewById(R.id.freq_3).performClick();
        configuration.findViewById(R.id.done).performClick();
        // A launcher keeps a widget only when its configuration activity finishes with RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(configuration).getResultCode());
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // peek leaves the alarm scheduled, so the same alarm can be fired at the My Topics step.
        ShadowAlarmManager.ScheduledAlarm update = alarms.peekNextScheduledAlarm();
        assertEquals(Constants.HOUR_MILLIS, update.interval);

        View widget = widgets.getViewFor(id);
        // The widget id extra lets the factory tell which widget it serves.
        RemoteViewsService.RemoteViewsFactory list = Robolectric.setupService(WidgetService.class)
                .onGetViewFactory(new Intent(app, WidgetService.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        // onCreate must run before the first onDataSetChanged in fill, as the framework calls
        // them.
        list.onCreate();
        // the last day's most prominent clusters, but the video one (City wins the cup)
        assertEquals(Arrays.asList(PARLIAMENT, RETAIL, CHIPS), titles(fill(widget, list)));

        // My Topics: none followed yet, the widget asks to choose them, which opens the app on My Topics
        widget.findViewById(R.id.mode_my_topics).performClick();
        // Runs the work the mode click posted to the main looper before the list is refilled.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(titles(fill(widget, list)).isEmpty());
        widget.findViewById(R.id.empty_view_action).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The widget starts activities from the application context, so the intent is read from
        // the application's shadow, not from an activity.
        Intent chooseTopics = shadowOf(app).getNextStartedActivity();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, chooseTopics).setup().get();
        assertEquals(main.getString(R.string.my_topics), main.getSelectedTab());

        // after following Business, the update alarm refreshes the list; its row opens the article
        TopicDBAdapter.getInstance(app).updateOrCreate("Business", true, 0);
        // Firing the kept alarm sends its intent, which makes the widget refresh before the list
        // is refilled.
        alarms.fireAlarm(update);
        shadowOf(Looper.getMainLooper()).idle();
        List<View> rows = fill(widget, list);
        assertEquals(Arrays.asList(RETAIL), titles(rows));
        ((ListView) widget.findViewById(R.id.widget_listview)).performItemClick(rows.get(0), 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        Intent article = shadowOf(app).getNextStartedActivity();
        // Clears any other started intent still queued for the application, so it is not read by a
        // later check.
        shadowOf(app).clearNextStartedActivities();
        Activity itemView = Robolectric.buildActivity(ItemViewActivity.class, article).setup().get();
        waitFor(() -> screen(itemView).contains(RETAIL), 5000);
        assertTrue(screen(itemView).contains(RETAIL));
    }

    /**
     * The launcher fills the widget's list from its RemoteViewsService: the data set is loaded on a binder thread,
     * each row applied as a collection item under the list, which is laid out.
     */
    private List<View> fill(View widget, RemoteViewsService.RemoteViewsFactory factory) throws Exception {
        // onDataSetChanged runs on its own thread, as the framework calls it off the main thread;
        // the wait gives it up to 8 s to finish.
        Thread binder = new Thread(factory::onDataSetChanged);
        binder.start();
        waitFor(() -> !binder.isAlive(), 8000);
        ListView listView = widget.findViewById(R.id.widget_listview);
        List<View> rows = new ArrayList<>();
        // getCount is read only after the data set has loaded, so it reflects the refreshed rows.
        for (int i = 0; i < factory.getCount(); i++) {
            RemoteViews row = factory.getViewAt(i);
            // RemoteViews.FLAG_WIDGET_IS_COLLECTION_CHILD, as the launcher's adapter marks its rows
            ReflectionHelpers.callInstanceMethod(row, "addFlags", ClassParameter.from(int.class, 2));
            // Inflates the row with the ListView as its parent, so the row gets list layout
            // params.
            rows.add(row.apply(app, listView));
        }
        // The adapter ignores convertView and always returns the prebuilt row, so each position
        // maps to one fixed view, the same object the caller holds in rows.
        listView.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return rows.size();
            }

            @Override
            public Object getItem(int position) {
                return rows.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                return rows.get(position);
            }
        });
        // The list creates its child rows only on layout, so the widget is measured and laid out
        // at an exact 800 by 1600 pixels.
        widget.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        widget.layout(0, 0, 800, 1600);
        return rows;
    }

    private static List<String> titles(List<View> rows) {
        List<String> titles = new ArrayList<>();
        for (View row : rows) {
            // Any row without a widget_item_title TextView fails here with a null or cast error.
            titles.add(((TextView) row.findViewById(R.id.widget_item_title)).getText().toString());
        }
        return titles;
    }
}
