/*
 * Supplies three profile tabs: reputation, badges and posts. In right-to-left layouts both the
 * titles and the fragments from getItem are reversed, so each title still matches its page.
 * getItem builds a new fragment on each call, and the badges page gets displayName and
 * isCurrentUser.
 */
package com.elnovik.grow.userprofile;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.elnovik.R;
import com.elnovik.utilities.CommonUtilities;

public class UserProfilePagerAdapter extends FragmentPagerAdapter {

    private String displayName;
    private boolean isCurrentUser;
    /**
     * The array length fixes the page count at three.
     */
    private final CharSequence[] titles = new String[3];

    public UserProfilePagerAdapter(Context c, FragmentManager fm, String displayName, boolean isCurrentUser) {
        super(fm);
        titles[0] = c.getResources().getString(R.string.reputation);
        titles[1] = c.getResources().getString(R.string.badges);
        titles[2] = c.getResources().getString(R.string.posts);

        // In right-to-left layouts the titles are reversed, so position 0 becomes posts and
        // position 2 becomes reputation.
        if (CommonUtilities.isRTL()) {
            CommonUtilities.reverse(titles);
        }

        this.isCurrentUser = isCurrentUser;
        this.displayName = displayName;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // The position must be 0, 1 or 2, or the array access throws.
        return titles[position];
    }

    @Override
    public Fragment getItem(int position) {
        // This mirrors the title order. In right-to-left layouts, 0 gives posts, 1 gives badges
        // and 2 gives points. Any position other than 0 or 1 falls through to the last branch.
        if (CommonUtilities.isRTL()) {
            if (position==0)
                return new UserPostsFragment();
            else if (position==1)
                return new BadgesFragment().newInstance(displayName, isCurrentUser);
            else
                return new PointsBreakDownFragment();
        } else {
            if (position==0)
                return new PointsBreakDownFragment();
            else if (position==1)
                return new BadgesFragment().newInstance(displayName, isCurrentUser);
            else
                return new UserPostsFragment();
        }
    }

    @Override
    public int getCount() {
        // Tied to the titles array, so the page count and the titles cannot drift apart.
        return titles.length;
    }
}
