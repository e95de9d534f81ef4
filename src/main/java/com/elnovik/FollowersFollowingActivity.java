/*
 * Lists the accounts a user follows, or the accounts that follow that user, and lets the viewer
 * follow or unfollow each one. The intent supplies a LoginIdentity under "bundle_id" and the
 * choice of list under the boolean "bundle_isfollowing". onCreate injects dependencies, sets up
 * the recycler view and a shared action listener, then calls fetchData, which loads the list on an
 * IO thread and turns each identity into a row model on the main thread. A follow or unfollow
 * request redraws its row on success; on failure it redraws every follow row and shows a snackbar.
 * Each subscription goes into the inherited disposables collection.
 */
package com.elnovik;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.core.widget.ContentLoadingProgressBar;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.elnovik.connection.NetworkService;
import com.elnovik.extras.ElnoVikApplication;
import com.elnovik.model.LoginIdentity;
import com.elnovik.social.CommentsManager;
import com.elnovik.social.UserProfileManager;
import com.elnovik.utilities.CommonUtilities;
import com.elnovik.utilities.FeedBundle;
import com.elnovik.utilities.ImageLoader;
import com.elnovik.utilities.LogUtils;
import com.elnovik.utilities.UIUtils;
import com.elnovik.viewadapters.v2.BaseRecyclerViewAdapter;
import com.elnovik.viewadapters.v2.EmptyViewData;
import com.elnovik.viewadapters.v2.recyclermodels.RecyclerViewModel;
import com.elnovik.viewadapters.v2.recyclermodels.UserFollowListModel;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.observers.DisposableSingleObserver;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import okhttp3.ResponseBody;

public class FollowersFollowingActivity extends BaseActivity {
    private static final String TAG = FollowersFollowingActivity.class.getName();
    private UserProfileManager userProfileManager;

    private LoginIdentity loginIdentity;
    private boolean isCurrentUser;
    private boolean isFollowing;

    /**
     * Set by the members injector during onCreate's inject call, and null until then.
     */
    @Inject
    NetworkService networkService;
    private UserFollowListModel.ActionListener actionListener;
    private BaseRecyclerViewAdapter adapter;
    private ImageLoader imageLoader;
    private RecyclerView recyclerView;
    private ContentLoadingProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Injection must run before fetchData, which uses networkService.
        ElnoVikApplication.getApp(this).getAppComponent().inject(this);
        setContentView(R.layout.activity_base_list);
        userProfileManager = UserProfileManager.getInstance(this);

        UIUtils.initToolbar(this, getToolbar(), 0, true);
        imageLoader = new ImageLoader(this);


        // The intent must carry this parcelable; without it the next line throws on a null
        // reference.
        loginIdentity = getIntent().getParcelableExtra("bundle_id");
        isCurrentUser = CommentsManager.isCurrentUser(loginIdentity.userName);
        // Defaults to false, so without the extra the followers list is shown.
        isFollowing = getIntent().getBooleanExtra("bundle_isfollowing", false);

        EmptyViewData emptyViewData = new EmptyViewData(this, R.string.nothing_here, 0, R.drawable.icon_sad_face);

        recyclerView = findViewById(R.id.recycler_view);
        adapter = new BaseRecyclerViewAdapter(this);
        progressBar = findViewById(R.id.progress_bar);
        // The cast requires the recycler view to keep its default animator. Turning off change
        // animations stops notifyItemChanged from cross-fading a row when its follow state
        // updates.
        DefaultItemAnimator animator = (DefaultItemAnimator) recyclerView.getItemAnimator();
        animator.setSupportsChangeAnimations(false);
        new FeedBundle.Builder()
                .withContext(this)
                .withBaseAdapter(adapter)
                .withRecyclerView(recyclerView)
                .withEmptyViewData(emptyViewData)
                .build().setDecorations(false, true);

