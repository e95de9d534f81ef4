/*
 * Lets the user manage topics across three tabs held in a ViewPager, with a TabLayout built from
 * the pager's page titles. On creation it records the blocked topic names from TopicDBAdapter. On
 * finish it reads them again and reports through the activity result whether any name was newly
 * blocked while the screen was open.
 */
package com.elnovik;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.elnovik.database.TopicDBAdapter;
import com.elnovik.fragments.PopularTopicsListFragment;
import com.elnovik.fragments.TopicsListFragment;

import java.util.List;

/**
 * Follow, favorite or block topics: popular topics, favorites and blocked ones in three tabs
 */
public class ManageTopicsActivity extends AppCompatActivity {

    /**
     * Tab titles in page order. Its length is the page count, so a new tab needs an entry here and
     * a matching case in getItem.
     */
    private static final int[] TITLES = {R.string.popular_topics, R.string.favorite_topics, R.string.blocked_topics};

    /**
     * Blocked topic names at creation, the baseline that finish compares against.
     */
    private List<String> blockedTopics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manage_topics);
        blockedTopics = TopicDBAdapter.getInstance(this).getBlockedTopicName();
        setSupportActionBar(findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.manage_topics);

        ViewPager viewPager = findViewById(R.id.view_pager);
        viewPager.setAdapter(new TopicsPagerAdapter(getSupportFragmentManager()));
        ((TabLayout) findViewById(R.id.tabs)).setupWithViewPager(viewPager);
    }

    @Override
    public void finish() {
        // the caller reloads the topics, and filters its feeds when a topic was blocked here
        List<String> blocked = TopicDBAdapter.getInstance(this).getBlockedTopicName();
        // Keeps only the names blocked since opening. With [a] at start and [a, b] now, [b]
        // remains and the extra is true. Only unblocking a topic leaves an empty list and gives
        // false.
        blocked.removeAll(blockedTopics);
        setResult(RESULT_OK, new Intent().putExtra("topic_block", !blocked.isEmpty()));
        super.finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The Up arrow takes the same path as Back, so the result is still set in finish.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private class TopicsPagerAdapter extends FragmentPagerAdapter {

        TopicsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            if (position == 0) {
                return new PopularTopicsListFragment();
            }
            // Position 1 (the favorites title) passes 0 and position 2 (the blocked title) passes
            // 1. Position 0 is the popular list.
            return TopicsListFragment.newInstance(position == 1 ? 0 : 1);
        }

        @Override
        public int getCount() {
            return TITLES.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return getString(TITLES[position]);
        }
    }
}
