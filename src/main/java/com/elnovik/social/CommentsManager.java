/*
 * Manages the comment feature's session and data. It logs the device in to a comments server,
 * either under a social network identity or an anonymous device identity, and keeps the resulting
 * credentials in SharedPreference. Through that server it posts, replies to, deletes, votes on,
 * reports and filters comments. Requests go out asynchronously through HTTPSConnection, and their
 * callbacks update in-memory caches: cluster and soapbox comment models, latest-comment counts,
 * per-type CommentMetadata loaded from CommentDBAdapter, and a session list of deleted comments.
 * Results and errors reach registered CommentsListeners only through dispatch methods that post
 * onto the main-thread Handler, and actions attempted before login keep a single retry that
 * setLoginIdentity later runs through executePendingRetries.
 */
package com.elnovik.social;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;
import android.widget.LinearLayout;

import androidx.collection.LongSparseArray;

import com.google.android.gms.auth.api.credentials.Credential;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.elnovik.R;
import com.elnovik.connection.HTTPSConnection;
import com.elnovik.database.CommentDBAdapter;
import com.elnovik.extras.ElnoVikApplication;
import com.elnovik.extras.TagsManager;
import com.elnovik.features.comments.CommentViewActionListener;
import com.elnovik.features.soapbox.SoapboxEntry;
import com.elnovik.grow.AnalyticsManager;
import com.elnovik.grow.EventParameter;
import com.elnovik.locale.LocaleManager;
import com.elnovik.model.BaseCommentsModel;
import com.elnovik.model.ClusterComments;
import com.elnovik.model.Comment;
import com.elnovik.model.CommentMetadata;
import com.elnovik.model.LatestComment;
import com.elnovik.model.LoginIdentity;
import com.elnovik.model.RelatedItems;
import com.elnovik.model.SoapboxComments;
import com.elnovik.model.Tag;
import com.elnovik.tasks.RegisterNotificationIdTaskV7;
import com.elnovik.tasks.SilentLoginTask;
import com.elnovik.tasks.TaskListener;
import com.elnovik.utilities.AdsRemovalHelper;
import com.elnovik.utilities.CommonUtilities;
import com.elnovik.utilities.Constants;
import com.elnovik.utilities.DateTimeUtil;
import com.elnovik.utilities.LogUtils;
import com.elnovik.utilities.SharedPreference;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.RequestBody;
import okhttp3.Response;

public class CommentsManager {

	/**
	 * Base hosts for the current locale; URL_BASE_HTTPS is the same host with its scheme
	 * rewritten, and both are filled by updateURLs, which must run before any endpoint below is
	 * read.
	 */
	private static String URL_BASE;
	private static String URL_BASE_HTTPS;

	/**
	 * Endpoint templates built by updateURLs; those containing %1$d take a comment id through
	 * String.format, and the latest-comment template takes a %1$s path of joined cluster ids.
	 */
	public static String URL_LOGIN;
	private static String URL_POST_COMMENT;
	private static String URL_POST_REPLY;
	private static String URL_UPVOTE;
	private static String URL_DOWNVOTE;
	private static String URL_REPORT;
	private static String URL_DELETE;
	private static String URL_UNDO_DELETE;
	private static String URL_GET_CLUSTER_COMMENT;
	private static String URL_GET_LATEST_COMMENT;
	private static String URL_UPDATE_DISPLAY_NAME;
	private static String URL_LINK_IDENTITY;
	private static String URL_DELETE_DEVICE_TOKEN;
    private static String URL_MIGRATE;

	/**
	 * Network names sent to and stored from the server; NETWORK_ANONYMOUS marks the device
	 * identity, whose access secret is the Android unique id.
	 */
	public static final String NETWORK_FACEBOOK = "Facebook";
	public static final String NETWORK_TWITTER = "Twitter";
	public static final String NETWORK_GOOGLE = "Google";
	public static final String NETWORK_ANONYMOUS = "AndroidDevice";

	/**
	 * Created lazily by getInstance and reused for the rest of the process.
	 */
	public static CommentsManager mInstance; // Singleton instance

	private Context mCon;

	private HTTPSConnection client;

	/**
	 * Guarded by synchronizing on the list itself; additions, removals and every dispatch loop run
	 * as tasks posted to mHandler.
	 */
	private final List<CommentsListener> mListeners;
	private final Handler mHandler;

	/**
	 * Per-cluster comment count and last comment, keyed by cluster id; filled by
	 * fetchLatestComments and adjusted locally after posts, replies, deletes and reports.
	 */
	private LongSparseArray<LatestComment> mLatestComments;
	/**
	 * Cached comment models keyed by cluster id and by soapbox entry id; addClusterComments and
	 * addSoapboxComments keep one instance per key and refresh it in place.
	 */
	private LongSparseArray<ClusterComments> clusterCommentsMap;
	private LongSparseArray<SoapboxComments> soapboxCommentsMap;
	/**
	 * Author network ids persisted under blocked_commenting_users; may be null if the read yields
	 * nothing, which every method using it checks first.
	 */
	private final List<String> blockedUsers;
	/**
	 * Comments the server confirmed as deleted during this session; incoming comment lists are
	 * stripped of them and filterComments drops them.
	 */
	private List<Comment> mRemovedComments;
	/**
	 * Holds at most one action deferred by a failed login check; a newer deferred action replaces
	 * the older one.
	 */
	private Runnable retryRunnable;

	/**
	 * Vote and report state keyed first by comment type, then by comment id, loaded from the
	 * database at construction; the methods that read it expect a map to exist for every type they
	 * are given.
	 */
	private SparseArray<LongSparseArray<CommentMetadata>> metadatas;
	/**
	 * Derived from the stored user name, network name and server key all being non-empty;
	 * recomputed in the constructor and flipped by login, migrate and logout. Volatile because
	 * network callbacks write it from other threads.
	 */
	private static volatile boolean mLoggedIn = !TextUtils.isEmpty(getUserName()) &&
			!TextUtils.isEmpty(getNetworkName()) &&
			!TextUtils.isEmpty(getServerKey());

	/**
	 * Derived from the tags_* keys written by loginSilently; the public isLoggedInSilently() also
	 * requires that no full login is active.
	 */
	private static volatile boolean isLoggedInSilently = !TextUtils.isEmpty(getSilentUserName()) &&
			!TextUtils.isEmpty(getSilentNetworkName()) &&
			!TextUtils.isEmpty(getSilentServerKey());

