/*
 * Drives the home-screen news widget: it builds the widget's views, handles its click broadcasts
 * and runs a repeating refresh alarm. createRemoveViews binds the list to WidgetService and routes
 * each clickable element to a broadcast back to this class with its own action. onReceive
 * dispatches on that action to open an item, open the app, switch the news mode, or reload list
 * data. The mode is stored once under "widget_mode", so it is shared across widget instances.
 * onEnabled and onDisabled start and stop the alarm, whose interval comes from "widget_freq".
 */
package com.elnovik.widget;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.app.TaskStackBuilder;
import androidx.core.content.ContextCompat;

import com.elnovik.ItemViewActivity;
import com.elnovik.MainActivity;
import com.elnovik.R;
import com.elnovik.WebViewActivity;
import com.elnovik.grow.AnalyticsManager;
import com.elnovik.grow.EventParameter;
import com.elnovik.utilities.LogUtils;
import com.elnovik.utilities.SharedPreference;

import java.util.concurrent.TimeUnit;

/**
 * Implementation of App Widget functionality.
 */
public class WidgetProvider extends AppWidgetProvider {

    private static String TAG = "WidgetProvider";

    /**
     * Actions of the broadcasts this provider sends to itself; onReceive compares incoming actions
     * against these strings.
     */
    public static final String UPDATE_ACTION = "com.elnovik.update_action";
    public static final String MY_TPOICS_MODE_ACTION = "my_news_mode";
    public static final String ALL_NEWS_MODE_ACTION = "all_news_mode";
    public static final String INIT_ACTION = "init_action";
    public static final String READ_ACTION = "read_action";
    public static final String CHOOSE_TOPICS_ACTION = "choose_topics_action";
    public static final String LAUNCH_APP_ACTION = "launch_app";

    /**
     * Values persisted under "widget_mode"; MODE_ALL_NEWS is the default when nothing is stored.
     */
    public static final int MODE_ALL_NEWS = 1;
    public static final int MODE_MY_TOPICS = 2;

    @Override
    public void onReceive(Context context, Intent intent) {

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        // Falls back to -1 when the intent carries no single widget id, as with the alarm's update
        // broadcast.
        int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);

        // The mode is read before dispatching so the mode-switch branches can ignore a tap on the
        // mode that is already active.
        int mode = SharedPreference.readInteger("widget_mode", MODE_ALL_NEWS);


