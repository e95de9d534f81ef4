/*
 * Presents the ad-removal screen, choosing one of four layouts from the purchase and trial state
 * reported by AdsRemovalHelper. onCreate shows a progress bar, registers the activity as the
 * helper's listener and asks it to check status. The answer arrives through onConnected, which
 * picks a state and passes it to initUI, or through onError, which shows the empty view instead.
 * initUI clears the container, inflates the matching layout and, unless the purchase is done,
 * wires the remove-ads label to start a purchase. The listener is removed again in onDestroy.
 */
package com.elnovik;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.widget.ContentLoadingProgressBar;

import com.elnovik.grow.AnalyticsManager;
import com.elnovik.grow.EventParameter;
import com.elnovik.utilities.AdsRemovalHelper;
import com.elnovik.utilities.DateTimeUtil;

public class AdsRemovalActivity extends AppCompatActivity implements AdsRemovalHelper.IABEventListener
{
  private Toolbar mToolbar;
  private LayoutInflater mInflater;
  private ViewGroup mContainer;
  private TextView mTrial;
  private TextView mRemoveAds;
  private TextView mEmpty;
  private ContentLoadingProgressBar mProgress;

  private AdsRemovalHelper adsRemovalHelper;
  /**
   * Set only once the after-trial layout has been shown; onBackPressed uses it to decide whether
   * to log the trial-end event.
   */
  private boolean seenTrialEnd;

  /**
   * State codes that onConnected passes to initUI; each one selects a single layout.
   */
  private static int STATE_BEFORE_TRIAL = 0;
  private static int STATE_ON_TRIAL = 1;
  private static int STATE_AFTER_TRIAL = 2;
  private static int STATE_AD_REMOVAL_PURCHASED = 3;

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    mInflater = LayoutInflater.from(this);
    setContentView(R.layout.activity_ads_removal);
    // getToolbar installs the toolbar as the support action bar, which the getSupportActionBar
    // calls that follow depend on.
    mToolbar = getToolbar();
    getSupportActionBar().setHomeButtonEnabled(true);
    getSupportActionBar().setDisplayShowTitleEnabled(true);
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    mEmpty = (TextView) findViewById(R.id.empty_view);
    mProgress = (ContentLoadingProgressBar) findViewById(R.id.progress);
    // Stays visible until the helper calls back with onConnected or onError.
    mProgress.show();

    adsRemovalHelper = AdsRemovalHelper.getInstance(this);
    adsRemovalHelper.addListener(this);
    adsRemovalHelper.checkAdRemovalStatus();
  }

  @Override
  protected void onDestroy()
  {
    super.onDestroy();
    adsRemovalHelper.removeListener(this);
  }

  private void initUI(final int state)
  {
    // Views from an earlier state are removed first, so a repeated callback replaces the layout
    // instead of stacking a second one.
    mContainer = (ViewGroup) findViewById(R.id.container);
    if (mContainer != null) {
      mContainer.removeAllViews();
    }

    if (state == STATE_BEFORE_TRIAL) {
      initBeforeTrial();
    }

    if (state == STATE_ON_TRIAL) {
      initOnTrial();
    }

    if (state == STATE_AFTER_TRIAL) {
      initAfterTrial();
    }

    // Every state except purchased reaches the else branch, so before, during and after the trial
    // the label reads the remove_ads string, a space, then the helper's price text. The lookup
    // runs after the state layout has been inflated.
    if (state == STATE_AD_REMOVAL_PURCHASED) {
      initAdRemovalPurchased();
    }
    else {
      mRemoveAds = (TextView) findViewById(R.id.remove_ads);
      if (!adsRemovalHelper.purchasedAdRemoval()) {
        mRemoveAds.setText(getString(R.string.remove_ads).concat(" ").concat(adsRemovalHelper.getAdsRemovalPrice()));
        mRemoveAds.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            adsRemovalHelper.purchaseAdRemoval(AdsRemovalActivity.this);
          }
        });
      }
    }
  }


  private void initOnTrial()
  {
    mInflater.inflate(R.layout.ads_removal_on_trial, mContainer, true);
    mTrial = (TextView) findViewById(R.id.trial_button);

    if (adsRemovalHelper != null) {
      final String formattedDate = DateTimeUtil.getFormattedDate(adsRemovalHelper.getTrialEndDate());
      mTrial.setText(getString(R.string.app_free_until, formattedDate));
    }
  }

  private void initBeforeTrial()
  {
    mInflater.inflate(R.layout.ads_removal_before_trial, mContainer, true);
    mTrial = (TextView) findViewById(R.id.trial_button);
    mTrial.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        // Only the label changes here; this click handler does not rebuild the layout.
        adsRemovalHelper.beginTrial();
        mTrial.setText(getString(R.string.please_wait));
      }
    });
  }

  private void initAdRemovalPurchased()
  {
    mInflater.inflate(R.layout.ads_removal_purchsed, mContainer, true);
  }

  private void initAfterTrial()
  {
    mInflater.inflate(R.layout.ads_removal_after_trial, mContainer, true);
    seenTrialEnd = true;
    findViewById(R.id.no_tnx).setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        onBackPressed();
      }
    });
  }

  protected Toolbar getToolbar()
  {
    if (mToolbar == null) {

      mToolbar = (Toolbar) findViewById(R.id.toolbar);
      if (mToolbar != null) {
        setSupportActionBar(mToolbar);
      }
    }
    return mToolbar;
  }

  @Override
  public void fireIAPDialogEvent(boolean purchased)
  {
    // Records whether the user was on trial and whether the dialog ended in a purchase or was
    // dismissed.
    AnalyticsManager.log("IAP Dialog", EventParameter.from("in-trail", AdsRemovalHelper.onTrial()), EventParameter.from("result", purchased, "Purchased No-Ads", "Dismissed"));
  }

  @Override
  public void onError(int reason)
  {
    // No state layout is inflated on failure; only the empty view is shown.
    mProgress.hide();
    mEmpty.setVisibility(View.VISIBLE);
  }

  @Override
  public void onConnected()
  {
    mProgress.hide();
    mEmpty.setVisibility(View.GONE);

    // Checks run in priority order: a purchase wins over any trial state, then a trial never
    // started, then a started trial that is no longer running counts as ended. For example, a user
    // whose trial has expired and who never bought gets STATE_AFTER_TRIAL.
    if (adsRemovalHelper.purchasedAdRemoval()) {
      initUI(STATE_AD_REMOVAL_PURCHASED);
    }
    else if (!adsRemovalHelper.startedTrial()) {
      initUI(STATE_BEFORE_TRIAL);
    }
    else if (!AdsRemovalHelper.onTrial()) {
      initUI(STATE_AFTER_TRIAL);
    }
    else {
      initUI(STATE_ON_TRIAL);
    }
  }

  @Override
  public void onBackPressed()
  {
    // The event is logged after the default back handling, and only if the after-trial screen was
    // shown in this activity.
    super.onBackPressed();
    if (seenTrialEnd) {
      AnalyticsManager.log("Trial ended shown", EventParameter.from("Purchased no-ads", adsRemovalHelper.purchasedAdRemoval()));
    }
  }
}