	/**
	 * Creates the single instance on first use; the constructor keeps only the application
	 * context, so the caller's Activity is not retained.
	 */
	public static CommentsManager getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new CommentsManager(context);
		}
		return mInstance;
	}

	private CommentsManager(Context context) {
		mCon = context.getApplicationContext();
		// Builds the endpoint strings from the current locale before any request method can read
		// them.
		updateURLs();
		clusterCommentsMap = new LongSparseArray<>();
		soapboxCommentsMap = new LongSparseArray<>();
		mLatestComments = new LongSparseArray<>();
		mRemovedComments = new ArrayList<>();
		client = new HTTPSConnection(mCon);
		CommentDBAdapter adapter = CommentDBAdapter.getInstance(mCon);
		// Loads all stored vote and report metadata once; later changes are written back through
		// the same adapter in vote and report.
		metadatas = adapter.getAll();
		mListeners = new ArrayList<>();

        mLoggedIn =  !TextUtils.isEmpty(getUserName()) &&
                !TextUtils.isEmpty(getNetworkName()) &&
                !TextUtils.isEmpty(getServerKey());

		// Every listener callback is posted here, so listeners run on the main thread whichever
		// thread the network callbacks use.
		mHandler = new Handler(Looper.getMainLooper());
		blockedUsers = SharedPreference.readStringList("blocked_commenting_users");
	}

	/**
	 * Logs in to comments as a user login
	 *
	 * @param networkName
	 * @param accessToken
	 * @param accessTokenSecret
	 */
	public void login(String networkName, String accessToken, String accessTokenSecret) {
		// Treated as a user login, so a rejected login also logs out of the social network and
		// reports bad credentials.
		login(true, networkName, accessToken, accessTokenSecret);
	}

	/**
	 * Posts the network credentials to the login endpoint; on success it stores the returned user
	 * name and server key, marks the session logged in and reports the identities the user may
	 * comment as. isUserLogin adds auto_name=false to the URL and decides whether a rejected login
	 * also logs out of the matching social network. A network error clears the login flag and
	 * reports ERROR_UNKNOWN; a non-2xx response reports ERROR_UNKNOWN; a 2xx body missing userName
	 * or serverKey throws and only clears the flag.
	 */
	public void login(final boolean isUserLogin, final String networkName, final String accessToken, final String accessTokenSecret) {

		final JsonObject jo = getLoginJsonObject(networkName, accessToken, accessTokenSecret);
		HttpUrl url = HttpUrl.parse(URL_LOGIN);
		if (isUserLogin) {
			url = url.newBuilder()
					.addQueryParameter("auto_name", "false").build();
		}
		client.postDataAsync(url.toString(), jo.toString(), new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				mLoggedIn = false;
				dispatchOnError(Constants.Errors.ERROR_UNKNOWN);
			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {
				try {
					if (response.isSuccessful()) {
						String responseBody = response.body().string();
						JsonObject jo = new JsonParser().parse(responseBody).getAsJsonObject();
						String username = jo.get("userName").getAsString();
						String serverKey = jo.get("serverKey").getAsString();
						// Saved before the identity below is built, because getCurrentDisplayName
						// reads the network name this call has just written.
						saveNetworkFieldsOnLogin(username, serverKey, networkName, accessToken, accessTokenSecret, false);
						mLoggedIn = true;

						JsonArray loginIdentitiesArray = null;
						if (jo.has("linkedIdentities")) {
							loginIdentitiesArray = jo.get("linkedIdentities").getAsJsonArray();
						}

						// linkedIdentities is optional; without it the list starts empty and ends
						// up holding only the current identity.
						ArrayList<LoginIdentity> identities = new ArrayList<>();
						if (loginIdentitiesArray != null) {
							Type listType = new TypeToken<ArrayList<LoginIdentity>>() {
							}.getType();
							identities = new Gson().fromJson(loginIdentitiesArray, listType);
						}

						LoginIdentity currentIdentity = new LoginIdentity();
						currentIdentity.displayName = CommentsManager.getCurrentDisplayName();
						currentIdentity.userName = username;
						currentIdentity.serverKey = serverKey;
						currentIdentity.networkName = networkName;
						currentIdentity.rootIdentity = true;

						// The current identity goes first and is flagged as root; its network and
						// server key match the login, so it survives the filter in
						// createLoginIdentities.
						identities.add(0, currentIdentity);

						// A full login replaces the silent anonymous session, so the tags_* keys
						// are cleared before listeners hear of the login.
						logoutSilentLogin();
						dispatchOnLogin(false, isUserLogin, createLoginIdentities(identities, networkName, serverKey));
						TagsManager.getInstance(mCon).getUserTags();
					} else {
						dispatchOnError(Constants.Errors.ERROR_UNKNOWN); // Server error
						// Only a user login undoes the social session; a background re-login that
						// is rejected leaves the social network signed in.
						if (isUserLogin) {
							SocialManager manager = SocialManager.getInstance();
							SocialNetwork socialNetwork = manager.getSocialWithNetworkName(networkName);
							if (socialNetwork != null) {
								socialNetwork.logout(mCon);
							}
							dispatchBadCredentials();
						}
					}
				} catch (RuntimeException e) {
					mLoggedIn = false;
					e.printStackTrace();
				}
			}

			/**
			 * Keeps only the identities of the logged in network and server key,
			 * adding the anonymous identity when missing.
			 *
			 * @param identities Current login identities
			 * @param networkName The network names the user logged into
			 * @param serverKey The server key of user who logged in
			 * @return the identities to choose from
			 */
			private ArrayList<LoginIdentity> createLoginIdentities(ArrayList<LoginIdentity> identities, String networkName, String serverKey) {
				if (identities == null) {
					return null;
				}

				// The anonymous identity may come from a blocking login request in
				// getAnonymousIdentity, made here inside the network callback; if that request
				// fails nothing is added.
				if (shouldAddAnonymousIdentity(identities)) {
					LoginIdentity anonymousLoginIdentity = getAnonymousIdentity();
					if (anonymousLoginIdentity != null) {
						identities.add(anonymousLoginIdentity);
					}
				}

				// Example: logged in on NETWORK_GOOGLE with server key A and list [Google/A root,
				// Facebook/B, Google/C, anonymous]; Facebook/B goes for its network, Google/C for
				// its key, leaving [Google/A, anonymous]. Anonymous entries are never removed.
				Iterator<LoginIdentity> iterator = identities.iterator();
				while (iterator.hasNext()) {
					LoginIdentity identity = iterator.next();
					if (!identity.isAnonymous()) { // Social identity
						if (!networkName.equals(identity.networkName)) { // Not same as current network name, remove
							iterator.remove();
						} else { // Same
							if (!serverKey.equals(identity.serverKey)) {
								iterator.remove();
							}
						}
					}
				}

				return identities;
			}

			private boolean shouldAddAnonymousIdentity(ArrayList<LoginIdentity> identities) {
				// A single entry is the root identity prepended in onResponse, meaning the server
				// listed no linked identities, so the anonymous one is added.
				if (identities.size() == 1) {
					return true;
				}

				// With more entries, add it only when none of them is already anonymous.
				boolean anonymousExists = false;
				for (LoginIdentity identity : identities) {
					if (identity.isAnonymous()) {
						anonymousExists = true;
					}
				}

				return !anonymousExists;
			}
		});
	}

	/**
	 * Unlike the anonymous login bodies elsewhere in this class, this body also carries the time
	 * zone id and language code.
	 */
	public JsonObject getLoginJsonObject(String networkName, String accessToken, String accessTokenSecret) {
		JsonObject jo = new JsonObject();
		jo.addProperty("networkName", networkName);
		jo.addProperty("accessToken", accessToken);
		jo.addProperty("accessSecret", accessTokenSecret);
		CommentsManager.addTZAndLocale(jo);
		return jo;
	}

	/**
	 * Returns the stored silent identity when there is one; otherwise performs an anonymous login
	 * synchronously on the calling thread with the device id as secret. A network failure returns
	 * null, and a response missing serverKey or userName throws out of this method.
	 */
	private LoginIdentity getAnonymousIdentity() {
		LoginIdentity anonymous = new LoginIdentity();
		if (CommentsManager.isLoggedInSilently()) {
			anonymous.userName = CommentsManager.getSilentUserName();
			anonymous.serverKey = CommentsManager.getSilentServerKey();
			anonymous.networkName = CommentsManager.getSilentNetworkName();
			return anonymous;
		}

		HTTPSConnection connection = new HTTPSConnection(mCon);
		String networkName = NETWORK_ANONYMOUS;
		String accessToken = "Anonymous";
		String accessTokenSecret = CommonUtilities.getAndroidUniqueID(mCon);

		JsonObject jo = new JsonObject();
		jo.addProperty("networkName", networkName);
		jo.addProperty("accessToken", accessToken);
		jo.addProperty("accessSecret", accessTokenSecret);

		String responseBody;
		try {
			Response response = connection.post(URL_LOGIN, jo.toString());
			responseBody = response.body().string();
			JsonObject responseJo = new JsonParser().parse(responseBody).getAsJsonObject();
			String serverKey = responseJo.get("serverKey").getAsString();
			String username = responseJo.get("userName").getAsString();
			anonymous.networkName = networkName;
			anonymous.serverKey = serverKey;
			anonymous.userName = username;

			return anonymous;
		} catch (IOException e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Asynchronous counterpart of getAnonymousIdentity that reports through taskListener instead
	 * of returning.
	 */
	private void getAnonymousIdentityAsync(final TaskListener<LoginIdentity> taskListener) {
		final LoginIdentity res = new LoginIdentity();

		// A stored silent identity is handed to the listener at once, built from preferences.
		if (CommentsManager.isLoggedInSilently()) {
			res.userName = CommentsManager.getSilentUserName();
			res.serverKey = CommentsManager.getSilentServerKey();
			res.networkName = CommentsManager.getSilentNetworkName();
			taskListener.onSuccess(res);
		}

		String networkName = NETWORK_ANONYMOUS;
		String accessToken = "Anonymous";
		String accessTokenSecret = CommonUtilities.getAndroidUniqueID(mCon);

		JsonObject jo = new JsonObject();
		jo.addProperty("networkName", networkName);
		jo.addProperty("accessToken", accessToken);
		jo.addProperty("accessSecret", accessTokenSecret);

		// Anonymous login with the device id as secret; a 2xx body yields the identity, a non-2xx
		// response or unreadable body calls onError, and a network failure calls neither method.
		client.postDataAsync(URL_LOGIN, jo.toString(), new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {

			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {
				try {
					if (response.isSuccessful()) {
						String responseBody = response.body().string();
						JsonObject responseJo = new JsonParser().parse(responseBody).getAsJsonObject();
						String serverKey = responseJo.get("serverKey").getAsString();
						String username = responseJo.get("userName").getAsString();

						res.networkName = NETWORK_ANONYMOUS;
						res.serverKey = serverKey;
						res.userName = username;

						taskListener.onSuccess(res);
					} else {
						taskListener.onError();
					}
				} catch (IOException e) {
					e.printStackTrace();
					taskListener.onError();
				}
			}
		});
	}

	/**
	 * Maps a network name constant to its SocialManager instance; the anonymous name and unknown
	 * names give null.
	 */
	public SocialNetwork getSocialNetwork(String networkName) {
		if (NETWORK_FACEBOOK.equals(networkName)) {
			return SocialManager.getInstance().getFacebookSocial();
		} else if (NETWORK_TWITTER.equals(networkName)) {
			return SocialManager.getInstance().getTwitterSocial();
		} else if (NETWORK_GOOGLE.equals(networkName)) {
			return SocialManager.getInstance().getGoogleSocial();
		}
		return null;
	}

	/**
	 * Ends the silent session by clearing the flag and emptying its three stored keys, so
	 * isLoggedInSilently() and getSilentBaseObject both see it gone.
	 */
	private void logoutSilentLogin() {
		isLoggedInSilently = false;
		SharedPreference.writeString("tags_nn", "");
		SharedPreference.writeString("tags_sk", "");
		SharedPreference.writeString("tags_un", "");
	}

	/**
	 *
	 * @param username
	 * @param serverKey
	 * @param networkName
	 * @param accessToken Must be displayname for android social network
	 * @param accessTokenSecret
	 */
	public void saveNetworkFieldsOnLogin(String username, String serverKey,
			String networkName, final String accessToken, String accessTokenSecret, boolean isSilent) {
		// Overwrites the active comments credentials and records the user name under its
		// per-network key, which isCurrentUser later compares comment authors against.
		SharedPreference.writeString("comments_nn", networkName);
		SharedPreference.writeString("comments_at", accessToken);
		SharedPreference.writeString("comments_as", accessTokenSecret);
		SharedPreference.writeString("comments_un", username);
		SharedPreference.writeString("comments_sk", serverKey);
		this.saveUserNameByNetwork(networkName, username);

		// For the anonymous network the access token carries a display name (see
		// getAccessToken(LoginIdentity)); it becomes the nickname and is sent to the server only
		// when no nickname is stored yet.
		boolean isAnonymous = networkName.equals(NETWORK_ANONYMOUS);
		if (isAnonymous) {
			boolean isDisplayNameEmpty = TextUtils.isEmpty(SharedPreference.readString("comments_an", ""));
			if (isDisplayNameEmpty) {
				SharedPreference.writeString("comments_an", accessToken);
				changeDisplayName(accessToken);
			}
		}

		// Runs RegisterNotificationIdTaskV7 once for every saved login.
		RegisterNotificationIdTaskV7 reg = new RegisterNotificationIdTaskV7(mCon);
		reg.execute();

		AnalyticsManager.setUserProperty("Sign in info", networkName + ":" + username);
		AnalyticsManager.setUserId(networkName + ":"  + username);
		AnalyticsManager.setUserProperty("Display name", getCurrentDisplayName());
		// For the three social networks exactly one sign-in flag is set true; the anonymous
		// network leaves all three as they were.
		if (networkName.equals(NETWORK_FACEBOOK)) {
			AnalyticsManager.setUserProperty("Signed in to FB ", true);
			AnalyticsManager.setUserProperty("Signed in to Google ", false);
			AnalyticsManager.setUserProperty("Signed in to Twitter ", false);
		} else if (networkName.equals(NETWORK_TWITTER)) {
			AnalyticsManager.setUserProperty("Signed in to FB ", false);
			AnalyticsManager.setUserProperty("Signed in to Google ", false);
			AnalyticsManager.setUserProperty("Signed in to Twitter ", true);
		} else if (networkName.equals(NETWORK_GOOGLE)) {
			AnalyticsManager.setUserProperty("Signed in to Google ", true);
			AnalyticsManager.setUserProperty("Signed in to FB ", false);
			AnalyticsManager.setUserProperty("Signed in to Twitter ", false);
		}
	}

    /**
     * Changes the display name on the server for the anonymous identity that
     * getAnonymousIdentityAsync supplies; loginIdentity takes part only in the guard, so a null
     * identity while logged out, or an empty name, does nothing.
     */
    public void changeDisplayName(final String name, final LoginIdentity loginIdentity) {
		if (loginIdentity == null && !isLoggedIn()) {
			return;
		}

        if (TextUtils.isEmpty(name)) {
            return;
        }

		getAnonymousIdentityAsync(new TaskListener<LoginIdentity>() {
			@Override
			public void onSuccess(LoginIdentity result) {
				if (result == null) {
					LogUtils.LOGW(TAG, "Can not change display name, loginIdentity is NULL");
					dispatchOnError(Constants.Errors.ERROR_UNKNOWN);
					return;
				}

				JsonObject jo = result.toJsonObject();
				jo.addProperty("displayName", name);

				// auto_name=false is appended here just as in a user login.
				HttpUrl url = HttpUrl.parse(URL_UPDATE_DISPLAY_NAME);
				url = url.newBuilder()
						.addQueryParameter("auto_name", "false").build();

				client.postDataAsync(url.toString(), jo.toString(), new Callback() {
					@Override
					public void onFailure(Call call, IOException e) {
						mLoggedIn = false;
						dispatchOnError(Constants.Errors.ERROR_UNKNOWN);
					}

					@Override
					public void onResponse(Call call, Response response) throws IOException {
						try {
							// On success the new name is stored as the anonymous nickname before
							// listeners are told; a false success flag passes the server's error
							// text and the name to dispatchOnError(String, ...), which can map it
							// to a duplicate-name error.
							if (response.isSuccessful()) {
								String responseString = response.body().string();
								JsonObject jo = new JsonParser().parse(responseString).getAsJsonObject();
								boolean result = jo.get("success").getAsBoolean();

								if (result) {
									SharedPreference.writeString("comments_an", name);
									dispatchOnDisplayNamedChanged(name);
									return;
								} else {
									String error = jo.get("error").getAsString();
									dispatchOnError(error, name);
									return;
								}
							} else {
								// A non-2xx response may carry a ban header; either way control
								// falls through to the generic error below, as it does after a
								// parse failure.
								checkBan(response);
							}
						} catch (RuntimeException e) {
							e.printStackTrace();
						}

						dispatchOnError(Constants.Errors.ERROR_UNKNOWN); // Server error
					}
				});
			}

			@Override
			public void onError() {
				// Failures in obtaining the identity are only logged; no listener is told.
				LogUtils.LOGW(TAG, "Can not change display name");
			}
		});
	}

	public void changeDisplayName(final String name) {
		changeDisplayName(name, null);
	}
	
	/**
	 * Article comments are keyed by the item's cluster id and item id.
	 */
	public void post(final String comment, final RelatedItems item) {
		post(CommentPostData.createForArticle(comment, item.clusters.clusterID, item.itemID));
	}

	public void post(final String comment, final SoapboxEntry item) {
		post(CommentPostData.createForSoapbox(comment, item));
	}

	/**
	 * Posts a new top-level comment for the current login. When assertLogin fails, its errors are
	 * dispatched and the call is kept in retryRunnable so executePendingRetries can repeat it
	 * after an identity is chosen. On success the server's comment is merged into the cached model
	 * and listeners get its position; a false success flag maps the server's error text, and a
	 * non-2xx response is checked for a ban.
	 */
	public void post(final CommentPostData data) {
		if (!assertLogin()) {
			retryRunnable = new Runnable() {
				@Override
				public void run() {
					LogUtils.LOGI(TAG, "Retrying post");
					post(data);
				}
			};
			return;
		}

		final String comment = data.comment;
		final long articleId =  data.id;

		
		JsonObject jo = new JsonObject();
		jo.addProperty("networkName", getNetworkName());
		jo.addProperty("userName", getUserName());
		jo.addProperty("serverKey", getServerKey());
		jo.addProperty("body", comment);
		jo.addProperty("forArticle", articleId);

		// type is appended as a query parameter only when the post data yields a non-empty type
		// string.
		String URL = getURLWithTypeParam(URL_POST_COMMENT, data.getStringType());

		AnalyticsManager.log("User posted a new comment",
				EventParameter.from("reply", false),
				EventParameter.from("Is Soapbox", data.type != Comment.TYPE_ARTICLE));

		client.postDataAsync(URL, jo.toString(), new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				LogUtils.LOGI(TAG, "Error posting " + e.getMessage());
				dispatchOnError(Constants.Errors.ERROR_UNKNOWN);
			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {
				if (response.isSuccessful()) {
					final String responseString = response.body().string();
					LogUtils.LOGI(TAG, "Posted successfully " + responseString);

					try {
						JsonObject jo = new JsonParser().parse(responseString).getAsJsonObject();

						boolean result = jo.get("success").getAsBoolean();

						if (result) { // Success
							JsonObject commentJo = jo.getAsJsonObject("comment");
							Comment newComment = new Gson().fromJson(commentJo, Comment.class);
							int position = updateComments(newComment, data);
							dispatchOnPosted(newComment, position, data.id);
						} else {
							String error = jo.get("error").getAsString();
							dispatchOnError(error);
						}
					} catch (Exception e) {
						// Parse errors, such as a missing success field, are only logged and no
						// listener is told.
						LogUtils.LOGI(TAG, "Error parsing comment " + e.getMessage());
					}
				} else {
					checkBan(response);
				}
			}

			/**
			 * @param newComment
			 * @param data 
			 * @return the position of the comment
			 */
			private int updateComments(Comment newComment, CommentPostData data) {
				// Article comments change only an already cached cluster model, then also bump the
				// cluster's latest-comment count; with no cached model the position stays 0.
				// Soapbox comments create and register an empty model when none is cached, so the
				// new comment has a list to join. Filtering runs after the add so reported,
				// blocked or deleted comments stay hidden.
				int position = 0;
				
				if (data.type == Comment.TYPE_ARTICLE) { // Cluster comments
					ClusterComments comments = getClusterComments(data.clusterId);
					if (comments != null) {
						position = comments.addUserComment(newComment, articleId);
						comments.filter(CommentsManager.this, 0);
						incLatestComment(newComment);
					}
				} else {
					SoapboxComments comments = getSoapboxComments(data.id);
					if (comments == null) {
						comments = new SoapboxComments();
						CommentsManager.this.addSoapboxComments(
								comments, articleId, data.type);
					}
					
					position = comments.addUserComment(newComment);
					comments.filter(CommentsManager.this, data.type);
				}
				
				return position;
			}
		});
	}

	/**
	 * Example: ".../api/delete_comment/42.json" with type "x" becomes
	 * ".../api/delete_comment/42.json?type=x"; a null or empty type returns the URL unchanged.
	 */
	public String getURLWithTypeParam(String URL, String type) {
		if (!TextUtils.isEmpty(type)) {
			HttpUrl url = HttpUrl.parse(URL);
			URL = url.newBuilder().addQueryParameter("type", type).toString();
		}
		return URL;
	}

	/**
	 * Same flow as post, but the URL carries the parent comment id and the result is merged as a
	 * reply under data.parent. Unlike post, a network failure is only logged and no listener is
	 * told.
	 */
	public void reply(final CommentPostData data) {
		if (!assertLogin()) {
			retryRunnable = new Runnable() {
				@Override
				public void run() {
					LogUtils.LOGI(TAG, "Retrying reply");
					reply(data);
				}
			};
			return;
		}

		final long articleId = data.id;
		final String comment = data.comment;
		final Comment parent = data.parent;

		JsonObject jo = new JsonObject();
		jo.addProperty("networkName", getNetworkName());
		jo.addProperty("userName", getUserName());
		jo.addProperty("serverKey", getServerKey());
		jo.addProperty("body", comment);
		jo.addProperty("forArticle", articleId);

		long parentId = parent.getId();

        // Example: parent id 42 fills %1$d to give .../api/post_reply/42.json.
        String URL = String.format(URL_POST_REPLY, parentId);

		URL = getURLWithTypeParam(URL, data.getStringType());

		AnalyticsManager.log("User posted a new comment",
				EventParameter.from("Is Soapbox", data.type != Comment.TYPE_ARTICLE),
				EventParameter.from("reply", true));

		client.postDataAsync(URL, jo.toString(), new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				LogUtils.LOGI(TAG, "Error posting " + e.getMessage());
			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {
				if (response.isSuccessful()) {
					String responseString = response.body().string();
					LogUtils.LOGI(TAG, "Posted succesfully " + responseString);

					try {
						JsonObject jo = new JsonParser().parse(responseString).getAsJsonObject();
						boolean result = jo.get("success").getAsBoolean();
						if (result) { // Success
							JsonObject commentJo = jo.getAsJsonObject("comment");
							Comment newComment = new Gson().fromJson(commentJo, Comment.class);
							int position = updateComments(newComment, data);
							dispatchOnReply(newComment, position, data.id);
						} else {
							String error = jo.get("error").getAsString();
							dispatchOnError(error);
						}
					} catch (Exception e) {
						LogUtils.LOGI(TAG, "Error parsing comment " + e.getMessage());
					}
				} else {
					checkBan(response);
				}
			}

			// Expects a model to be cached for the cluster or soapbox id, since it adds to it
			// directly; an exception here is caught and logged by the enclosing onResponse, and no
			// listener is told.
			private int updateComments(Comment newComment, CommentPostData data) {
				int position;
				if (data.type == Comment.TYPE_ARTICLE) { // Cluster comments
					ClusterComments comments = getClusterComments(data.clusterId);
					position = comments.addUserReply(newComment, parent, articleId);
					comments.filter(CommentsManager.this, 0);
					CommentsManager.this.incLatestComment(newComment);
				} else {
					SoapboxComments comments = getSoapboxComments(data.id);
					position = comments.addUserReply(newComment, parent);
					comments.filter(CommentsManager.this, data.type);
				}
				return position;
			}
		});
	}

	/**
	 * Removes the comment from the cached model at once, then asks the server to delete it.
	 * Returns false with no request when the login check fails or the comment's author is not the
	 * active user name; otherwise true as soon as the request is queued, before the server
	 * answers. Only a 2xx answer adds the comment and its descendants to mRemovedComments.
	 */
	public boolean delete(final Comment comment, final CommentPostData data) {
		if (!assertLogin()) {
			return false;
		}

		if (!isCommentOwner(comment)) {
			return false;
		}

		if (data.type == Comment.TYPE_ARTICLE) { // Cluster comments
			ClusterComments comments = getClusterComments(data.clusterId);
			if (comments != null) {
				comments.remove(comment);

				// Example: a cluster showing 5 comments gets the model's new filtered size, say 4;
				// if the deleted comment was the one shown as last, the whole latest entry is
				// dropped.
				updateLatestComment(comment.getClusterId(), comments.getFilteredSize());
				LatestComment lc = this.mLatestComments.get(data.clusterId);
				if(lc != null && lc.getLastComment() != null && lc.getLastComment().getId() == comment.getId()){
					this.mLatestComments.remove(comment.getClusterId());
				}
			}
		} else {
			SoapboxComments soapboxComments = getSoapboxComments(data.id);
			if(soapboxComments != null) {
                soapboxComments.remove(comment);
            }
		}

		JsonObject jo = getBaseJsonObject();

		String URL = String.format(URL_DELETE, comment.getId());
		URL = getURLWithTypeParam(URL, data.getStringType());

		client.postDataAsync(URL, jo.toString(), new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				LogUtils.LOGI(CommentsManager.TAG, "Error deleting " + e.getMessage());
			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {
				if (response.isSuccessful()) {
					String responseString = response.body().string();
					LogUtils.LOGI(CommentsManager.TAG, "Deleted successfully " + responseString);
					AnalyticsManager.log("User deleted own comment", EventParameter.from("Is Soapbox", data.type != Comment.TYPE_ARTICLE));
					// The whole thread is recorded, so later server lists and filterComments drop
					// the replies too.
					List<Comment> comments = comment.flatten();
					mRemovedComments.addAll(comments);
				}
			}
		});


		return true;
	}


	/**
	 * Blocking fetch, on the calling thread, of latest-comment data for several clusters at once;
	 * each returned entry replaces the one for its cluster, and when tags may be shown each item's
	 * tags go to TagsManager. Any failure, including an empty response or missing fields, is
	 * swallowed and leaves earlier entries as they were.
	 */
	public void fetchLatestComments(final long[] clusterIds) {
		final TagsManager tm = TagsManager.getInstance(mCon);
		List<Tag> tags = new ArrayList<>();

		StringBuilder clusters = new StringBuilder();
		// Example: ids {10, 20, 30} are joined as "10/20/30", giving
		// .../get_clusters_latest_comment/10/20/30.json; no separator follows the last id.
		for (int i = 0; i < clusterIds.length; i++) {
			clusters.append(clusterIds[i]);
			if (i < clusterIds.length - 1) {
				clusters.append("/");

			}
		}
		String URL = String.format(URL_GET_LATEST_COMMENT, clusters.toString());

		try {
			String responseJson = client.getDataFromServer(URL);
			if (!TextUtils.isEmpty(responseJson)) {
				if (!TextUtils.isEmpty(responseJson)) {
					JsonElement rootElement = new JsonParser().parse(responseJson);
					JsonArray clustersLatestCommentsArray = rootElement.getAsJsonObject().getAsJsonArray("clusters");
					Type LatestCommentTypeList = new TypeToken<List<LatestComment>>() {
					}.getType();
					List<LatestComment> clustersLatestComments = new Gson().fromJson(clustersLatestCommentsArray, LatestCommentTypeList);
					for (LatestComment lc : clustersLatestComments) {
						mLatestComments.put(lc.getClusterID(), lc);
					}

					if (TagsManager.canShowTags()) {
						JsonArray itemsJsons = rootElement.getAsJsonObject().getAsJsonArray("items");
						for (JsonElement itemJson : itemsJsons) {
							JsonArray tagsJson = itemJson.getAsJsonObject().get("tags").getAsJsonArray();
							Type tagsTypeList = new TypeToken<List<Tag>>() {
							}.getType();
							tags = (List<Tag>) new Gson().fromJson(tagsJson, tagsTypeList);
							long articleId = itemJson.getAsJsonObject().get("itemID").getAsLong();
							long clusterId = itemJson.getAsJsonObject().get("clusterID").getAsLong();
							tm.setTags(clusterId, articleId, tags);
						}
					}
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Records a vote locally, updates the comment's counts at once and sends the vote. Comments
	 * written under any of the user's stored network user names cannot be voted on, and repeating
	 * the current vote is ignored.
	 */
	public void vote(final Comment comment, final int type, final boolean upvote, final long itemId) {
		if (!assertLogin()) {
			retryRunnable = () -> {
				LogUtils.LOGI(TAG, "Retrying vote");
				vote(comment, type, upvote, itemId);
			};
			return;
		}

		if (isCommentOwnerOfAnyNetwork(comment)) {
			return;
		}

		CommentMetadata metadata = this.getMetadata(type, comment.getId());
		if (metadata != null) {
			if (metadata.isUpVoted() && upvote) {
				return;
			}

			if (metadata.isDownVoted() && !upvote) {
				return;
			}
		}

        // Changing an existing vote first undoes the old one. Example: counts of 5 up and 2 down
        // with a stored upvote, then a downvote: decUpvote gives 4 up, the metadata flips, and
        // incDownvote below gives 3 down. The server's counts from updateVoteResponse later
        // overwrite these.
        final int cmd = upvote ? CommentMetadata.STATUS_UPVOTED : CommentMetadata.STATUS_DOWNVOTED;
        if (metadata == null) {
			metadata = new CommentMetadata(comment.getId(), type, cmd);
		} else {
			if (metadata.isUpVoted()) {
				comment.decUpvote();
				metadata.dowvote();
			} else if (metadata.isDownVoted()) {
				comment.decDownvote();
				metadata.upvote();
			}
		}

		AnalyticsManager.log("User voted a comment",
							EventParameter.from("upVote", upvote),
							EventParameter.from("Is Soapbox", type != Comment.TYPE_ARTICLE));

		// The metadata is stored in memory before the request and written to the database at the
		// end of the method, whatever the request's outcome.
		this.metadatas.get(type).put(comment.getId(), metadata);

		JsonObject jo = getBaseJsonObject();

		RequestBody body = RequestBody.create(HTTPSConnection.JSON, jo.toString());
        String url = upvote ? URL_UPVOTE : URL_DOWNVOTE;

        String URL = String.format(url, comment.getId());
        URL = getURLWithTypeParam(URL, CommentPostData.getStringType(type));

		if (upvote) {
			comment.incUpvote();
		} else {
			comment.incDownvote();
		}
		client.postDataAsync(URL, jo.toString(), new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				LogUtils.LOGI(TAG, "Error Upvote " + e.getMessage());
			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {
				if (response.isSuccessful()) {
					String responseString = response.body().string();
					// Listeners are told after the server's counts have been applied to the
					// comment.
					updateVoteResponse(responseString, comment);
					dispatchOnVote(comment, upvote, itemId);
				} else {
					checkBan(response);
				}
			}
		});
        CommentDBAdapter adapter = CommentDBAdapter.getInstance(mCon);
		adapter.updateOrInsert(metadata);
	}

	/**
	 * Needs both the stored device token and device hash; a 2xx answer clears the device hash, so
	 * a later call returns early.
	 */
	public void unregisterForReplyNotification() {
		final String deviceToken = SharedPreference.readString("gcm_reg_id", "");
		final String deviceHash = SharedPreference.readString("noti_dev_hash", "");

		if (TextUtils.isEmpty(deviceHash) || TextUtils.isEmpty(deviceToken)) {
			LogUtils.LOGE(TAG, "Could not register for reply notification");
			return;
		}

		JsonObject jo = new JsonObject();
		jo.addProperty("deviceHash", deviceHash);
		jo.addProperty("deviceToken", deviceToken);

		client.postDataAsync(URL_DELETE_DEVICE_TOKEN, jo.toString(), new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				LogUtils.LOGI(TAG, "Error un-registering for reply " + e.getMessage());
			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {
				if (response.isSuccessful()) {
					SharedPreference.writeString("noti_dev_hash", "");
				}
			}
		});
	}

	/**
	 * Bumps the cluster's count and fills the last comment only when none was set. With no entry
	 * yet, one is created with a count of 1 and this comment as last.
	 */
	private void incLatestComment(Comment comment) {
		LatestComment lc = mLatestComments.get(comment.getClusterId());
		if (lc != null) {
			lc.inc();
			if (lc.getLastComment() == null) {
				lc.setLastComment(comment);
			}
			LogUtils.LOGI(TAG, "Increased latest comment " + comment.getClusterId());
		} else {
			lc = new LatestComment();
			lc.setLastComment(comment);
			lc.setMaxCommentsInCluster(1);
			lc.setRequestedItemID(comment.getArticleId());
			lc.setClusterID(comment.getClusterId());
			mLatestComments.put(comment.getClusterId(), lc);
			LogUtils.LOGW(TAG, "Could not increase latest comment  " + comment.getClusterId());
		}

	}

	/**
	 * Sets the count to an absolute size rather than adjusting it; unknown clusters are left
	 * alone.
	 */
	private void updateLatestComment(long clusterId, int size) {
		LatestComment lc = mLatestComments.get(clusterId);
		if (lc != null) {
			lc.setMaxCommentsInCluster(size);
		}
	}

	/**
	 * Subtracts diff from the cluster's count through LatestComment.dec; unknown clusters are only
	 * logged.
	 */
	private void decLatestComment(long clusterId, int diff) {
		LatestComment lc = mLatestComments.get(clusterId);
		if (lc != null) {
			lc.dec(diff);
			LogUtils.LOGI(TAG, "Decreased latest comment " + clusterId);
		} else {
			LogUtils.LOGW(TAG, "Could not decrease latest comment  " + clusterId);
		}
	}

    /**
     * Dispatch blocked login errors if user is not logged in or has not accepted the TOS
     *
     * @return true if the user is logged into comments and has accepted the TOS
     */
    public  boolean assertLogin() {
        // Both checks run, so a user who is logged out and has not accepted the TOS gets two
        // onError calls, not-logged-in first.
        if (!isLoggedIn()) {
            dispatchOnError(Constants.Errors.ERROR_NOT_LOGGED_IN);
        }

        if (!CommentsManager.isTOSAccepted()) {
            dispatchOnError(Constants.Errors.ERROR_TOS_NOT_ACCEPTED);
        }

        return CommentsManager.isLoggedIn() && CommentsManager.isTOSAccepted();
    }

    /**
     * Reports only the first failing check: not logged in wins over TOS not accepted.
     */
    public static int getLoginErrorCode() {
        if (!CommentsManager.isLoggedIn()) {
            return Constants.Errors.ERROR_NOT_LOGGED_IN;
        }

        if (!isTOSAccepted()) {
            return Constants.Errors.ERROR_TOS_NOT_ACCEPTED;
        }

        return Constants.Errors.NO_ERROR;
    }


    /**
     * Replaces the locally adjusted counts with the server's only when success is true; a body
     * missing any of the three fields leaves the counts untouched and is logged.
     */
    private void updateVoteResponse(String responseString, Comment comment) {
		try {
			JsonElement root = new JsonParser().parse(responseString);
			boolean success = root.getAsJsonObject().getAsJsonPrimitive("success").getAsBoolean();
			int upVotes = root.getAsJsonObject().getAsJsonPrimitive("upVotes").getAsInt();
			int downVotes = root.getAsJsonObject().getAsJsonPrimitive("downVotes").getAsInt();
			if (success) {
				comment.setUpVotes(upVotes);
				comment.setDownVotes(downVotes);
			}
		} catch (Exception e) {
			LogUtils.LOGE(TAG, "Error parsing server vote response");
		}
	}

    /**
     * Readers for the stored comments credentials; each falls back to an empty default when unset,
     * which TextUtils.isEmpty treats as absent in the login flags.
     */
    public static String getNetworkName() {
    	return SharedPreference.readString("comments_nn", "");
    }

	public static String getLastNetworkName() {
		return SharedPreference.readString("last_network", "");
	}

	/**
	 * Milliseconds as written by logout from System.currentTimeMillis; 0 when no logout has been
	 * recorded.
	 */
	public static long getLastLogoutTime() {
		return SharedPreference.readLong("last_logout", 0);
	}

	public static String getAccessToken() {
	    return SharedPreference.readString("comments_at", "");
	}
	
	public static String getAccessSecret() {
		return SharedPreference.readString("comments_as", "");
	}
	
	public static String getUserName() {
		return SharedPreference.readString("comments_un", "");
	}
	
	/**
	 * Per-network user names kept by saveUserNameByNetwork; logout does not clear them, so
	 * isCurrentUser still recognises comments from earlier logins.
	 */
	public static String getUserNameFacebook() {
		return SharedPreference.readString("comments_un_fb", "");
	}
	
	public static String getUserNameTwitter() {
		return SharedPreference.readString("comments_un_tw", "");
	}

	public static String getUserNameGoogle() {
		return SharedPreference.readString("comments_un_go", "");
	}

	public static String getUserNameAnonymous() {
		return SharedPreference.readString("comments_un_anon", "");
	}
	
	public static String getServerKey() {
		return SharedPreference.readString("comments_sk", "");
	}

	public static String getAnonymousNickname() {
		return SharedPreference.readString("comments_an", "");
	}

	/**
	 * Silent anonymous identity written by loginSilently and emptied by logoutSilentLogin.
	 */
	public static String getSilentNetworkName() {
		return SharedPreference.readString("tags_nn", "");
	}

	public static String getSilentServerKey() {
		return SharedPreference.readString("tags_sk", "");
	}

	public static String getSilentUserName() {
		return SharedPreference.readString("tags_un", "");
	}

	/**
	 * Display name for the active network: the social network's user name, or the stored nickname
	 * for the anonymous network; empty when no known network is stored.
	 */
	public static String getCurrentDisplayName() {
		String currentNetwork = getNetworkName();
		if (currentNetwork.equals(NETWORK_FACEBOOK)) {
			return SocialManager.getInstance().getFacebookSocial().getUsername();
		} else if (currentNetwork.equals(NETWORK_TWITTER)) {
			return SocialManager.getInstance().getTwitterSocial().getUsername();
		} else if (currentNetwork.equals(NETWORK_GOOGLE)) {
			GoogleSocial social = SocialManager.getInstance().getGoogleSocial();
			return social.getUsername();
		} else if (currentNetwork.equals(NETWORK_ANONYMOUS)) {
			return CommentsManager.getAnonymousNickname();
		}

		return "";
	}
	
	/**
	 * Identity fields sent with delete, vote, report and migration; when not fully logged in it
	 * falls back to the silent identity, whose fields are empty if there is none.
	 */
	public static JsonObject getBaseJsonObject() {
		if (!mLoggedIn) {
            return getSilentBaseObject();

		} else { // Normal case
			JsonObject jo = new JsonObject();
			jo.addProperty("networkName", getNetworkName());
			jo.addProperty("userName", getUserName());
			jo.addProperty("serverKey", getServerKey());
			return jo;
		}
	}

	public static JsonObject getSilentBaseObject() {
		// Case not logged in, but logged in silently
		JsonObject jo = new JsonObject();
		jo.addProperty("networkName", getSilentNetworkName());
		jo.addProperty("userName", getSilentUserName());
		jo.addProperty("serverKey", getSilentServerKey());
		return jo;
	}
	
	/**
	 * Adds the default time zone id and the default locale's language code.
	 */
	public static void addTZAndLocale(JsonObject jo) {
		jo.addProperty("timezone", TimeZone.getDefault().getID());
		jo.addProperty("locale", Locale.getDefault().getLanguage());
	}
	
	/**
	 * Ownership for delete: only the active user name counts, so a comment written under another
	 * stored network is not deletable from this login.
	 */
	public static boolean isCommentOwner(Comment comment) {
		return getUserName().equals(comment.getAuthorNetworkID());
	}
	
	public static boolean isCommentOwnerOfAnyNetwork(Comment comment) {
		final String authorNetworkId = comment.getAuthorNetworkID();
		
		return isCurrentUser(authorNetworkId);
	}

	/**
	 * Matches against every stored per-network user name; a null or empty author id never matches,
	 * so unset stored names cannot produce a match.
	 */
	public static boolean isCurrentUser(String authorNetworkId) {
		if (TextUtils.isEmpty(authorNetworkId)) {
			return false;
		}
		
		return authorNetworkId.equals(getUserNameFacebook()) ||
		authorNetworkId.equals(getUserNameTwitter()) ||
		authorNetworkId.equals(getUserNameGoogle()) ||
		authorNetworkId.equals(getUserNameAnonymous());
	}

    /**
     * Example: item id 5 with 1023 characters passes, 1024 characters fails, and item id 0 or an
     * empty body fails. A null comment throws.
     */
    public boolean isValidComment(String comment, long itemId) {
        return itemId != 0 && !comment.isEmpty() && comment.length() < 1024;
    }

	public LatestComment getLatestComment(long cluserId) {
		return mLatestComments.get(cluserId);
	}

	public static boolean isTOSAccepted() {
    	return SharedPreference.readBoolean("comments_tos", false);
    }

	public static boolean isLoggedIn() {
        return mLoggedIn;
    }

    /**
     * True only while fully logged in with the anonymous network stored as active.
     */
    public static boolean isLoggedInAnonymously() {
    	String network = getNetworkName();
        return mLoggedIn && network.equals(CommentsManager.NETWORK_ANONYMOUS);
    }

	/**
	 * Sends an abuse report; on a 2xx answer it hides the comment and its thread locally and marks
	 * all of them reported in memory and the database, even when the body's success is false.
	 * Returns false and keeps a retry when the login check fails, otherwise true once the request
	 * is queued.
	 */
	public boolean report(final Comment comment, final int type, final CommentPostData data) {
		if (!assertLogin()) {
			retryRunnable = new Runnable() {
				@Override
				public void run() {
					LogUtils.LOGI(TAG, "Retrying report");
					report(comment, type, data);
				}
			};
			return false;
		}

		JsonObject jo = getBaseJsonObject();

		String URL = String.format(URL_REPORT, comment.getId());
		URL = getURLWithTypeParam(URL, CommentPostData.getStringType(type));

		AnalyticsManager.log("User reported abuse a comment",
				EventParameter.from("Is Soapbox", type != Comment.TYPE_ARTICLE));

		client.postDataAsync(URL, jo.toString(), new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				LogUtils.LOGI(TAG, "Error reporting comment " + e.getMessage());
			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {
				if (response.isSuccessful()) {
					LogUtils.LOGI(TAG, String.format("Reported comment %d", comment.getId()));
					String responseString = response.body().string();
					JsonElement root = new JsonParser().parse(responseString);
					boolean success = root.getAsJsonObject().getAsJsonPrimitive("success").getAsBoolean();
					if (!success) {
						String error = root.getAsJsonObject().getAsJsonPrimitive("error").getAsString();
						LogUtils.LOGE(TAG, error);
					}

					// Article models are keyed by cluster id, soapbox models by entry id.
					BaseCommentsModel model = getBaseCommentModel(type, type == Comment.TYPE_ARTICLE ? data.clusterId : data.id);
					if (model != null) {
						int count = model.remove(comment);
						if (count > 0) {
							// didFilter is only ever switched on here; hasAnyFilteredComments
							// reports it.
							model.didFilter = model.didFilter || count > 0 ? true : false;
						}

						if (type == Comment.TYPE_ARTICLE) { // Cluster comments
							updateLatestComment(data.clusterId, model.getFilteredSize());
						}
					}


					// Set the metadata of the comment and its children to reported
					List<CommentMetadata> metadata = generateMetadatas(comment, type, CommentMetadata.STATUS_REPORTED);

					final CommentDBAdapter commentDBAdapter = CommentDBAdapter.getInstance(mCon);
					commentDBAdapter.updateOrInsertAll(metadata);
					dispatchOnReport(comment, data.id);
				}
			}
		});
		return true;
	}

	/**
	 * Flattens the thread and returns one metadata per comment: new entries get status and are
	 * added to the in-memory map; existing ones switch to reported only when status is
	 * STATUS_REPORTED and are otherwise returned unchanged.
	 */
	private List<CommentMetadata> generateMetadatas(Comment comment, int type, int status) {
		final List<Comment> flattenedComments = comment.flatten();
        final List<CommentMetadata> metadatas = new ArrayList<>();

        for (Comment flattened : flattenedComments) {
            CommentMetadata meta = getMetadata(type, flattened.getId());
            if (meta == null) { // First time action
                meta = new CommentMetadata(flattened.getId(), type, status);
                CommentsManager.this.metadatas.get(type).put(flattened.getId(), meta);
            } else if (status == CommentMetadata.STATUS_REPORTED) {
                meta.report();
            }
            metadatas.add(meta);
        }
        return metadatas;
	}

	private void checkBan(Response response) {
		// The header's value goes to ERROR_USER_BANNED as a Long only when it is all digits; an
		// absent header becomes the text "null" through String.valueOf and dispatches nothing.
		String bannedUntil = String.valueOf(response.headers().get("X-Riversip-Banned-Until"));
		if (!TextUtils.isEmpty(bannedUntil) &&
			TextUtils.isDigitsOnly(bannedUntil)) {
				dispatchOnError(Constants.Errors.ERROR_USER_BANNED, Long.valueOf(bannedUntil));
		}
	}

	/**
	 * Strips session-deleted comments from the fresh list, then either stores the model or, when
	 * one is cached for the entry, refreshes the cached instance in place so existing references
	 * see the new comments.
	 */
	public void addSoapboxComments(SoapboxComments comments, long soapboxEntryId, int type) {
		final List<Comment> all = comments.getAllComments();
		final boolean modified = all.removeAll(mRemovedComments);
		if (modified) {
			LogUtils.LOGI(TAG, " Modified after deletion !");
		}

		SoapboxComments oldComments = soapboxCommentsMap.get(soapboxEntryId);
		if (oldComments != null) {
			addCachedComments(comments, oldComments, type);
		} else {
			soapboxCommentsMap.put(soapboxEntryId, comments);
		}
	}

	/**
	 * Same merge as for soapbox models, keyed by the model's cluster id and filtered with type 0
	 * as in the article branch of post.
	 */
	public void addClusterComments(ClusterComments comments) {
		final List<Comment> all = comments.getAllComments();
		final boolean modified = all.removeAll(mRemovedComments);
		if (modified) {
			LogUtils.LOGI(TAG, " Modified after deletion !");
		}

		ClusterComments old = clusterCommentsMap.get(comments.getClusterID());
		if (old != null) {
			addCachedComments(comments, old, 0);
		} else {
			clusterCommentsMap.put(comments.getClusterID(), comments);
		}
	}

	/**
	 * Order matters: the old model's list is emptied, its user comments are copied into the new
	 * model, then the new model's full list moves into the old one and is filtered. The old
	 * instance stays in the map; the new one is not stored.
	 */
	private void addCachedComments(BaseCommentsModel newComments, BaseCommentsModel oldComments, int type) {
		oldComments.getAllComments().clear();

		List<Comment> cached = oldComments.getUserComments();
		newComments.addCachedUserComments(cached);
		final List<Comment> allNewComments = newComments.getAllComments();
		oldComments.getAllComments().addAll(allNewComments);
		oldComments.filter(this, type);
	}

	public ClusterComments getClusterComments(long clusterId) {
		return clusterCommentsMap.get(clusterId);
	}

	public SoapboxComments getSoapboxComments(long soapboxId) {
		return soapboxCommentsMap.get(soapboxId);
	}

	/**
	 * Gives null when the cluster has no cached model.
	 */
	public synchronized ClusterComments.ItemComments getItemComments(long clusterID, long itemID) {
		ClusterComments comments = clusterCommentsMap.get(clusterID);
		if (comments != null) {
			return comments.getItemComments(itemID);
		}
		return null;
	}

	/**
	 * Gives null for an unknown comment id; the type must already have a map in metadatas.
	 */
	public CommentMetadata getMetadata(int type, long id) {
		return metadatas.get(type).get(id);
	}

	/**
	 * Chooses the social network from the comment's author flags; a comment matching none of the
	 * three gives null.
	 */
	public SocialNetwork getSocialNetwork(Comment comment) {

		if (comment.isFacebook()) {
			return SocialManager.getInstance().getFacebookSocial();
		}

		if (comment.isTwitter()) {
			return SocialManager.getInstance().getTwitterSocial();
		}

		if (comment.isGoogle()) {
			return SocialManager.getInstance().getGoogleSocial();
		}
		return null;
	}


	/**
	 * Callbacks always arrive on the main thread, since each dispatch method posts through
	 * mHandler.
	 */
	public static interface CommentsListener {

		public abstract void onError(int error, Object... args);
		public abstract void onPosted(Comment comment, int commentPosition, long articleId);
		public abstract void onReplied(Comment comment, int commentPosition, long articleId);
		public abstract void onLogout();
		public abstract void onLogin(boolean silently, boolean isUserLogin, ArrayList<LoginIdentity> loginIdentities);
		public abstract void onDisplayNameChanged(String newDisplayName);
		public abstract void onMigrate(SocialNetwork migrationNetwork);
		public abstract void onVoted(Comment comment, boolean upv, long itemId);
		public abstract void onReported(Comment comment, long itemId);
		public abstract void onIdentityLinked(String fromNetworkName, String toNetworkName);
        public abstract void onLoginIdentityChosen(LoginIdentity loginIdentity, boolean useSmartLock);
        public abstract void onUserBlocked(String authorNetworkId);
	}

	/**
	 * Empty implementation so listeners override only the callbacks they need.
	 */
	public static class BaseCommentListener implements CommentsListener {
		@Override
		public void onError(int error, Object ... args) {
		}

		@Override
		public void onPosted(Comment comment, int commentPosition, long articleId) {
		}

		@Override
		public void onReplied(Comment comment, int commentPosition, long articleId) {

		}

		@Override
		public void onLogout() {

		}

		@Override
		public void onLogin(boolean silently, boolean isUserLogin, ArrayList<LoginIdentity> loginIdentities) {
		}

		@Override
		public void onDisplayNameChanged(String newDisplayName) {

		}

		@Override
		public void onMigrate(SocialNetwork migrationNetwork) {

		}

		@Override
		public void onVoted(Comment comment, boolean upv, long itemId) {

		}

		@Override
		public void onReported(Comment comment, long itemId) {

		}

		@Override
		public void onIdentityLinked(String fromNetworkName, String toNetworkName) {

		}

        @Override
        public void onLoginIdentityChosen(LoginIdentity loginIdentity, boolean useSmartLock) {

        }

        @Override
        public void onUserBlocked(String authorNetworkId) {

        }
    }

	/**
	 * Both add and remove are posted to the main handler, so a listener added now misses
	 * dispatches already queued, and a removed one still gets those queued ahead of the removal.
	 * Null listeners are ignored.
	 */
	public void addListener(final CommentsListener listener) {
		final Runnable task = new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					synchronized (mListeners) {
						mListeners.add(listener);
					}
				}
			}
		};
		
		mHandler.post(task);
		
	}
	
	public void removeListener(final CommentsListener listener) {
		final Runnable task = new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					synchronized (mListeners) {
						mListeners.remove(listener);
					}
				}
			}
		};

		mHandler.post(task);
	}

	/**
	 * Maps server error text, with line separators removed and case ignored, to an error code: bad
	 * words, duplicate display name with obj passed on, or ERROR_UNKNOWN. Example: "Duplicate
	 * display name" followed by a line separator matches the duplicate-name case. A null or empty
	 * error dispatches nothing.
	 */
	private void dispatchOnError(String error, final Object ... obj) {
		if (!TextUtils.isEmpty(error)) {
			String noNewLIneString = error.replace(System.getProperty("line.separator"),"");
			if (noNewLIneString.equalsIgnoreCase(SERVER_ERROR_BAD_LANGUAGE)) {
				dispatchOnError(Constants.Errors.ERROR_BAD_WORDS);
			} else if (noNewLIneString.equalsIgnoreCase(SERVER_ERROR_DUPLICATE_DISPLAY_NAME)) {
				dispatchOnError(Constants.Errors.ERROR_DUPLICATE_DISPLAY_NAME, obj);
			} else {
				dispatchOnError(Constants.Errors.ERROR_UNKNOWN); // Server error
			}
		}
	}

	/**
	 * Logs, then posts one task that calls onError on each non-null listener on the main thread;
	 * every dispatch method below follows the same post-then-loop shape.
	 */
	private void dispatchOnError(final int error, final Object... obj) {
		LogUtils.LOGI(TAG, String.format("Dispatching on error %d", error));
		final Runnable task = new Runnable() {
			@Override
			public void run() {
				synchronized (mListeners) {
					for (int i=0; i<mListeners.size(); i++) {
						if (mListeners.get(i) != null) {
							mListeners.get(i).onError(error, obj);
						}
					}
				}
			}
		};
		
		mHandler.post(task);
	}
	
	private void dispatchOnPosted(final Comment comment, final int position, final long articleId) {
		final Runnable task = new Runnable() {
			@Override
			public void run() {
				synchronized (mListeners) {
					for (int i=0; i<mListeners.size(); i++) {
						if (mListeners.get(i) != null) {
							mListeners.get(i).onPosted(comment, position, articleId);
						}
					}
				}
			}
		};
		
		mHandler.post(task);
	}

	private void dispatchOnReply(final Comment comment, final int position, final long articleId) {
		final Runnable task = new Runnable() {
			@Override
			public void run() {
				synchronized (mListeners) {
					for (int i=0; i<mListeners.size(); i++) {
						if (mListeners.get(i) != null) {
							mListeners.get(i).onReplied(comment, position, articleId);
						}
					}
				}
			}
		};
		
		mHandler.post(task);
	}

	private void dispatchOnLogout() {
		final Runnable task = new Runnable() {
			@Override
			public void run() {
				synchronized (mListeners) {
					for (int i=0; i<mListeners.size(); i++) {
						if (mListeners.get(i) != null) {
							mListeners.get(i).onLogout();
						}
					}
				}
			}
		};

		mHandler.post(task);
	}

	private void dispatchOnLogin(final boolean silently, final boolean isUserLogin, final ArrayList<LoginIdentity> loginIdentities) {
		final Runnable task = new Runnable() {
			@Override
			public void run() {
				synchronized (mListeners) {
					for (int i=0; i<mListeners.size(); i++) {
						if (mListeners.get(i) != null) {
							mListeners.get(i).onLogin(silently, isUserLogin, loginIdentities);
						}
					}
				}
			}
		};

		mHandler.post(task);
	}

	private void dispatchOnDisplayNamedChanged(final String displayname) {
		final Runnable task = new Runnable() {
			@Override
			public void run() {
				synchronized (mListeners) {
					for (int i=0; i<mListeners.size(); i++) {
						if (mListeners.get(i) != null) {
							mListeners.get(i).onDisplayNameChanged(displayname);
						}
					}
				}
			}
		};

		mHandler.post(task);
	}

	private void dispatchOnMigrate(final SocialNetwork socialNetwork) {
		final Runnable task = new Runnable() {
			@Override
			public void run() {
				synchronized (mListeners) {
					for (int i=0; i<mListeners.size(); i++) {
						if (mListeners.get(i) != null) {
							mListeners.get(i).onMigrate(socialNetwork);
						}
					}
				}
			}
		};

		mHandler.post(task);
	}


	private void dispatchOnVote(final Comment comment, final boolean upVote, final long itemId) {
		final Runnable task = new Runnable() {
			@Override
			public void run() {
				synchronized (mListeners) {
					for (int i=0; i<mListeners.size(); i++) {
						if (mListeners.get(i) != null) {
							mListeners.get(i).onVoted(comment, upVote, itemId);
						}
					}
				}
			}
		};

		mHandler.post(task);
	}

	private void dispatchOnReport(final Comment comment, final long itemId) {
		final Runnable task = new Runnable() {
			@Override
			public void run() {
				synchronized (mListeners) {
					for (int i=0; i<mListeners.size(); i++) {
						if (mListeners.get(i) != null) {
							mListeners.get(i).onReported(comment, itemId);
						}
					}
				}
			}
		};

		mHandler.post(task);
	}


	private void dispatchOnIdentityLinked(final String fromNetworkName, final String toNetworkName) {
		final Runnable task = new Runnable() {
			@Override
			public void run() {
				synchronized (mListeners) {
					for (int i=0; i<mListeners.size(); i++) {
						if (mListeners.get(i) != null) {
							mListeners.get(i).onIdentityLinked(fromNetworkName, toNetworkName);
						}
					}
				}
			}
		};

		mHandler.post(task);
	}

    private void dispatchOnUserBlocked(final String authorNetworkId) {
        final Runnable task = new Runnable() {
            @Override
            public void run() {
                synchronized (mListeners) {
                    for (int i=0; i<mListeners.size(); i++) {
                        if (mListeners.get(i) != null) {
                            mListeners.get(i).onUserBlocked(authorNetworkId);
                        }
                    }
                }
            }
        };

        mHandler.post(task);
    }

    private void dispatchOnIdentityChosen(final LoginIdentity loginIdentity, final boolean usingSmartLock) {
        final Runnable task = new Runnable() {
            @Override
            public void run() {
                synchronized (mListeners) {
                    for (int i=0; i<mListeners.size(); i++) {
                        if (mListeners.get(i) != null) {
                            mListeners.get(i).onLoginIdentityChosen(loginIdentity, usingSmartLock);
                        }
                    }
                }
            }
        };

        mHandler.post(task);
    }

    /**
     * Exact server error texts matched by dispatchOnError(String, ...).
     */
    private static final String SERVER_ERROR_BAD_LANGUAGE = "Comment body contains bad words";
	private static final String SERVER_ERROR_DUPLICATE_DISPLAY_NAME = "Duplicate display name";

	public static final String TAG = "CommentsManager";

	/**
	 * Each network constant has its own key; other names store nothing.
	 */
	private void saveUserNameByNetwork(String networkName, String username) {
		if (networkName.equals(NETWORK_FACEBOOK)) {
			SharedPreference.writeString("comments_un_fb", username);
		}
		if (networkName.equals(NETWORK_TWITTER)) {
			SharedPreference.writeString("comments_un_tw", username);
		}
		if (networkName.equals(NETWORK_GOOGLE)) {
			SharedPreference.writeString("comments_un_go", username);
		}
		if (networkName.equals(NETWORK_ANONYMOUS)) {
			SharedPreference.writeString("comments_un_anon", username);
		}
	}
	
	/**
	 * Defaults to enabled when the key was never written.
	 */
	public static boolean isEnabled() {
		return SharedPreference.readBoolean("comments_ena", true);
	}

	public static void updateURLs() {
		URL_BASE = LocaleManager.getInstance().getCurrentLocale().getContentHost();
		URL_BASE_HTTPS = LocaleManager.getInstance().getCurrentLocale().getContentHost().replace("http", "https");

        URL_LOGIN = URL_BASE_HTTPS + "api2/login_for_comments.json";
        URL_POST_COMMENT = URL_BASE_HTTPS +  "api/post_comment.json";
        URL_POST_REPLY = 	URL_BASE_HTTPS + "api/post_reply/%1$d.json";
        URL_UPVOTE = URL_BASE_HTTPS + "api/up_vote/%1$d.json";
        URL_DOWNVOTE = URL_BASE_HTTPS + "api/down_vote/%1$d.json";
        URL_REPORT = URL_BASE_HTTPS + "api/report_abuse/%1$d.json";
        URL_DELETE = URL_BASE_HTTPS + "api/delete_comment/%1$d.json";
        URL_UNDO_DELETE = URL_BASE_HTTPS + "api/undo_delete_comment/%1$d.json";
        URL_UPDATE_DISPLAY_NAME = URL_BASE_HTTPS + "api/update_display_name.json";
        URL_GET_CLUSTER_COMMENT = URL_BASE + "api3/get_cluster_comments/%1$d.json";
        URL_GET_LATEST_COMMENT = URL_BASE + "api3/get_clusters_latest_comment/%1$s.json";
        URL_LINK_IDENTITY = URL_BASE_HTTPS + "api/link_identity.json";
        URL_MIGRATE = URL_BASE_HTTPS + "api/migrate_user_data.json";
        URL_UNDO_DELETE = URL_BASE_HTTPS + "api/undo_delete_comment/%1$d.json";
        URL_GET_CLUSTER_COMMENT = URL_BASE + "api3/get_cluster_comments/%1$d.json";
        URL_DELETE_DEVICE_TOKEN = URL_BASE_HTTPS + "api7/" + LocaleManager.getInstance().getCurrentLocale().getSubsystem() + "/delete_android_device_token.do";
	}

	/**
	 * Does nothing unless fully logged in. For an anonymous login the smart-lock credential
	 * belongs to the linked network stored by setLoginIdentity, so that name is used instead. The
	 * stored credentials are read for this lookup before the keys are cleared below.
	 */
	public void logout() {
	    if (!mLoggedIn) { // Nothing to be done
	        return;
        }

        SmartLockHelper.disableAutoSignIn(mCon);

		// Remove credentials from smart lock
		String socialNetworkName = CommentsManager.getNetworkName();
		if ("AndroidDevice".equals(socialNetworkName)) {
			socialNetworkName = SharedPreference.readString("linked_network_name", "");
		} else {
			socialNetworkName = CommentsManager.getNetworkName();
		}

		if (!TextUtils.isEmpty(socialNetworkName)) {
			SocialNetwork socialNetwork = SocialManager.getInstance().getSocialWithNetworkName(socialNetworkName);
			if (socialNetwork != null) {
				LoginIdentity loginIdentity = new LoginIdentity();
				loginIdentity.userName = CommentsManager.getUserName();
				loginIdentity.displayName = CommentsManager.getCurrentDisplayName();
				loginIdentity.networkName = CommentsManager.getNetworkName();
				Credential credential = socialNetwork.getCredential(loginIdentity);
				SmartLockHelper.deleteCredential(mCon, credential);
			}
		}

		SocialManager.getInstance().logout(mCon, getNetworkName());
		// The logout time and network feed canLoginToNetwork. Only network name, token and secret
		// are cleared; user name and server key stay stored, but the empty network name keeps the
		// flag false when it is next derived from preferences.
		SharedPreference.writeLong("last_logout", System.currentTimeMillis());
		SharedPreference.writeString("last_network", CommentsManager.getNetworkName());
		mLoggedIn = false;
		SharedPreference.writeString("comments_nn", "");
		SharedPreference.writeString("comments_at", "");
		SharedPreference.writeString("comments_as", "");
		SharedPreference.writeBoolean("anonymous_linked", false);
		SharedPreference.removeKey("linked_network_name");
		dispatchOnLogout();
	}

	/**
	 * Example: after logging out of network A, logging in to A is always allowed, while network B
	 * is allowed only once more than 15 minutes have passed.
	 */
	public boolean canLoginToNetwork(String network) {
		return network.equals(getLastNetworkName()) || DateTimeUtil.minsSince(getLastLogoutTime()) > 15.0;
	}

	/**
	 * Repeats the stored full login with its saved token and secret as a non-user login, or the
	 * silent login when only that is active; the linked flag is cleared first in both cases.
	 */
	public void reLogin(boolean userLogin) {
		SharedPreference.writeBoolean("anonymous_linked", false);
		if (isLoggedIn()) {
			LogUtils.LOGI(TAG, "re login");
			login(userLogin, getNetworkName(), CommentsManager.getAccessToken(), getAccessSecret());
		} else if (isLoggedInSilently()) {
			LogUtils.LOGI(TAG, "re login silently");
			loginSilently(null);
		}
	}

	public void login(SocialNetwork socialNetwork) {
		this.login(true, socialNetwork);
	}

	/**
	 * Takes the name, token and secret from the social network object.
	 */
	public void login(boolean userLogin, SocialNetwork socialNetwork) {
		String networkName = socialNetwork.getNetworkName();
		String accessTokenSecret = socialNetwork.getAccessSecret();
		String accessToken = socialNetwork.getAccessToken();
		this.login(userLogin, networkName, accessToken, accessTokenSecret);
	}

	/**
	 * Anonymous device login kept apart from the comments credentials under the tags_* keys. The
	 * flag is set before parsing and reset if parsing fails; listeners get onLogin with silently
	 * true and no identities. The optional callback gets the failure, or the response after the
	 * keys are stored; a non-2xx response changes nothing and calls nothing.
	 */
	public void loginSilently(final Callback callback) {
		LogUtils.LOGI(TAG, "Logging in silently");
		String networkName = NETWORK_ANONYMOUS;
		String accessToken = "Anonymous";
		String accessTokenSecret = CommonUtilities.getAndroidUniqueID(mCon);

		JsonObject jo = new JsonObject();
		jo.addProperty("networkName", networkName);
		jo.addProperty("accessToken", accessToken);
		jo.addProperty("accessSecret", accessTokenSecret);

		client.postDataAsync(URL_LOGIN, jo.toString(), new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				isLoggedInSilently = false;
				if (callback != null) {
					callback.onFailure(call, e);
				}
			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {
				if (response.isSuccessful()) {
					try {
						isLoggedInSilently = true;

						String responseBody = response.body().string();
						JsonObject responseJo = new JsonParser().parse(responseBody).getAsJsonObject();
						String username = responseJo.get("userName").getAsString();
						String serverKey = responseJo.get("serverKey").getAsString();

						SharedPreference.writeString("tags_nn", networkName);
						SharedPreference.writeString("tags_un", username);
						SharedPreference.writeString("tags_sk", serverKey);

						RegisterNotificationIdTaskV7 reg = new RegisterNotificationIdTaskV7(mCon);
						reg.execute();

						if (callback != null) {
							callback.onResponse(call, response);
						}

						AdsRemovalHelper.getInstance(mCon).checkAdRemovalStatus();
						CommentsManager.this.dispatchOnLogin(true, false, null);
					} catch (Exception e) { // On error fail silently
						isLoggedInSilently = false;
					}
				}
			}
		});
	}

	/**
	 * The silent state counts only while no full login is active.
	 */
	public static boolean isLoggedInSilently() {
		return !isLoggedIn() && isLoggedInSilently;
	}

    /**
     * Requires the target social network to be signed in. It first logs in to the target to learn
     * its user name and server key, then, inside that callback, sends a blocking migration request
     * from the current identity (or the silent one) to the target. Only when both succeed does the
     * target become the active login and listeners get onMigrate; a non-2xx answer at either step
     * reports ERROR_MIGRATE with the network, while a network failure of the first step is only
     * logged.
     */
    public void migrate(final SocialNetwork toMigrationNetwork) {
        HTTPSConnection client = new HTTPSConnection(mCon);
        final String toAccessToken = toMigrationNetwork.getAccessToken();
        final String toAccessTokenSecret= toMigrationNetwork.getAccessSecret();

		LogUtils.LOGI(TAG, "Migrating to " + toMigrationNetwork.getNetworkName());

        if (!toMigrationNetwork.isLoggedIn()) {
        	LogUtils.LOGI(TAG, "Migration requires to be logged in to the social network");
			return;
		}
        client.postDataAsync(URL_LOGIN, getNetworkFields(toMigrationNetwork).toString(), new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                LogUtils.LOGI(TAG, "Could not perform migration");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    String responseString = response.body().string();
                    JsonObject root = new JsonParser().parse(responseString).getAsJsonObject();
                    String newUsername = root.get("userName").getAsString();
                    String newServerKey = root.get("serverKey").getAsString();
                    String newNetworkName = toMigrationNetwork.getNetworkName();

                    JsonObject to = new JsonObject();
                    to.addProperty("userName", newUsername);
                    to.addProperty("networkName", newNetworkName);
                    to.addProperty("serverKey", newServerKey);

                    JsonObject from = getBaseJsonObject();

                    JsonObject migrateJo = new JsonObject();
                    migrateJo.add("from", from);
                    migrateJo.add("to", to);
                    migrateJo.addProperty("migrateAchievements", true);
                    migrateJo.addProperty("migrateInviteChallenge", true);

					LogUtils.LOGD(TAG, "Migration payload" + migrateJo.toString());

                    Response migrateResponse = client.post(URL_MIGRATE, migrateJo.toString());
                    if (migrateResponse.isSuccessful()) {
                        LogUtils.LOGI(TAG, "Successfully migrated");
                        CommentsManager.this.logoutSilentLogin();
                        CommentsManager.mLoggedIn = true;
                        CommentsManager.this.saveNetworkFieldsOnLogin(newUsername, newServerKey, newNetworkName, toAccessToken, toAccessTokenSecret, false);
                        CommentsManager.this.dispatchOnMigrate(toMigrationNetwork);
                    } else {
                        LogUtils.LOGI(TAG, "Could not perform migration");
                        CommentsManager.this.dispatchOnError(Constants.Errors.ERROR_MIGRATE, toMigrationNetwork);
                    }
                } else {
                    LogUtils.LOGI(TAG, "Could not perform migration");
                    CommentsManager.this.dispatchOnError(Constants.Errors.ERROR_MIGRATE, toMigrationNetwork);
                }
            }
        });

    }

	/**
	 * Links an anonymous identity (from) to a social identity (to) on the server; any other
	 * pairing is logged and skipped. anonymous_linked records the outcome: true only for a 2xx
	 * answer whose success is true, otherwise false, with ERROR_UNKNOWN dispatched for a non-2xx
	 * or unsuccessful answer.
	 */
	public void linkIdentity(final String fromNetworkName, String fromUserName,
							 String fromServerKey, final String toNetworkName,
							 String toUserName, String toServerKey) {

		if (toNetworkName.equals(NETWORK_ANONYMOUS) || !fromNetworkName.equals(NETWORK_ANONYMOUS) ) {
			LogUtils.LOGW(TAG, "toNetwork must be social network and fromNetwork has to be anonymous");
			return;
		}

		JsonObject jo = new JsonObject();

		JsonObject from = new JsonObject();
		from.addProperty("networkName", fromNetworkName);
		from.addProperty("userName", fromUserName);
		from.addProperty("serverKey", fromServerKey);

		JsonObject to = new JsonObject();
		to.addProperty("networkName", toNetworkName);
		to.addProperty("userName", toUserName);
		to.addProperty("serverKey", toServerKey);

		jo.add("from", from);
		jo.add("to", to);

        HTTPSConnection client = new HTTPSConnection(mCon);
        client.postDataAsync(URL_LINK_IDENTITY, jo.toString(), new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                LogUtils.LOGE(TAG,"Could not link identities");
				SharedPreference.writeBoolean("anonymous_linked", false);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
            	boolean success = false;
                if (response.isSuccessful()) {
                    String responseString = response.body().string();
                    JsonObject jo = new JsonParser().parse(responseString).getAsJsonObject();
                    boolean successResponse = jo.get("success").getAsBoolean();
                    if (successResponse) {
                    	success = true;
                        LogUtils.LOGI(TAG, "Identities linked successfully");
						SharedPreference.writeBoolean("anonymous_linked", true);
                        CommentsManager.this.dispatchOnIdentityLinked(fromNetworkName, toNetworkName);
                    }
                }

				if (!success) {
					CommentsManager.this.dispatchOnError(Constants.Errors.ERROR_UNKNOWN);
					SharedPreference.writeBoolean("anonymous_linked", false);
					LogUtils.LOGE(TAG,"Could not link identities");
				}
            }
        });
    }

    /**
     * Login body without time zone and locale, used by migration and anonymous linking.
     */
    public JsonObject getNetworkFields(SocialNetwork socialNetwork) {
        JsonObject networkjo = new JsonObject();
        String networkName = socialNetwork.getNetworkName();
        String accessTokenSecret = socialNetwork.getAccessSecret();
        String accessToken = socialNetwork.getAccessToken();
        networkjo.addProperty("networkName", networkName);
        networkjo.addProperty("accessToken", accessToken);
        networkjo.addProperty("accessSecret", accessTokenSecret);
        return networkjo;
    }

    /**
     * Looks up a cached comment: article data uses the cluster model, poll and post types use the
     * soapbox model, and other types or uncached models give null.
     */
    public Comment getComment(CommentPostData data, long commentId) {
		if (data.type == Comment.TYPE_ARTICLE) { // Cluster comments
			ClusterComments comments = this.getClusterComments(data.clusterId);
			if (comments != null) {
				return comments.getComment(commentId);
			}
		} else if (data.type == Comment.TYPE_SOAPBOX_POLL || data.type == Comment.TYPE_SOAPBOX_POST){ // Soapbox comments
			SoapboxComments comments = this.getSoapboxComments(data.id);
			if (comments != null) {
				return comments.getComment(commentId);
			}
		}

		return null;
	}

    /**
     * Soapbox types are matched as the inclusive range TYPE_SOAPBOX_POST to TYPE_SOAPBOX_ANSWER,
     * so this relies on their numeric order; any other type gives null.
     */
    public BaseCommentsModel getBaseCommentModel(int type, long id) {
        if (type == Comment.TYPE_ARTICLE) { // Cluster comments
            return getClusterComments(id);
        } else if (type >= Comment.TYPE_SOAPBOX_POST && type <= Comment.TYPE_SOAPBOX_ANSWER) { // Soapbox comments
            return getSoapboxComments(id);
        }

        return null;
    }

	public void linkIdentity(LoginIdentity linkFrom, LoginIdentity linkTo) {
		linkIdentity(linkFrom.networkName,
					linkFrom.userName,
					linkFrom.serverKey,
					linkTo.networkName,
					linkTo.userName,
					linkTo.serverKey);
	}

	/**
	 * Makes the chosen identity the active comments login. Choosing the anonymous identity marks
	 * it linked and stores the network it came from, which logout uses to find the credential to
	 * delete. Token and secret come from the matching social network, and for the anonymous
	 * network the token is the display name. Pending retries here and in the soapbox manager run
	 * after the credentials are saved, so they read the new identity.
	 */
	public void setLoginIdentity(LoginIdentity loginIdentity,
								 String fromNetworkName,
								 boolean chosenWithSmartLock) {

        LogUtils.LOGD(TAG, "Setting logging identity %s", loginIdentity.networkName);
		if (loginIdentity.isAnonymous()) {
			SharedPreference.writeBoolean("anonymous_linked", true);
			if (!TextUtils.isEmpty(fromNetworkName)) {
				SharedPreference.writeString("linked_network_name", fromNetworkName);
			}
		}

        CommentsManager.this.saveNetworkFieldsOnLogin(
                loginIdentity.userName,
                loginIdentity.serverKey,
                loginIdentity.networkName,
                getAccessToken(loginIdentity),
                getAccessSecret(loginIdentity),
                false);

		this.executePendingRetries();

		ElnoVikApplication.getApp(mCon).getAppComponent().provideManagersProvider().getSoapboxManager().executePendingRetries();
		AdsRemovalHelper.getInstance(mCon).checkAdRemovalStatus();

		UserProfileManager.getInstance(mCon).updateFollowing(loginIdentity);

		dispatchOnIdentityChosen(loginIdentity, chosenWithSmartLock);
	}

	/**
	 * Posts the stored action to the main thread and clears it, so each deferred action runs at
	 * most once; the action may store itself again if its login check still fails.
	 */
	public void executePendingRetries() {
		if (this.retryRunnable != null) {
			mHandler.post(this.retryRunnable);
		}

		this.retryRunnable = null;

	}

	/**
	 * The anonymous network's secret is the device's unique id, matching the anonymous login
	 * bodies; unknown networks give an empty secret.
	 */
	private String getAccessSecret(LoginIdentity loginIdentity) {
		SocialManager manager = SocialManager.getInstance();
        if (NETWORK_GOOGLE.equals(loginIdentity.networkName)) {
			return manager.getGoogleSocial().getAccessSecret();
		} else if (NETWORK_FACEBOOK.equals(loginIdentity.networkName)) {
			return manager.getFacebookSocial().getAccessSecret();
		} else if (NETWORK_TWITTER.equals(loginIdentity.networkName)) {
			return manager.getTwitterSocial().getAccessSecret();
		} else if (NETWORK_ANONYMOUS.equals(loginIdentity.networkName)) {
			return CommonUtilities.getAndroidUniqueID(mCon);
		}

		return "";
	}

    /**
     * For the anonymous network the token is the display name, which saveNetworkFieldsOnLogin
     * stores as the nickname when none exists.
     */
    private String getAccessToken(LoginIdentity loginIdentity) {
        SocialManager manager = SocialManager.getInstance();
        if (NETWORK_GOOGLE.equals(loginIdentity.networkName)) {
            return manager.getGoogleSocial().getAccessToken();
        } else if (NETWORK_FACEBOOK.equals(loginIdentity.networkName)) {
			return manager.getFacebookSocial().getAccessToken();
		} else if (NETWORK_TWITTER.equals(loginIdentity.networkName)) {
			return manager.getTwitterSocial().getAccessToken();
		} else if (NETWORK_ANONYMOUS.equals(loginIdentity.networkName)) {
            return loginIdentity.displayName; // Access token to android social network must be display name
        }

        return "";
    }

	/**
	 * True for a full login on any network other than the anonymous one.
	 */
	public static boolean isLoggedInToSocialNetwork() {
		return mLoggedIn && !isLoggedInAnonymously();
	}

	public static boolean isAnonymousLinkedToSocial() {
		return SharedPreference.readBoolean("anonymous_linked", false);
	}

	/**
	 * Reports whether anything was ever filtered out of the cached model; an uncached model gives
	 * false.
	 */
	public boolean hasAnyFilteredComments(int type, long itemId, int filteredComments) {
		BaseCommentsModel billModel = this.getBaseCommentModel(type, itemId);
		if (billModel == null) {
			return false;
		}

		return billModel.didFilter;
	}

	/**
	 * Refreshes the Google token; when Google is the active network the new token replaces the
	 * stored access token before reLogin(false), so a rejected re-login does not sign out of the
	 * social network. A failed refresh signs out of Google and reports bad credentials.
	 */
	public void reviveGoogleLogin() {
		final GoogleSocial googleSocial = SocialManager.getInstance().getGoogleSocial();
		LogUtils.LOGI(TAG, "Reviving google login");
		googleSocial.refreshToken(mCon, new TaskListener<String>() {
			@Override
			public void onSuccess(String newToken) {
				LogUtils.LOGI(TAG, "Google login got new token, doing re-login");
                String currentNetwork = CommentsManager.getNetworkName();
                if (currentNetwork.equals("Google")) {
                    SharedPreference.writeString("comments_at", newToken);
                }
				CommentsManager.this.reLogin(false);
			}

			@Override
			public void onError() {
				googleSocial.logout(mCon);
				dispatchBadCredentials();
			}
		});
	}

	/**
	 * Requires a signed-in social network and an active anonymous login. It logs in to the social
	 * network to learn its server identity, then links the stored anonymous identity to it through
	 * linkIdentity. A non-2xx login reports ERROR_UNKNOWN; a network failure reports nothing.
	 */
	public void linkAnonymousIdentity(final SocialNetwork social) {
		if (!social.isLoggedIn()) {
			LogUtils.LOGW(TAG, "Trying to link with non logged in social network, aborting anonymous link");
			return;
		}

		if (!CommentsManager.isLoggedInAnonymously()) {
			LogUtils.LOGW(TAG, "Must be logged in anonymously, aborting anonymous link");
			return;
		}

		LogUtils.LOGI(TAG, String.format("Linking anonymous identity to %s", social.getNetworkName()));
		LogUtils.LOGI(TAG, String.format("Logging in to %s", social.getNetworkName()));

		final JsonObject jo = getNetworkFields(social);
		client.postDataAsync(URL_LOGIN, jo.toString(), new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {

			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {
				if (!response.isSuccessful()) {
					LogUtils.LOGE(TAG, "Could not link identities");
					CommentsManager.this.dispatchOnError(Constants.Errors.ERROR_UNKNOWN);
					return;
				}
				String responseString = response.body().string();
				JsonObject jo = new JsonParser().parse(responseString).getAsJsonObject();
				final String newUsername = jo.get("userName").getAsString();
				final String newServerKey = jo.get("serverKey").getAsString();

				LoginIdentity newLoginIdentity = new LoginIdentity();
				newLoginIdentity.userName = newUsername;
				newLoginIdentity.serverKey = newServerKey;
				newLoginIdentity.networkName = social.getNetworkName();

				LoginIdentity oldLoginIdentity = new LoginIdentity();
				oldLoginIdentity.displayName = CommentsManager.getAnonymousNickname();
				oldLoginIdentity.userName = CommentsManager.getUserName();
				oldLoginIdentity.serverKey = CommentsManager.getServerKey();
				oldLoginIdentity.networkName = CommentsManager.NETWORK_ANONYMOUS;

				CommentsManager.this.linkIdentity(oldLoginIdentity, newLoginIdentity);
			}
		});
	}

    public void dispatchBadCredentials() {
        dispatchOnError(Constants.Errors.ERROR_BAD_CREDENTIALS);
    }

    public void doInitialSilentLogin(final Activity activity) {
        // Runs SilentLoginTask on the shared thread pool with an empty Credential array.
        new SilentLoginTask(activity).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Credential[0]);
    }

    /**
     * Wires one click handler to the four actions and shows them by ownership: comments written
     * under any stored identity of this user show only delete, others show report and block. Edit
     * is always hidden and its click does nothing.
     */
    public void updateBottomSheetVisibilities(LinearLayout bottomSheetView, final Comment comment, final CommentViewActionListener listener) {
        final View actionReport = bottomSheetView.findViewById(R.id.action_report);
        final View actionEdit = bottomSheetView.findViewById(R.id.action_edit);
        final View actionDelete = bottomSheetView.findViewById(R.id.action_delete);
        final View actionBlock = bottomSheetView.findViewById(R.id.action_block);

        View.OnClickListener onClick = v -> {
                final int id = v.getId();

                if (id == R.id.action_report) {
                    listener.onReportPressed(comment);
                } else if (id == R.id.action_delete) {
                	listener.onDeletePressed(comment);
                } else if (id == R.id.action_edit) {
                    // No action for edit
                } else if (id == R.id.action_block) {
                    listener.onBlockPressed(comment);
                }
            };

        actionReport.setOnClickListener(onClick);
        actionDelete.setOnClickListener(onClick);
        actionEdit.setOnClickListener(onClick);
        actionBlock.setOnClickListener(onClick);

        if (isCurrentUser(comment.getAuthorNetworkID())) {
            actionDelete.setVisibility(View.VISIBLE);
            actionEdit.setVisibility(View.GONE);
            actionReport.setVisibility(View.GONE);
            actionBlock.setVisibility(View.GONE);

        } else {
        	actionDelete.setVisibility(View.GONE);
            actionEdit.setVisibility(View.GONE);
            actionReport.setVisibility(View.VISIBLE);
            actionBlock.setVisibility(View.VISIBLE);
        }
    }

    public boolean isValidCommentContent(String content) {
        // Same length rule as isValidComment without the item check; null or empty content fails.
        return !TextUtils.isEmpty(content) && content.length() < 1024;
    }

    /**
     * Snapshot of the active login from preferences, or null when not fully logged in, so a silent
     * session also gives null.
     */
    public static LoginIdentity getCurrentUserIdentity() {
	    if (isLoggedIn()) {
	        LoginIdentity identity = new LoginIdentity();
	        identity.serverKey = getServerKey();
	        identity.networkName = getNetworkName();
	        identity.userName = getUserName();
	        identity.displayName = getCurrentDisplayName();
	        return identity;
        }

        return null;
    }

    /**
     * Requires a map in metadatas for type; an unknown comment counts as not reported.
     */
    public boolean isCommentReported(final Comment comment, int type) {
        CommentMetadata metadata = this.metadatas.get(type).get(comment.getId());
        return metadata != null && metadata.isReported();
    }

    /**
     * A null or empty block list means nobody is blocked.
     */
    public boolean isCommentingUserBlocked(String authorNetworkId) {
        if (blockedUsers == null || blockedUsers.isEmpty()) {
            return false;
        }

        return blockedUsers.contains(authorNetworkId);
    }

    /**
     * Removes the author's comments from this item's cached model first, then records the block;
     * didFilter turns on if anything was removed. Returns the result of the two-argument overload.
     */
    public boolean blockUser(final String authorNetworkId, long itemId, int commentType, String displayName) {
		final BaseCommentsModel commentsModel = this.getBaseCommentModel(commentType, itemId);
		if (commentsModel != null) {
			final List<Comment> toRemove = commentsModel.filterWithAuthorNetworkId(authorNetworkId);
			for (Comment comment : toRemove) {
				commentsModel.remove(comment);
			}

			commentsModel.didFilter = commentsModel.didFilter || toRemove.size() > 0;
		}

		return this.blockUser(authorNetworkId, displayName);
	}

    /**
     * Adds the author once and persists the list only when it changed, but always logs and
     * notifies listeners; returns false only when the list could not be read.
     */
    public boolean blockUser(String authorNetworkId, String displayName) {
        if (blockedUsers == null) {
            return false;
        }

        if (!blockedUsers.contains(authorNetworkId)) {
            blockedUsers.add(authorNetworkId);
            SharedPreference.writeStringList("blocked_commenting_users", blockedUsers);
        }

        AnalyticsManager.log("User blocked a user",
                EventParameter.from("Name", displayName),
                EventParameter.from("By", CommentsManager.getCurrentDisplayName()));

        dispatchOnUserBlocked(authorNetworkId);
        return true;
    }

    /**
     * Empties the in-memory list and removes the stored key; a null list leaves the key alone.
     */
    public void clearBlockedUsersList() {
        if (blockedUsers == null) {
            return;
        }

        blockedUsers.clear();
        SharedPreference.removeKey("blocked_commenting_users");
    }

    /**
     * Removes each comment in the list, along with everything flatten returns for it, when it is
     * reported for this type, written by a blocked author, or deleted this session. Removals are
     * collected during the walk and applied afterwards, so the list is not changed while iterated.
     * Returns true when anything was collected.
     */
    public boolean filterComments(List<Comment> comments, int type) {
        final Iterator<Comment> iterator = comments.iterator();

        final List<Comment> remove = new ArrayList<>();
        Comment comment;
        while (iterator.hasNext()) { // Filter out reported comments
            comment = iterator.next();

            CommentMetadata metadata = this.metadatas.get(type).get(comment.getId());
            if (metadata != null && metadata.isReported()) {
                remove.addAll(comment.flatten());
                continue;
            }

            // Filter users that have been blocked
            if (isCommentingUserBlocked(comment.getAuthorNetworkID())) {
                remove.addAll(comment.flatten());
            }

			if (this.isDeleted(comment)) {
				remove.addAll(comment.flatten());
			}
        }

        comments.removeAll(remove);

		return remove.size() > 0;

    }

	private boolean isDeleted(Comment comment) {
		// Membership goes through Comment.equals via contains.
		return this.mRemovedComments.contains(comment);
	}

    /**
     * Builds a local comment from the post data with the active user as author and a random id
     * from 0 to 999999; nothing is sent to the server.
     */
    public Comment getDebugComment(CommentPostData data) {
		Comment c = new Comment();
		c.setTime(System.currentTimeMillis());
		c.setDisplayName("debug_user");
		c.setParent(data.parent);
		c.setClusterId(data.clusterId);
		c.setBody(data.comment);
		c.setArticleId(data.id);
		c.setAuthorNetwork(getNetworkName());
		c.setAuthorNetworkID(getUserName());
		c.setId(new Random().nextInt(1000000));

		return c;
	}
}
