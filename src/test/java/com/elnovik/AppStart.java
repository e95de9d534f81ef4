package com.elnovik;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elnovik.stubs.ContentServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command's launcher (the host's part): starts the server replacement, launches SplashActivity,
 * follows the intent it starts to MainActivity and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h2400dp")
public class AppStart {

    @Test
    public void start() throws Exception {
        ContentServer server = ContentServer.start();
        try {
            Activity main = launchFromSplash();
            // The first line is the class name, so more than 12 lines means a filled screen.
            waitFor(() -> screen(main).size() > 12, 10000);
            for (String line : screen(main)) {
                System.out.println(line);
            }
        } finally {
            // The server is stopped even when the launch or the wait throws.
            server.stop();
        }
    }

    /** Launches SplashActivity as the launcher does and follows the intent it starts, pausing the splash before. */
    public static Activity launchFromSplash() throws Exception {
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        // peek leaves the intent queued; getNextStartedActivity below takes it.
        waitFor(() -> shadowOf(splash.get()).peekNextStartedActivity() != null, 5000);
        Intent next = shadowOf(splash.get()).getNextStartedActivity();
        // The target is read from the intent, so whichever activity the splash chooses is
        // followed.
        Class<?> target = Class.forName(next.getComponent().getClassName());
        // The splash is paused before the next activity is created and stopped and destroyed
        // after, in the order of a real launch.
        splash.pause();
        @SuppressWarnings("unchecked")
        Activity main = Robolectric.buildActivity((Class<Activity>) target, next).setup().get();
        splash.stop().destroy();
        return main;
    }

    /** Runs the main looper, its clock following real time, until the condition holds or the time is up. */
    public static void waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
        // Returns without failing when time is up; callers assert after it. A condition that never
        // holds makes it a fixed pause.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            // Each round advances the looper clock 50 ms, checks, then sleeps 50 ms of real time
            // so work on other threads can progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(50);
        }
    }

    /** The activity's name, then the text of each visible text view, one a line. */
    public static List<String> screen(Activity activity) {
        List<String> lines = new ArrayList<>();
        lines.add(activity.getClass().getName());
        collect(activity.getWindow().getDecorView(), lines);
        return lines;
    }

    private static void collect(View view, List<String> lines) {
        // isShown is false when the view or any ancestor is hidden, so hidden subtrees are skipped
        // whole.
        if (!view.isShown()) {
            return;
        }
        // Empty text views add no blank lines.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            lines.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), lines);
            }
        }
    }
}
