/*
 * Base for the profile tabs: it holds the profile and engagement list shared with subclasses in
 * this package. Data arrives through the "EVENT_UP_DATA" local broadcast or from saved instance
 * state. Either path stores both fields and then calls onUserProfileDataReady, an empty hook that
 * subclasses override.
 */
package com.elnovik.grow.userprofile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elnovik.model.UserEngagement;
import com.elnovik.model.UserProfile;
import com.elnovik.utilities.CommonUtilities;
import com.elnovik.utilities.LogUtils;

import java.util.ArrayList;

public class BaseUserProfileFragment extends Fragment {

    /**
     * Package-private so subclasses read them directly; they stay null until data arrives.
     */
    UserProfile userProfile;
    ArrayList<UserEngagement> userEngagements;

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("EVENT_UP_DATA")) {
                // ignore the data while the fragment is detached
                if(!isAdded() || CommonUtilities.isActivityDestroyed(getActivity())) {
                    LogUtils.LOGW("WARNING", "BroadcastReceiver while fragment detached");
                    return;
                }
                // These extra keys match the saved-state keys, so both paths fill the same fields.
                userProfile = intent.getExtras().getParcelable("bundle_up");
                userEngagements = intent.getExtras().getParcelableArrayList("bundle_engagements");
                onUserProfileDataReady();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IntentFilter filter = new IntentFilter("EVENT_UP_DATA");
        // Registered in onCreate and unregistered in onDestroy, so updates arrive for the
        // fragment's whole lifetime, even while its view is gone.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(receiver, filter);

    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // Only a restored bundle triggers the hook, and either field may be null if it was not
        // saved.
        if (savedInstanceState != null) {
            userProfile = savedInstanceState.getParcelable("bundle_up");
            userEngagements = savedInstanceState.getParcelableArrayList("bundle_engagements");
            onUserProfileDataReady();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Null fields are skipped, so restoring before any data arrived yields nulls.
        if(userProfile!=null) outState.putParcelable("bundle_up", userProfile);
        if(userEngagements!=null) outState.putParcelableArrayList("bundle_engagements", userEngagements);
    }

    /**
     * Subclasses override this hook and call super first.
     */
    void onUserProfileDataReady() {
    }

}
