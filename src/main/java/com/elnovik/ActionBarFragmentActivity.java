package com.elnovik;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elnovik.social.CommentsManager;
import com.elnovik.utilities.AdsRemovalHelper;
import com.elnovik.utilities.CommonUtilities;
import com.elnovik.utilities.Constants;
import com.elnovik.utilities.SharedPreference;
import com.elnovik.utilities.customtabs.CustomTabActivityHelper;

/**
 * Base of the feed and article screens: ads removal state, the Custom Tabs connection,
 * the coverage style action bar, the font size popup and the badge news of FCMMessagingService while in front.
 */
public abstract class ActionBarFragmentActivity extends BaseActivity {

    protected AdsRemovalHelper adsRemovalHelper;
    public CustomTabActivityHelper mCustomTabActivityHelper;
    private boolean showFontMenu;

    private final AdsRemovalHelper.IABEventListener iabListener = new AdsRemovalHelper.IABEventListener() {
        @Override
        public void onConnected() {
            initAdManagers();
        }

        @Override
        public void onError(int code) {
            initAdManagers();
        }

        @Override
        public void fireIAPDialogEvent(boolean flag) {
        }
    };

    /**
     * A badge won opens WonBadgeActivity; a badge got dusty or clean again opens the signed-in user's profile
     */
    private final BroadcastReceiver badgeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("EVENT_WON_BADGE".equals(intent.getAction())) {
                Intent won = new Intent(context, WonBadgeActivity.class);
                won.putExtras(intent);
                startActivity(won);
            } else if (CommentsManager.isLoggedIn()) {
                startActivity(CommonUtilities.generateUserProfileIntent(ActionBarFragmentActivity.this));
            }
        }
    };

    /**
     * The ads state changed (trial, purchase, ads-free reward): the ad managers follow it, the reward after a new check
     */
    private final BroadcastReceiver adsStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Constants.EVENT_ADS_FREE_FETCHED.equals(intent.getAction())) {
                adsRemovalHelper.setIsAdsFree(intent.getBooleanExtra("adsFree", false));
                adsRemovalHelper.checkAdRemovalStatus();
            } else {
                initAdManagers();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mCustomTabActivityHelper = new CustomTabActivityHelper();
        adsRemovalHelper = AdsRemovalHelper.getInstance(this);
        adsRemovalHelper.addListener(iabListener);
        IntentFilter filter = new IntentFilter(Constants.EVENT_IAB_TRIAL_STARTED);
        filter.addAction(Constants.EVENT_ADS_FREE_CHANGED);
        filter.addAction(Constants.EVENT_IAB_AD_REMOVAL_PURCHASED);
        filter.addAction(Constants.EVENT_ADS_FREE_FETCHED);
        LocalBroadcastManager.getInstance(this).registerReceiver(adsStateReceiver, filter);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        initAdManagers();
    }

    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter("EVENT_WON_BADGE");
        filter.addAction("EVENT_DUSTY_BADGE");
        filter.addAction("EVENT_CLEAN_AGAIN_BADGE");
        LocalBroadcastManager.getInstance(this).registerReceiver(badgeReceiver, filter);
    }

    @Override
    protected void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(badgeReceiver);
    }

    @Override
    protected void onStart() {
        super.onStart();
        mCustomTabActivityHelper.bindCustomTabsService(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        mCustomTabActivityHelper.unbindCustomTabsService(this);
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(adsStateReceiver);
        adsRemovalHelper.removeListener(iabListener);
        super.onDestroy();
    }

    /**
     * Called once the ads removal state is known: subclasses pass adsRemovalHelper.showAds() to their ad managers
     */
    protected void initAdManagers() {
    }

    /**
     * Toolbar with a back arrow, the given title and the font size action
     */
    public void setUpActionBarCoverge(String title) {
        Toolbar toolbar = getToolbar();
        if (toolbar == null || getSupportActionBar() == null) {
            return;
        }
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(title);
        showFontMenu = true;
        invalidateOptionsMenu();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (showFontMenu) {
            getMenuInflater().inflate(R.menu.menu_font_size, menu);
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Wires the +/- buttons of the font popup to changeFont
     */
    public void setFontOnClickListeners(View v) {
        v.findViewById(R.id.imgFontPlus).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                changeFont(true);
            }
        });
        v.findViewById(R.id.imgFontMinus).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                changeFont(false);
            }
        });
    }

    public void changeFont(boolean increase) {
        int currentFontSize = SharedPreference.readInteger("font_size", 0);
        if ((increase && currentFontSize > 1) || (!increase && currentFontSize < -1)) {
            return;
        }
        SharedPreference.writeInteger("font_size", increase ? currentFontSize + 1 : currentFontSize - 1);
        Intent intent = new Intent("event_font");
        intent.putExtra("font_increase", increase);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
