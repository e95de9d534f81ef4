/*
 * Displays a badge built from intent extras. Its name with level and its description come from
 * UserProfileManager, CreateBadgeTask draws its image, and a button opens the user profile.
 */
package com.elnovik;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.elnovik.locale.LocaleManager;
import com.elnovik.model.Badge;
import com.elnovik.model.UserProfile;
import com.elnovik.social.UserProfileManager;
import com.elnovik.tasks.CreateBadgeTask;
import com.elnovik.utilities.CommonUtilities;

/**
 * Shows the badge just won: extras "badgeType" and "badgeLevel"
 */
public class WonBadgeActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_won_badge);

        Badge badge = new Badge();
        badge.badgeType = getIntent().getStringExtra("badgeType");
        // Without a "badgeLevel" extra the badge shows as bronze.
        badge.ownedLevel = getIntent().getIntExtra("badgeLevel", Badge.LEVEL_BRONZE);
        // Only reader and superfan badges get the subsystem of the current locale. Other types
        // leave it unset.
        if (Badge.TYPE_READER.equals(badge.badgeType) || Badge.TYPE_SUPERFAN.equals(badge.badgeType)) {
            badge.subsystem = LocaleManager.getInstance().getCurrentLocale().getSubsystem();
        }

        ((TextView) findViewById(R.id.badge_name)).setText(
                UserProfileManager.getInstance(this).getBadgeNameAndLevel(badge));
        ((TextView) findViewById(R.id.badge_description)).setText(
                UserProfileManager.getBadgeDescription(this, badge));

        CreateBadgeTask task = new CreateBadgeTask();
        // The task draws into the badge image view with a fresh UserProfile. It runs on the shared
        // thread pool rather than the serial AsyncTask executor.
        task.init(findViewById(R.id.badge_image), new UserProfile(), badge, false);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        findViewById(R.id.see_badges).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(CommonUtilities.generateUserProfileIntent(WonBadgeActivity.this));
                // Finishing removes this screen, so Back from the profile does not return to it.
                finish();
            }
        });
    }
}
