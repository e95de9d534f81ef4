/*
 * Displays a user's badges once the base class delivers profile data. The badge list is filtered
 * in place, then the fragment either shows an empty view or sorts by level and groups badges by
 * type in first-seen order. Each group becomes either a single badge view or a swipeable pager
 * with a page indicator. Every badge image is drawn by its own CreateBadgeTask on the AsyncTask
 * thread pool. The subtitle is chosen from the number of dusty badges, and the views set in
 * onCreateView must exist before the data arrives.
 */
package com.elnovik.grow.userprofile;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.elnovik.R;
import com.elnovik.model.Badge;
import com.elnovik.social.UserProfileManager;
import com.elnovik.tasks.CreateBadgeTask;
import com.elnovik.utilities.CommonUtilities;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class BadgesFragment extends BaseUserProfileFragment {

    private LinearLayout badgesContainer;
    private View emptyView;
    private String displayName;
    /**
     * Read from the arguments in onCreate; it controls filtering, dusty handling and which texts
     * are visible.
     */
    private boolean isCurrentUser;
    private TextView subtitleTextView;

    public BadgesFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment BadgesFragment.
     */
    public BadgesFragment newInstance(String displayName, boolean isCurrentUser) {
        // Values travel in the arguments bundle so they survive recreation; onCreate reads them
        // back under the same keys.
        BadgesFragment fragment = new BadgesFragment();
        Bundle args = new Bundle();
        args.putString("displayName", displayName);
        args.putBoolean("isCurrentUser", isCurrentUser);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, displayName stays null and isCurrentUser stays false, so the fragment
        // behaves as it does for another user.
        if (getArguments() != null) {
            displayName = getArguments().getString("displayName");
            isCurrentUser = getArguments().getBoolean("isCurrentUser");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_user_porfile_badges, container, false);
        emptyView = v.findViewById(R.id.empty_view);
        subtitleTextView = (TextView) v.findViewById(R.id.subtitle);
        // For other users the subtitle is hidden, yet showBadges still sets its text.
        if(!isCurrentUser) subtitleTextView.setVisibility(View.GONE);
        badgesContainer = (LinearLayout) v.findViewById(R.id.badge_container);
        return v;
    }

    @Override
    void onUserProfileDataReady() {
        super.onUserProfileDataReady();

        // A null profile can arrive, for example from a restored bundle that had no saved profile.
        if (userProfile == null) {
            return;
        }

        // Filtering runs before the empty check, so a profile whose badges are all filtered out
        // shows the empty view.
        filterBadges();

        if (userProfile.badges.isEmpty()) {
            showEmptyView();
        } else {
            showBadges();
        }
    }

    private void filterBadges() {
        // for other users keep only owned badges that are not dusty
        if(!isCurrentUser) {
            // Iterator.remove shrinks userProfile.badges itself during traversal, so other users'
            // discarded badges are gone from the shared profile object.
            for (Iterator<Badge> iterator = userProfile.badges.iterator(); iterator.hasNext(); ) {
                Badge badge = iterator.next();
                if (badge.ownedLevel == Badge.LEVEL_NONE || badge.dusty) {
                    iterator.remove();
                }
            }
        }

        // remove super fan badges that can't be shown for their subsystem
        UserProfileManager manager = UserProfileManager.getInstance(getContext());
        // This pass applies to both the current user and other users.
        for (Iterator<Badge> iterator = userProfile.badges.iterator(); iterator.hasNext(); ) {
            Badge badge = iterator.next();
            if(badge.isSuperFan() && !manager.canShowSuperfanBadge(badge.getSubsystem())) {
                iterator.remove();
            }
        }
    }

    private void showBadges() {
        emptyView.setVisibility(View.GONE);
        // Sorting first means types are collected in sorted order, so each group appears where its
        // first badge falls after sorting.
        UserProfileManager.sortBadgesByLevel(userProfile);

        ArrayList<String> types = new ArrayList<String>();
        for (Badge badge : userProfile.badges) {
            if (!isCurrentUser) {
                // For other users, every shown badge is drawn as not dusty.
                badge.dusty = false;
            } else if ((Badge.TYPE_SUPERFAN).equals(badge.badgeType)) {
                // A superfan badge becomes dusty only when at least one non-superfan badge counts
                // as dusty and the superfan badge is owned (level above 0). countDusty skips
                // superfans, so these updates never change the count.
                badge.dusty = countDusty(userProfile.badges) > 0 && badge.ownedLevel > 0;
            }
            // The linear contains check keeps the first-seen order of types without duplicates.
            if (!types.contains(badge.badgeType)) {
                types.add(badge.badgeType);
            }
        }

        for (String type : types) {
            List<Badge> groupedBadges = UserProfileManager.groupBadgesByType(type, userProfile.badges);
            addBadgesToContainer(groupedBadges);
        }

        // Example with four non-superfan badges: 0 dusty shows the default title with the app
        // name, 4 shows the all-dusty text, and 2 shows the partial text. The size compared here
        // is the whole list, superfans included.
        int countDusty = countDusty(userProfile.badges);
        if (countDusty == 0) {
            subtitleTextView.setText(getString(R.string.badges_fragment_title, getString(R.string.app_name)));
        } else if (countDusty == userProfile.badges.size()) {
            subtitleTextView.setText(R.string.badges_fragment_title_dusty_all);
        } else {
            subtitleTextView.setText(R.string.badges_fragment_title_dusty);
        }

    }

    private void showEmptyView() {
        emptyView.setVisibility(View.VISIBLE);
    }

    /**
     * Superfan badges are skipped entirely. A dusty reader badge counts only when isBadgeOfThisApp
     * is true, and a dusty badge of any other type always counts.
     */
    private int countDusty(List<Badge> badges) {
        int countDusty = 0;
        for (Badge b : badges) {
            if ((Badge.TYPE_SUPERFAN).equals(b.badgeType)) {
                continue;
            }
            if (b.dusty) {
                if((Badge.TYPE_READER).equals(b.badgeType)) {
                    if(UserProfileManager.isBadgeOfThisApp(b)) countDusty++;
                } else {
                    countDusty++;
                }
            }
        }
        return countDusty;
    }


    private void addBadgesToContainer(final List<Badge> badges) {
        // A null or empty group adds nothing to the container.
        if(badges==null || badges.isEmpty()) return;

        if (badges.size() == 1)
            addSingleBadge(badges.get(0));
        else
            addBadgeGroup(badges);

    }

    private void addBadgeGroup(final List<Badge> badges) {
        // Inflated against the container for layout params but not attached; it is added at the
        // end once it is wired.
        final ViewGroup groupView = (ViewGroup) LayoutInflater.from(getActivity()).inflate(R.layout.badges_view, badgesContainer, false);
        ViewPager pager = (ViewPager) groupView.findViewById(R.id.pager);
        final PagerAdapter adapter = new PagerAdapter() {

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                int pos = position;
                // In RTL the page order is mirrored. With 3 badges, page 0 shows badge 2 and page
                // 2 shows badge 0.
                if (CommonUtilities.isRTL())
                    pos = getCount() - 1 - position;

                ImageView badgeImage = new ImageView(getContext());
                FrameLayout frame = new FrameLayout(getContext());
                FrameLayout.LayoutParams lp = null;
                // Dusty badges span the full width, while others wrap their content.
                if(badges.get(pos).dusty) {
                    lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                } else {
                    lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                }
                badgeImage.setLayoutParams(lp);
                // lp is the same object already given to the image, so the gravity set here still
                // takes effect at layout.
                lp.gravity = Gravity.CENTER;
                frame.addView(badgeImage);
                container.addView(frame);

                CreateBadgeTask task = new CreateBadgeTask();
                task.init(badgeImage, userProfile, badges.get(pos), isCurrentUser);
                // Each page starts its own task on the thread pool, so several badges can render
                // in parallel.
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                // The frame itself is the page key: isViewFromObject compares it by identity and
                // destroyItem removes it.
                return frame;
            }

            @Override
            public int getCount() {
                return badges.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object o) {
                return view == o;
            }
        };
        // An offscreen limit equal to the badge count keeps every page alive, so each badge's task
        // is not restarted when a page is revisited.
        pager.setOffscreenPageLimit(badges.size());
        pager.setAdapter(adapter);
        // RTL starts on the last page, which the mirrored mapping shows as badge 0.
        if (CommonUtilities.isRTL())
            pager.setCurrentItem(adapter.getCount() - 1);


        CirclePageIndicator indicator = (CirclePageIndicator) groupView.findViewById(R.id.indicator);
        indicator.setViewPager(pager);
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                int pos = position;
                if (CommonUtilities.isRTL())
                    pos = adapter.getCount() - 1 - position;
                // Texts follow the selected page using the same RTL mapping as instantiateItem.
                initTexts(badges.get(pos), groupView);
            }
        });

        // The initial texts use badge 0, which is the first page shown in either direction.
        initTexts(badges.get(0), groupView);

        badgesContainer.addView(groupView);
    }

    private void addSingleBadge(Badge badge) {
        // The badge_view layout must contain badge_image and the three text ids that initTexts
        // reads.
        View badgeView = LayoutInflater.from(getActivity()).inflate(R.layout.badge_view, badgesContainer, false);
        ImageView badgeImage = (ImageView) badgeView.findViewById(R.id.badge_image);

        initTexts(badge, badgeView);

        CreateBadgeTask task = new CreateBadgeTask();
        task.init(badgeImage, userProfile, badge, isCurrentUser);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        badgesContainer.addView(badgeView);
    }

    private void initTexts(Badge badge, View badgeView) {
        TextView text1 = (TextView) badgeView.findViewById(R.id.badge_text1);
        TextView text2 = (TextView) badgeView.findViewById(R.id.badge_text2);
        TextView text3 = (TextView) badgeView.findViewById(R.id.badge_text3);

        text1.setText(getBadgeTitle(badge));

        // Other users see only the title; the description and points lines are hidden.
        if (isCurrentUser) {
            text2.setText(UserProfileManager.getBadgeDescription(getActivity(), badge));
            if (badge.canShowPoints()) {
                text3.setVisibility(View.VISIBLE);
                // getTotalPointsLeft(userProfile) fills the next_update_in format string.
                text3.setText(getString(R.string.next_update_in, badge.getTotalPointsLeft(userProfile)));
            } else {
                text3.setVisibility(View.GONE);
            }

        } else {
            text2.setVisibility(View.GONE);
            text3.setVisibility(View.GONE);
        }
    }

    private String getBadgeTitle(Badge badge) {
        UserProfileManager up = UserProfileManager.getInstance(getActivity());
        String suffix = up.getBadgeName(badge);
        // A superfan title is the badge name alone; any other type appends a space and the level
        // text, giving "name level".
        if ((Badge.TYPE_SUPERFAN).equals(badge.badgeType)) {
            return suffix;
        } else {
            String levelText = up.getBadgeLevel(badge.ownedLevel);
            return suffix.concat(" ").concat(levelText);

        }

    }
}