        if (intent.getAction().equals(READ_ACTION)) {

            AnalyticsManager.logOutOfSession("Launched from widget",
                    EventParameter.from("item position", intent.getExtras().getString("position")),
                    EventParameter.from("item source", intent.getExtras().getString("associatedSource")),
                    EventParameter.from("mode", mode == MODE_ALL_NEWS ? ALL_NEWS_MODE_ACTION : MY_TPOICS_MODE_ACTION)
            );

            Intent newIntent = new Intent();
            // Copies every extra of the tapped row (position, associatedSource, uri and so on) so
            // the opened screen receives the item's data.
            newIntent.putExtras(intent.getExtras());
            newIntent.putExtra("from_widget", true);
            newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

            // There are three destinations: the external browser at the item's uri when both flags
            // are on, WebViewActivity when only skip-to-site is on, and otherwise ItemViewActivity
            // with a built back stack.
            if (SharedPreference.readBoolean("skipToSiteEnabled", false)) {
                if (SharedPreference.readBoolean("externalBrowserEnabled", false)) {
                    newIntent.setAction(Intent.ACTION_VIEW);
                    newIntent.setData(Uri.parse(intent.getExtras().getString("uri")));
                } else {
                    newIntent.setClass(context, WebViewActivity.class);
                }
                context.startActivity(newIntent);
            } else {
                newIntent.setClass(context, ItemViewActivity.class);
                // addNextIntentWithParentStack places ItemViewActivity's declared parent
                // activities underneath it, so Back leads into the app rather than out to the home
                // screen.
                TaskStackBuilder taskStackBuilder = TaskStackBuilder.create(context)
                        .addNextIntentWithParentStack(newIntent);
                if (mode == MODE_MY_TOPICS) {
                    // Index 0 is the root of the built stack; in My Topics mode it is given
                    // select_nav 3.
                    taskStackBuilder.editIntentAt(0).putExtra("select_nav", 3);
                }
                taskStackBuilder.startActivities();
            }


        }
        if (intent.getAction().equals(UPDATE_ACTION)) {
            // The alarm intent carries no id array, so this falls back to every instance of this
            // provider. notifyAppWidgetViewDataChanged then makes each list's adapter reload its
            // data.
            int[] appWidgetIds = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS);
            if (appWidgetIds == null) {
                ComponentName thisAppWidgetComponentName =
                        new ComponentName(context, WidgetProvider.class);
                appWidgetIds = AppWidgetManager.getInstance(context).getAppWidgetIds(thisAppWidgetComponentName);
            }
            appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetIds, R.id.widget_listview);
        }
        if (intent.getAction().equals(CHOOSE_TOPICS_ACTION)) {
            Intent newIntent = new Intent(context, MainActivity.class);
            newIntent.putExtra("open_my_topics", true);
            newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

            context.startActivity(newIntent);
        }
        if (intent.getAction().equals(LAUNCH_APP_ACTION)) {
            AnalyticsManager.logOutOfSession("Launched from widget");
            Intent newIntent = new Intent(context, MainActivity.class);
            newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

            context.startActivity(newIntent);
        }

        if (intent.getAction().equals(ALL_NEWS_MODE_ACTION)) {
            // Returns early when the mode is unchanged, which also skips super.onReceive for this
            // broadcast.
            if (mode == MODE_ALL_NEWS) return;
            SharedPreference.writeInteger("widget_mode", MODE_ALL_NEWS);
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_layout);
            views.setInt(R.id.mode_my_topics, "setBackgroundResource", R.drawable.widget_topic_unselected_left);
            views.setInt(R.id.mode_all_news, "setBackgroundResource", R.drawable.widget_topic_selected_right);
            views.setTextColor(R.id.mode_all_news, ContextCompat.getColor(context, R.color.primary));
            views.setTextColor(R.id.mode_my_topics, ContextCompat.getColor(context, R.color.white));
            views.setTextViewText(R.id.empty_view_text, context.getString(R.string.empty_widget_text));
            views.setViewVisibility(R.id.empty_view_action, View.GONE);
            // partiallyUpdateAppWidget merges only these changes into the current views. Only the
            // widget whose button was tapped is restyled here, even though the stored mode applies
            // to all instances.
            appWidgetManager.partiallyUpdateAppWidget(appWidgetId, views);
            // The list is reloaded so the adapter can pick up the new mode.
            appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.widget_listview);
        }
        if (intent.getAction().equals(MY_TPOICS_MODE_ACTION)) {
            if (mode == MODE_MY_TOPICS) return;
            SharedPreference.writeInteger("widget_mode", MODE_MY_TOPICS);
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_layout);
            views.setInt(R.id.mode_my_topics, "setBackgroundResource", R.drawable.widget_topic_selected_left);
            views.setInt(R.id.mode_all_news, "setBackgroundResource", R.drawable.widget_topic_unselected_right);
            views.setTextColor(R.id.mode_all_news, ContextCompat.getColor(context, R.color.white));
            views.setTextColor(R.id.mode_my_topics, ContextCompat.getColor(context, R.color.primary));
            // Unlike All News, the empty state here shows the action that opens topic selection.
            views.setTextViewText(R.id.empty_view_text, context.getString(R.string.empty_widget_text_my_topics));
            views.setViewVisibility(R.id.empty_view_action, View.VISIBLE);
            appWidgetManager.partiallyUpdateAppWidget(appWidgetId, views);
            appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.widget_listview);
        }
        // The base class turns the standard widget broadcasts into calls to onUpdate, onEnabled,
        // onDisabled and the other callbacks.
        super.onReceive(context, intent);
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        LogUtils.LOGI(TAG, "onEnabled");
        // The framework calls onEnabled when the first instance of this widget is added, so one
        // shared alarm serves every instance. onDisabled cancels it when the last instance is
        // removed.
        AnalyticsManager.logOutOfSession("Widget is enabled", EventParameter.from("value", true));
        scheduleAlarms(context);
    }

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
        AnalyticsManager.logOutOfSession("Widget is enabled", EventParameter.from("value", false));
        LogUtils.LOGI(TAG, "onDisabled");
        cancelAlarms(context);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        for (int appWidgetId : appWidgetIds) {
            // updateAppWidget replaces each widget's whole view tree with a freshly built one.
            appWidgetManager.updateAppWidget(appWidgetId, createRemoveViews(context, appWidgetId));
        }
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }

    /**
     * Builds the full view tree for one widget id and binds every click target to a PendingIntent
     * broadcast back to this provider.
     */
    public RemoteViews createRemoveViews(Context context, int appWID) {
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_layout);

        Intent serviceIntent = new Intent(context, WidgetService.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWID);
        // The intent's own URI form is set as its data so that intents differing only in widget id
        // do not compare equal. Otherwise, with request code 0 and FLAG_UPDATE_CURRENT, the
        // PendingIntents of different widgets would share one entry, and the last one built would
        // overwrite the others' extras.
        serviceIntent.setData(Uri.parse(serviceIntent.toUri(Intent.URI_INTENT_SCHEME)));
        remoteViews.setRemoteAdapter(R.id.widget_listview, serviceIntent);

        Intent clickIntent = new Intent(context, WidgetProvider.class);
        clickIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWID);
        clickIntent.setData(Uri.parse(clickIntent.toUri(Intent.URI_INTENT_SCHEME)));
        // This serves as the click template for list rows: each row's fill-in intent is merged
        // into it, supplying the action and item extras that onReceive reads.
        PendingIntent clickPendingIntent = PendingIntent.getBroadcast(context, 0,
                clickIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setPendingIntentTemplate(R.id.widget_listview, clickPendingIntent);

        Intent allNewsModeIntent = new Intent(context, WidgetProvider.class);
        // Each button gets a distinct action so that onReceive can dispatch on it and so that its
        // PendingIntent differs from the other buttons' intents.
        allNewsModeIntent.setAction(ALL_NEWS_MODE_ACTION);
        allNewsModeIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWID);
        allNewsModeIntent.setData(Uri.parse(allNewsModeIntent.toUri(Intent.URI_INTENT_SCHEME)));
        PendingIntent allNewsModePendingIntent = PendingIntent.getBroadcast(context, 0,
                allNewsModeIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.mode_all_news, allNewsModePendingIntent);

        Intent myTopicsModeIntent = new Intent(context, WidgetProvider.class);
        myTopicsModeIntent.setAction(MY_TPOICS_MODE_ACTION);
        myTopicsModeIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWID);
        myTopicsModeIntent.setData(Uri.parse(myTopicsModeIntent.toUri(Intent.URI_INTENT_SCHEME)));
        PendingIntent myTopicsModePendingIntent = PendingIntent.getBroadcast(context, 0,
                myTopicsModeIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.mode_my_topics, myTopicsModePendingIntent);

        Intent chooseTopicsIntent = new Intent(context, WidgetProvider.class);
        chooseTopicsIntent.setAction(CHOOSE_TOPICS_ACTION);
        chooseTopicsIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWID);
        chooseTopicsIntent.setData(Uri.parse(chooseTopicsIntent.toUri(Intent.URI_INTENT_SCHEME)));
        PendingIntent chooseTopicsPendingIntent = PendingIntent.getBroadcast(context, 0,
                chooseTopicsIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.empty_view_action, chooseTopicsPendingIntent);

        Intent launchAppIntent = new Intent(context, WidgetProvider.class);
        launchAppIntent.setAction(LAUNCH_APP_ACTION);
        launchAppIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWID);
        launchAppIntent.setData(Uri.parse(launchAppIntent.toUri(Intent.URI_INTENT_SCHEME)));
        PendingIntent launchAppPendingIntent = PendingIntent.getBroadcast(context, 0,
                launchAppIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.app_name, launchAppPendingIntent);

        // The host shows empty_view instead of the list whenever the remote adapter reports no
        // items.
        remoteViews.setEmptyView(R.id.widget_listview, R.id.empty_view);
        return remoteViews;
    }


    /**
     * Uses ELAPSED_REALTIME, so the alarm does not wake the device. The first fire comes one
     * interval from now; for example, with 30 minutes the first fire is at now plus 1,800,000 ms
     * and then every 1,800,000 ms after that. Calling this again replaces the existing alarm,
     * because AlarmManager treats an equal PendingIntent as the same alarm.
     */
    static void scheduleAlarms(Context context) {
        AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pIntent = getUpdateWidgetPendingIntent(context);
        // Defaults to 10 minutes when the configuration screen has never stored a value.
        long freq = SharedPreference.readLong("widget_freq", TimeUnit.MINUTES.toMillis(10));
        mgr.setRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + freq, freq, pIntent);
    }

    /**
     * Cancels all the update alarms.
     */
    static void cancelAlarms(Context context) {
        AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Cancellation matches by an equal PendingIntent, so this must build exactly the same
        // intent that scheduleAlarms used.
        mgr.cancel(getUpdateWidgetPendingIntent(context));
    }


    /**
     * The intent has no extras, which is why the update branch in onReceive falls back to all
     * widget ids.
     */
    private static PendingIntent getUpdateWidgetPendingIntent(Context ctx) {
        return PendingIntent.getBroadcast(ctx, 0,
                new Intent(UPDATE_ACTION).setClass(ctx, WidgetProvider.class),
                PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
