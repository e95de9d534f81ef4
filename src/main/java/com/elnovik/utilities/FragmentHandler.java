/*
 * Swaps, hides and removes fragments inside one activity. Every method goes through the activity's
 * support FragmentManager, captured once in the constructor. addFragment targets the container id
 * passed in, while bottom-navigation tabs and the locale picker use fixed container ids from
 * resources. Bottom-navigation tabs are kept alive and toggled with hide and show in a single
 * transaction rather than replaced. A missing tab is created from its tag on first use.
 */
package com.elnovik.utilities;

import android.content.Context;
import android.util.Log;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.elnovik.R;
import com.elnovik.fragments.CommunityFragment;
import com.elnovik.fragments.MyTopicsFragment;
import com.elnovik.fragments.NotificationsFragment;
import com.elnovik.fragments.PickLocaleFragment;
import com.elnovik.fragments.SavedItemsFragment;
import com.elnovik.fragments.SummaryViewFragment;

import java.util.List;

public class FragmentHandler {

    private FragmentActivity mContext;
    private FragmentManager mFragmentManager;
    private int containerId;

	/**
	 * The context must be a FragmentActivity, and anything else fails the cast here.
	 */
	public FragmentHandler(Context context, int containerViewId){
		this.mContext=(FragmentActivity) context;
        containerId = containerViewId;
		this.mFragmentManager=mContext.getSupportFragmentManager();
	}

    /**
     * Replace drops whatever sits in the container and adds nothing to the back stack. The tag is
     * the fragment's full class name.
     */
    public void addFragment(Fragment mFragment){
		mFragmentManager.beginTransaction()
                .replace(containerId, mFragment, mFragment.getClass().getName())
                .commit();
	}

	/**
	 * Looks up the fragment whose tag equals the name of the top back-stack entry and removes it
	 * in a new transaction, without popping the entry itself. With an empty back stack or no
	 * matching fragment, nothing happens.
	 */
	public void popFragment(){
		
		int backStackCount = mFragmentManager.getBackStackEntryCount();
		if(backStackCount>0){
			FragmentManager.BackStackEntry lastfrgInStack = mFragmentManager.getBackStackEntryAt(backStackCount-1);
			Fragment lastFragment = mFragmentManager.findFragmentByTag(lastfrgInStack.getName());
			if (lastFragment != null) {
				mFragmentManager.beginTransaction().remove(lastFragment).commit();
			}
		}
	}

	
	public void popAllFragments(){
		
		int backStackCount = mFragmentManager.getBackStackEntryCount();
		// The count is read again after each inclusive pop, so the loop ends only when the manager
		// reports an empty back stack.
		while(backStackCount>0){
			FragmentManager.BackStackEntry lastfrgInStack = mFragmentManager.getBackStackEntryAt(backStackCount-1);
			mFragmentManager.popBackStack(lastfrgInStack.getName(),FragmentManager.POP_BACK_STACK_INCLUSIVE);
			backStackCount = mFragmentManager.getBackStackEntryCount();
		}
	}

	/**
	 * Walks the back stack from the top, comparing entry names to the given name without regard to
	 * case, so the name must not be null. The matching entry and everything below it stay, and the
	 * fragment of each entry above it is removed by tag. If no entry matches, the fragments of all
	 * entries are removed. The count is only a local cursor, so no entry is popped.
	 */
	public void popFragmentsUpto(String strFragmentName){
		boolean didReachDesiredFragment=false;
		int backStackCount = mFragmentManager.getBackStackEntryCount();
		
		while(!didReachDesiredFragment && backStackCount>0){
			FragmentManager.BackStackEntry lastfrgInStack = mFragmentManager.getBackStackEntryAt(backStackCount-1);
			System.out.println("Frgment to be at top == "+strFragmentName+"  last fragment == "+lastfrgInStack.getName());
			if(strFragmentName.equalsIgnoreCase(lastfrgInStack.getName())){
				didReachDesiredFragment=true;
			}else {
				Fragment lastFragment = mFragmentManager.findFragmentByTag(lastfrgInStack.getName());
				if (lastFragment != null) {
					mFragmentManager.beginTransaction().remove(lastFragment).commit();
				}
				--backStackCount;
			}
			
		}
		
	}

    /**
     * Every fragment in the manager must carry a tag, since each one's tag is compared. Hiding,
     * showing and adding all share one transaction, with fade_in_short as the enter animation and
     * none on exit.
     */
    public void showBottomNavFragment(String tag) {
        List<Fragment> fragments = mFragmentManager.getFragments();
        FragmentTransaction fragTrans = mFragmentManager.beginTransaction();
        fragTrans.setCustomAnimations(R.anim.fade_in_short, 0);

        // Hide current bottom nav fragment
        if (fragments != null) {
            for (Fragment fragment : fragments) {
                if (fragment != null) {
                    if (!fragment.getTag().equals(tag) && fragment.isVisible()) {
                        fragTrans.hide(fragment);
                        fragment.setUserVisibleHint(false);
                        Log.v("FRAGMENTS", "Hiding fragment " + fragment);
                    }
                }
            }
        }

        // Let's see whether we have a fragment for the tag
        Fragment fragment = mFragmentManager.findFragmentByTag(tag);
        if (fragment != null) {
            fragTrans.show(fragment);
            fragment.setUserVisibleHint(true);
            Log.i("FRAGMENTS", "Showing fragment " + fragment);
        } else {
            Fragment newFragment = createFragmentByTag(tag);
            Log.i("FRAGMENTS", "Adding fragment " + newFragment);
            newFragment.setUserVisibleHint(true);
            fragTrans.add(R.id.container, newFragment, tag);
        }
        // Allowing state loss lets a tab switch commit even after the activity has saved its
        // state.
        fragTrans.commitAllowingStateLoss();
    }

    private Fragment createFragmentByTag(String tag) {
        // Tags are matched against string resources, and any other tag falls through to a summary
        // view fragment.
        if (tag.equals(mContext.getString(R.string.my_topics))) {
            return new MyTopicsFragment();
        } else if (tag.equals(mContext.getString(R.string.read_later))) {
            return new SavedItemsFragment();
        } else if (tag.equals(mContext.getString(R.string.notifications))) {
            return new NotificationsFragment();
        } else if (tag.equals(mContext.getString(R.string.community))) {
            return new CommunityFragment();
        } else {
            return SummaryViewFragment.getInstance(Constants.PERSPECTIVE_MAJOR, "");
        }
    }

    public void showPickLocaleFragment() {
        PickLocaleFragment fragment = new PickLocaleFragment();
        FragmentTransaction fragTransaction = mFragmentManager.beginTransaction();

        // The picker is added over the window container rather than replacing it. The unnamed
        // back-stack entry lets a back press take it away again.
        fragTransaction.add(R.id.window_container, fragment, "locale_frag").addToBackStack(null);
        fragTransaction.commit();
    }
	
}