        // One listener is shared by all row models. It is assigned before fetchData, so every
        // model built in onNext receives it.
        actionListener = new UserFollowListModel.ActionListener() {

            @Override
            public void onFollow(LoginIdentity identity) {
                disposables.add(userProfileManager.followUser(identity)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribeWith(new DisposableSingleObserver<ResponseBody>() {
                            @Override
                            public void onSuccess(ResponseBody responseBody) {
                                // Rows are found by the identity's hash code used as the adapter
                                // id. If the row is gone, the lookup returns NO_POSITION and
                                // nothing is redrawn.
                                int position = adapter.indexOfID(identity.hashCode());
                                if (position != RecyclerView.NO_POSITION) {
                                    adapter.notifyItemChanged(position);
                                }
                            }

                            @Override
                            public void onError(Throwable e) {
                                LogUtils.LOGIP(TAG, "Error following user %s", e.getMessage());
                                // On failure every UserFollowListModel row is redrawn, not just
                                // the one tapped, and the user is asked to try again.
                                adapter.notifyChanged(UserFollowListModel.class);
                                Snackbar.make(getToolbar(), R.string.error_try_again_later, Snackbar.LENGTH_LONG).show();
                            }
                        }));
            }

            @Override
            public void onUnfollow(LoginIdentity identity) {
                disposables.add(userProfileManager.unfollowUser(identity)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribeWith(new DisposableSingleObserver<ResponseBody>() {
                            @Override
                            public void onSuccess(ResponseBody responseBody) {
                                int position = adapter.indexOfID((identity.hashCode()));
                                if (position != RecyclerView.NO_POSITION) {
                                    adapter.notifyItemChanged(position);
                                }
                            }

                            @Override
                            public void onError(Throwable e) {
                                LogUtils.LOGIP(TAG, "Error un-following user %s", e.getMessage());
                                adapter.notifyChanged(UserFollowListModel.class);
                                Snackbar.make(getToolbar(), R.string.error_try_again_later, Snackbar.LENGTH_LONG).show();
                            }
                        }));
            }
        };
        fetchData();
    }

    private void fetchData() {
        showProgressBar();
        // Both endpoints take the network name and the URL-encoded user name and return the same
        // response type; the map picks out the following or the followers list.
        Observable<List<LoginIdentity>> observable = isFollowing ? networkService.getFollowing(loginIdentity.networkName, CommonUtilities.encodeParam(loginIdentity.userName))
                .map(followingFollowersResponse -> followingFollowersResponse.following)
                : networkService.getFollowers(loginIdentity.networkName, CommonUtilities.encodeParam(loginIdentity.userName))
                .map(followingFollowersResponse -> followingFollowersResponse.followers);

        // The request runs on the IO scheduler and results arrive on the main thread. doFinally
        // hides the spinner after success, error or disposal.
        disposables.add(observable.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally(this::hideProgressBar)
                .subscribeWith(new DisposableObserver<List<LoginIdentity>>() {
                    @Override
                    public void onNext(List<LoginIdentity> response) {

                        // Each emitted list replaces the adapter's whole model list, so an empty
                        // response gives an empty model list.
                        List<RecyclerViewModel> models = new ArrayList<>();

                        for (LoginIdentity identity : response) {
                            models.add(new UserFollowListModel(FollowersFollowingActivity.this, identity, actionListener, imageLoader));
                        }

                        adapter.setModels(models);
                    }

                    @Override
                    public void onError(Throwable e) {
                        LogUtils.LOGIP(TAG, "Error fetching user following/followers: %s", e.getMessage());
                        // A failed load shows the empty view set up in onCreate, with the
                        // nothing-here text and sad-face icon.
                        adapter.showEmptyView();
                    }

                    @Override
                    public void onComplete() {
                    }
                }));
    }


    public void showProgressBar() {
        // The null check lets these methods run even when the layout has no progress_bar view.
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    public void hideProgressBar() {
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Home, the toolbar's up arrow, acts as back. Every item, including unknown ones, is
        // reported as handled by returning true.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
        }
        return true;
    }
}
