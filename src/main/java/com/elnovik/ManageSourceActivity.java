/*
 * Shows every stored source in a list backed by BlockedSourceListAdapter, or an empty message when
 * there are none. An observer on the adapter records any removal and swaps in the empty view once
 * the last item is gone. On pause, if anything was removed, a local "event_sources_changed"
 * broadcast with "blocked_source" set to false tells receivers in the app that the set changed.
 */
package com.elnovik;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.elnovik.database.SourceDBAdapter;
import com.elnovik.model.Source;
import com.elnovik.viewadapters.BlockedSourceListAdapter;

import java.util.List;

public class ManageSourceActivity extends AppCompatActivity {

    private Toolbar mToolbar;
    /**
     * Set only by the removal observer and never reset, so every later pause after a removal
     * broadcasts again.
     */
    private boolean notifySoucesChanges;
    private SourceDBAdapter sourceDBAdapter;
    private RecyclerView mRecyclerView;
    private View mEmpty;
    private LinearLayoutManager mLayoutManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_manage_sources);
        mRecyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        mEmpty = findViewById(R.id.txtEmpty);

        mToolbar = getToolbar();
        setSupportActionBar(mToolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        sourceDBAdapter = SourceDBAdapter.getInstance(this);
        List<Source> sources = sourceDBAdapter.getAllSources();
        // With no sources the method returns early, leaving the hidden list without a layout
        // manager or adapter.
        if(sources.isEmpty()) {
            showEmptyView();
            return;
        }

        // Declares that item changes do not change the list's own size.
        mRecyclerView.setHasFixedSize(true);
        mLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLayoutManager);

        final BlockedSourceListAdapter mAdapter = new BlockedSourceListAdapter(this, sources);
        // Only removals are observed; inserts or content changes do not set the flag.
        mAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                super.onItemRangeRemoved(positionStart, itemCount);
                notifySoucesChanges = true;

                // For example, removing the only remaining item brings the count to 0 and shows
                // the empty message.
                if(mAdapter.getItemCount() == 0) {
                    showEmptyView();
                }
            }
        });
        mRecyclerView.setAdapter(mAdapter);
    }

    private void showEmptyView() {
        mRecyclerView.setVisibility(View.GONE);
        mEmpty.setVisibility(View.VISIBLE);
    }

    protected Toolbar getToolbar() {
        if (mToolbar == null) {
            mToolbar = (Toolbar) findViewById(R.id.toolbar);
            if (mToolbar != null) {
                setSupportActionBar(mToolbar);
            }
        }
        return mToolbar;
    }


    @Override
    protected void onPause() {
        super.onPause();
        // Sending on pause rather than on destroy makes the event go out each time the user leaves
        // the screen after a removal.
        if(notifySoucesChanges) {
            Intent event = new Intent("event_sources_changed");
            event.putExtra("blocked_source", false);
            LocalBroadcastManager.getInstance(this).sendBroadcast(event);
        }
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();

        // The home/up arrow behaves exactly like the back button.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
