/*
 * Hosts swipeable profile tutorial pages, followed by a login page when the user is not logged in.
 * onCreate reads the login state once and builds a CreateProfileAdapter with three or four pages;
 * in right-to-left layouts getItem mirrors positions and the pager starts at the last index.
 * Between onStart and onStop the activity listens to CommentsManager and SmartLockHelper. A chosen
 * login identity triggers a Smart Lock credential save, and the outcome of that save opens the
 * user profile after a half-second delay. onActivityResult forwards results to SocialManager so
 * that social login flows can complete.
 */
package com.elnovik;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.elnovik.fragments.LoginFragment;
import com.elnovik.fragments.ProfileTutorialFragment;
import com.elnovik.model.LoginIdentity;
import com.elnovik.social.CommentsManager;
import com.elnovik.social.SmartLockHelper;
import com.elnovik.social.SocialManager;
import com.elnovik.social.SocialNetwork;
import com.elnovik.utilities.CommonUtilities;
import com.elnovik.utilities.ImageLoader;
import com.viewpagerindicator.CirclePageIndicator;

/**
 * Create user profile activity hosting the profile tutorial pages and the login page
 */
public class CreateUserProfileActivity extends AppCompatActivity {

    private ImageView mProfileBackground;
    private Toolbar mToolbar;
    private ImageView mAvatar;
    private ViewPager mPager;
    /**
     * Read once in onCreate; it sets the page count and whether the third page carries the
     * go-to-profile action text.
     */
    private boolean isLoggedIn;
    /**
     * Runs the delayed profile launch on the main thread; onStop clears its queue, so the launch
     * never fires once the activity is stopped.
     */
    private Handler handler;

    /**
     * After the base handling, starts a credential save. Null is passed when the identity came
     * from Smart Lock or no social network matches its networkName.
     */
    private CommentsManager.CommentsListener commentsListener = new CommentsManager.BaseCommentListener() {
        @Override
        public void onLoginIdentityChosen(LoginIdentity identity, boolean isFromSmartLock) {
            super.onLoginIdentityChosen(identity, isFromSmartLock);
            // the Smart Lock save step, whose end (smartLockListener) opens the profile
            SocialNetwork social = SocialManager.getInstance().getSocialWithNetworkName(identity.networkName);
            SmartLockHelper.saveCredential(CreateUserProfileActivity.this,
                    isFromSmartLock || social == null ? null : social.getCredential(identity));
        }
    };

    /**
     * Only save events are handled. An error shows a toast but still opens the profile; a pending
     * result waits for a later callback before doing anything.
     */
    private SmartLockHelper.SmartLockListener smartLockListener = (action, state) -> {
        switch (action) {
            case SmartLockHelper.ACTION_SAVE:
                if (state == SmartLockHelper.STATE_FINISH_ERROR) {
                    Toast.makeText(CreateUserProfileActivity.this, R.string.error_save_smartlock, Toast.LENGTH_LONG).show();
                }
                if (state != SmartLockHelper.STATE_PENDING_RESULT) {
                    startUserProfileActivity();
                }
                break;
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_profile);
        handler = new Handler(Looper.getMainLooper());
        this.mToolbar = getToolbar();
        setSupportActionBar(this.mToolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        isLoggedIn = CommentsManager.isLoggedIn();


        mAvatar = (ImageView) findViewById(R.id.avatar);
        mProfileBackground = (ImageView) findViewById(R.id.profile_bg);
        mProfileBackground.setColorFilter(getResources().getColor(R.color.primary), PorterDuff.Mode.OVERLAY);

        mPager = (ViewPager) findViewById(R.id.pager);
        mPager.setAdapter(new CreateProfileAdapter(getSupportFragmentManager(), isLoggedIn));
        // Example: with four pages, RTL starts at index 3, which getItem maps back to the first
        // tutorial page.
        if (CommonUtilities.isRTL())
            mPager.setCurrentItem(mPager.getAdapter().getCount() - 1);
        CirclePageIndicator pageIndicator = (CirclePageIndicator) findViewById(R.id.indicator);
        pageIndicator.setViewPager(mPager);

    }

    /**
     * Looks the toolbar up only on the first call and caches it, setting it as the support action
     * bar when it is found.
     */
    protected Toolbar getToolbar() {
        if (this.mToolbar == null) {
            this.mToolbar = (Toolbar) findViewById(R.id.toolbar);
            if (this.mToolbar != null) {
                setSupportActionBar(mToolbar);
            }
        }
        return this.mToolbar;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId != android.R.id.home) {
            return super.onOptionsItemSelected(item);
        } else {
            onBackPressed();
            return true;
        }
    }

