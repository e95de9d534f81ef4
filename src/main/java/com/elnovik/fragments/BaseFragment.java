/*
 * Gives each subclass a managers provider, a disposable container and an optional local broadcast
 * receiver, all created in onCreate and released in onDestroy. onCreate calls addEventActions once
 * to collect the actions a subclass wants. The receiver is registered only if at least one action
 * was added, and each broadcast reaches handleEvent only while the fragment is attached. Changes
 * from setUserVisibleHint and from onHiddenChanged both end in onVisibilityChanged, which runs
 * later on the view's message queue.
 */
package com.elnovik.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elnovik.di.ManagersProvider;
import com.elnovik.extras.ElnoVikApplication;

import io.reactivex.disposables.CompositeDisposable;

/**
 * Fragment twin of BaseActivity: managers, disposables, and the LocalBroadcast events
 * that subclasses ask for in addEventActions(IntentFilter), delivered to handleEvent(String, Intent).
 */
public abstract class BaseFragment extends Fragment {

    protected ManagersProvider managersProvider;
    protected CompositeDisposable disposables;
    /**
     * Set only when registerReceiver actually ran, so onDestroy unregisters exactly the receiver
     * it registered, and at most once.
     */
    private boolean receiverRegistered;

    private final BroadcastReceiver eventReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast can arrive after the fragment is detached but before onDestroy; isAdded
            // keeps handleEvent from running without an activity.
            if (isAdded()) {
                handleEvent(intent.getAction(), intent);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        managersProvider = ElnoVikApplication.getApp(getContext()).getAppComponent().provideManagersProvider();
        disposables = new CompositeDisposable();

        IntentFilter intentFilter = new IntentFilter();
        // Actions are gathered here, during onCreate, before any view exists, so subclasses must
        // not rely on their views when adding actions.
        addEventActions(intentFilter);
        // An empty filter means the subclass wants no events, so no receiver is registered at all.
        if (intentFilter.countActions() > 0) {
            LocalBroadcastManager.getInstance(getContext()).registerReceiver(eventReceiver, intentFilter);
            receiverRegistered = true;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (receiverRegistered) {
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(eventReceiver);
            receiverRegistered = false;
        }
        // clear disposes every subscription added during the fragment's life while leaving the
        // container itself usable.
        disposables.clear();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // Compared before super, because super updates the value that getUserVisibleHint returns;
        // a repeated call with the same value then posts nothing.
        boolean changed = isVisibleToUser != getUserVisibleHint();
        super.setUserVisibleHint(isVisibleToUser);
        if (changed) {
            postVisibilityChanged();
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Every hidden change is forwarded, with no comparison, unlike the hint path above.
        postVisibilityChanged();
    }

    // Posted so that subclasses finish their own setUserVisibleHint/onHiddenChanged first
    private void postVisibilityChanged() {
        View view = getView();
        // With no view, before onCreateView or after onDestroyView, the change is dropped rather
        // than queued.
        if (view != null) {
            view.post(() -> {
                // The fragment may be removed or its view destroyed between posting and running,
                // so both conditions are checked again.
                if (isAdded() && getView() != null) {
                    onVisibilityChanged();
                }
            });
        }
    }

    public ManagersProvider getManagersProvider() {
        return managersProvider;
    }

    public CompositeDisposable getDisposables() {
        return disposables;
    }

    protected void addEventActions(IntentFilter intentFilter) {
    }

    protected void handleEvent(String action, Intent intent) {
    }

    protected void onVisibilityChanged() {
    }
}
