/*
 * A tab row bound to a ViewPager. setViewPager installs an internal page-change listener and
 * builds one tab view per adapter page inside a SlidingTabStrip child. Tapping a tab sets the
 * pager's current item. Pager scroll and selection events are passed to the strip and then
 * forwarded to any listener given to setOnPageChangeListener. In the Hebrew app the selected tab's
 * title uses the bold font and the rest use the regular font. Indicator colors, divider colors and
 * the colorizer are passed straight through to the strip.
 */
package com.elnovik.views;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.elnovik.R;
import com.elnovik.extras.ElnoVikApplication;
import com.elnovik.font.TextViewPlus;

public class SlidingTabLayout extends LinearLayout {
    /**
     * These are dp or sp values that are scaled by display density where they are used.
     */
    private static final int TITLE_OFFSET_DIPS = 24;
    private static final int TAB_VIEW_PADDING_DIPS = 12;
    private static final int TAB_VIEW_TEXT_SIZE_SP = 18;

    private int mTitleOffset;

    private ViewPager.OnPageChangeListener mViewPagerPageChangeListener;

    private final SlidingTabStrip mTabStrip;

    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setBackgroundColor(Color.WHITE);

        // Example: at density 2 this gives 48 pixels.
        mTitleOffset = (int) (TITLE_OFFSET_DIPS * getResources().getDisplayMetrics().density);

        mTabStrip = new SlidingTabStrip(context);
        addView(mTabStrip, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    public void setCustomTabColorizer(TabColorizer tabColorizer) {
        mTabStrip.setCustomTabColorizer(tabColorizer);
    }

    public void setSelectedIndicatorColors(int... colors) {
        mTabStrip.setSelectedIndicatorColors(colors);
    }

    public void setDividerColors(int... colors) {
        mTabStrip.setDividerColors(colors);
    }

    /**
     * ViewPager's setOnPageChangeListener holds a single listener, and setViewPager replaces it
     * with the internal one, so outside code gets pager events only by registering here.
     */
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        mViewPagerPageChangeListener = listener;
    }

    private int mTabViewLayoutId;
    private int mTabViewTextViewId;

    /**
     * Must be called before setViewPager or refreshTabs to take effect. A layout id of 0 means
     * default tabs, and the text view it names must be a TextViewPlus.
     */
    public void setCustomTabView(int layoutResId, int textViewId) {
        mTabViewLayoutId = layoutResId;
        mTabViewTextViewId = textViewId;
    }

    private ViewPager mViewPager;

    public void setViewPager(ViewPager viewPager) {
        // Old tabs are cleared first, so a null pager leaves the strip empty.
        mTabStrip.removeAllViews();

        mViewPager = viewPager;
        if (viewPager != null) {
            viewPager.setOnPageChangeListener(new InternalViewPagerListener());
            populateTabStrip();
        }
    }