    /**
     * The activity is finished and the profile opened 500 ms later, on the main-thread handler.
     */
    public void startUserProfileActivity() {
        handler.postDelayed(() -> {
            overridePendingTransition(R.anim.slide_in_from_right_animation, R.anim.slide_out_to_right_animation);
            finish();
            startActivity(CommonUtilities.generateUserProfileIntent(CreateUserProfileActivity.this));
        }, 500);
    }

    @Override
    protected void onStart() {
        super.onStart();
        SmartLockHelper.addListener(smartLockListener);
        CommentsManager.getInstance(this).addListener(commentsListener);

    }

    @Override
    protected void onStop() {
        super.onStop();
        CommentsManager.getInstance(this).removeListener(commentsListener);
        SmartLockHelper.removeListener(smartLockListener);
        handler.removeCallbacksAndMessages(null);
    }


    public void loadAvatar() {
        new ImageLoader(this).loadUserAvatar(mAvatar);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        SocialManager.getInstance().onActivityResult(this, requestCode, resultCode, data);
    }


    private class CreateProfileAdapter extends FragmentPagerAdapter {

        /**
         * The flag is not stored; getItem and getCount read the enclosing activity's isLoggedIn.
         */
        public CreateProfileAdapter(FragmentManager fm, boolean isAuthenticated) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Mirrors the position as count - 1 - p. Example: with three pages, position 0 shows
            // page 2.
            if (CommonUtilities.isRTL())
                position = getCount() - 1 - position;
            switch (position) {
                case 0:
                    return ProfileTutorialFragment.newInstance(getString(R.string.create_profile_tut1_title),
                            getString(R.string.create_profile_tut1_desc), new int[]{R.drawable.notification_empty_state_icon});
                case 1:
                    return ProfileTutorialFragment.newInstance(getString(R.string.create_profile_tut2_title),
                            getString(R.string.create_profile_tut2_desc, CommonUtilities.getShortAppName(getApplicationContext())), new int[]{R.drawable.reputation_activation_icon});
                case 2:
                    // For a logged-in user the last tutorial page also gets the take-me-to-profile
                    // action text.
                    if (isLoggedIn) {
                        return ProfileTutorialFragment.newInstance(getString(R.string.create_profile_tut3_title),
                                getString(R.string.create_profile_tut3_desc), getString(R.string.take_me_to_user_profile), new int[]{R.drawable.badges_activation_icon});
                    } else {
                        return ProfileTutorialFragment.newInstance(getString(R.string.create_profile_tut3_title),
                                getString(R.string.create_profile_tut3_desc), new int[]{R.drawable.badges_activation_icon});
                    }
                // The login page is reachable only when getCount returns 4, that is when the user
                // is not logged in.
                case 3:
                    return new LoginFragment();
                default:
                    return ProfileTutorialFragment.newInstance(getString(R.string.create_profile_tut3_title),
                            getString(R.string.create_profile_tut3_desc), new int[]{R.drawable.badges_activation_icon});
            }
        }

        @Override
        public int getCount() {
            return isLoggedIn ? 3 : 4;
        }

    }

    /**
     * Opens the profile at once, with none of the 500 ms delay that startUserProfileActivity uses.
     */
    public void onActionClicked(View view) {
        startActivity(CommonUtilities.generateUserProfileIntent(CreateUserProfileActivity.this));
        overridePendingTransition(R.anim.slide_in_from_right_animation, R.anim.slide_out_to_right_animation);
        finish();
    }
}