    protected TextView createDefaultTabView(Context context) {
        TextViewPlus textView = new TextViewPlus(context);
        // A zero width with weight 1 makes the tabs share the strip's width equally.
        LayoutParams params = new LayoutParams(0, LayoutParams.MATCH_PARENT);
        params.weight = 1.0f;
        textView.setLayoutParams(params);
        textView.setGravity(Gravity.CENTER);
        textView.setCustomFont(getContext(), getResources().getString(R.string.regular_font));
        textView.setTextColor(getResources().getColor(R.color.dark_gray));
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, TAB_VIEW_TEXT_SIZE_SP);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            TypedValue outValue = new TypedValue();
            // The theme's selectableItemBackground gives tabs the platform's touch feedback.
            getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
            textView.setBackgroundResource(outValue.resourceId);
        }

        // Example: at density 2, padding is 24 pixels, applied as 12 on the left and right and 24
        // on the top and bottom.
        int padding = (int) (TAB_VIEW_PADDING_DIPS * getResources().getDisplayMetrics().density);
        textView.setPadding(padding / 2, padding, padding / 2, padding);
        return textView;
    }

    private void populateTabStrip() {
        // Requires the pager to have an adapter. Tabs are added in page order, so a child's index
        // equals its page index, and the click listener and onPageSelected rely on that.
        final PagerAdapter adapter = mViewPager.getAdapter();
        final SlidingTabLayout.TabClickListener tabClickListener = new SlidingTabLayout.TabClickListener();

        for (int i = 0; i < adapter.getCount(); i++) {
            View tabView = null;
            TextViewPlus tabTitleView = null;

            if (mTabViewLayoutId != 0) {

                tabView = LayoutInflater.from(getContext()).inflate(mTabViewLayoutId, mTabStrip,
                        false);
                tabTitleView = (TextViewPlus) tabView.findViewById(mTabViewTextViewId);
            }

            if (tabView == null) {
                tabView = createDefaultTabView(getContext());
            }

            // A default tab is itself the title view.
            if (tabTitleView == null && TextView.class.isInstance(tabView)) {
                tabTitleView = (TextViewPlus) tabView;
            }
            // Only the current page's tab gets the bold font here, and only in the Hebrew app; the
            // other tabs keep the font they were created with.
            if (i == mViewPager.getCurrentItem() && ElnoVikApplication.isHebrewApp()) {
                tabTitleView.setCustomFont(getContext(), getResources().getString(R.string.bold_font));
            }

            tabTitleView.setText(adapter.getPageTitle(i));
            tabView.setOnClickListener(tabClickListener);

            mTabStrip.addView(tabView);
        }
    }

    /**
     * Rebuilds the tabs after the adapter changes and keeps the pager listener already installed.
     */
    public void refreshTabs() {
        mTabStrip.removeAllViews();
        populateTabStrip();
    }

    private class InternalViewPagerListener implements ViewPager.OnPageChangeListener {
        private int mScrollState;

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            int tabStripChildCount = mTabStrip.getChildCount();
            // Ignores positions that have no matching tab, such as while the strip is empty.
            if ((tabStripChildCount == 0) || (position < 0) || (position >= tabStripChildCount)) {
                return;
            }

            mTabStrip.onViewPagerPageChanged(position, positionOffset);

            if (mViewPagerPageChangeListener != null) {
                mViewPagerPageChangeListener.onPageScrolled(position, positionOffset,
                        positionOffsetPixels);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            // Stored so that onPageSelected can tell whether a scroll is in progress.
            mScrollState = state;

            if (mViewPagerPageChangeListener != null) {
                mViewPagerPageChangeListener.onPageScrollStateChanged(state);
            }
        }

        @Override
        public void onPageSelected(int position) {
            // During a drag or settle, onPageScrolled already feeds the strip with offsets; an
            // idle selection is a jump without those events, so the offset passed is 0.
            if (mScrollState == ViewPager.SCROLL_STATE_IDLE) {
                mTabStrip.onViewPagerPageChanged(position, 0f);
            }

            if (mViewPagerPageChangeListener != null) {
                mViewPagerPageChangeListener.onPageSelected(position);
            }

            // Resets every tab's font: bold for the selected tab in the Hebrew app, regular
            // otherwise.
            for (int i = 0; i < mViewPager.getAdapter().getCount(); i++) {
                TextViewPlus page = (TextViewPlus) mTabStrip.getChildAt(i);
                if (i == position && ElnoVikApplication.isHebrewApp()) {
                    page.setCustomFont(getContext(), getResources().getString(R.string.bold_font));
                } else {
                    page.setCustomFont(getContext(), getResources().getString(R.string.regular_font));
                }
            }
        }
    }

    private class TabClickListener implements OnClickListener {
        @Override
        public void onClick(View v) {
            // Finds the tapped view by identity; because child index equals page index, that index
            // is the page to show.
            for (int i = 0; i < mTabStrip.getChildCount(); i++) {
                if (v == mTabStrip.getChildAt(i)) {
                    mViewPager.setCurrentItem(i);
                    return;
                }
            }
        }
    }

    /**
     * Supplies colors for each tab position to the strip through setCustomTabColorizer.
     */
    public interface TabColorizer {

        int getIndicatorColor(int position);

        int getDividerColor(int position);

    }
}
