/*
 * Serves the signed-in user's social profile. It posts profile, tagline and engagement requests to
 * endpoints built from the current locale's content host and subsystem, parses the JSON replies
 * into profiles, badge lists and engagement lists, and reports results through TaskListener
 * callbacks. One shared instance, created lazily by getInstance, parses a JSON asset into a Config
 * that maps languages and subsystems to badge names, topic names and colors; the badge naming,
 * color and drawable methods read it. Seen and clicked flags for engagements live in an in-memory
 * list loaded from the database at construction, and each change is written back through the same
 * adapter. Follow relationships go through reactive network calls that also maintain a set of
 * followed user names, and construction may start a one-time per-user data migration.
 */
package com.elnovik.social;

import static com.elnovik.utilities.DateTimeUtil.millisSince;
import static com.elnovik.utilities.LogUtils.LOGI;
import static com.elnovik.utilities.LogUtils.LOGW;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.elnovik.R;
import com.elnovik.connection.HTTPSConnection;
import com.elnovik.connection.NetworkService;
import com.elnovik.database.EngagementsDBAdapter;
import com.elnovik.extras.ElnoVikApplication;
import com.elnovik.features.follow.GetFollowingFollowersResponse;
import com.elnovik.locale.LocaleManager;
import com.elnovik.model.Badge;
import com.elnovik.model.EngagementMetadata;
import com.elnovik.model.InFeed;
import com.elnovik.model.LoginIdentity;
import com.elnovik.model.UserEngagement;
import com.elnovik.model.UserProfile;
import com.elnovik.tasks.TaskListener;
import com.elnovik.utilities.CommonUtilities;
import com.elnovik.utilities.SharedPreference;
import com.elnovik.views.BadgeDrawable;

import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class UserProfileManager {

    /**
     * Log tag for every log line written by this class.
     */
    public static final String TAG = UserProfileManager.class.getName();
    /**
     * Asset file read once in the constructor and parsed by Gson into Config, so its JSON shape
     * has to match Config, Config.Names and BadgeNames.
     */
    private static final String CONFIG_PATH = "up_config.json";
    /**
     * The single shared instance, created on the first getInstance call and then returned
     * unchanged.
     */
    private static UserProfileManager mInstance;
    /**
     * Holds the application context taken from the caller's context, because the instance stays
     * alive for the rest of the process.
     */
    private final Context mCon;
    /**
     * User names followed by the signed-in user. updateFollowing fills it, followUser adds to it,
     * unfollowUser removes from it and isFollowingUser reads it. Only userName is stored, so the
     * network name plays no part in a lookup.
     */
    private final HashSet<String> followedUsers;
    /**
     * The endpoint URLs below are computed from the current locale when the class loads and are
     * recomputed only by updateURLs. After a locale change, requests keep using the old host and
     * subsystem until updateURLs runs.
     */
    public static String URL_BASE;
    public static String URL_BASE_HTTPS;
    public static String URL_PERSONAL_ENG;
    public static String URL_PERSONAL_PROFILE;
    public static String URL_PERSONAL_PROFILE_SUBSYSTEM;
    public static String URL_UPDATE_PERSONAL_PROFILE;
    public static String URL_MIGRATE_USER_DATA_FROM_SUBSYS;
    static {
        URL_BASE = LocaleManager.getInstance().getCurrentLocale().getContentHost();
        URL_BASE_HTTPS = LocaleManager.getInstance().getCurrentLocale().getContentHost().replace("http", "https");
        // The engagement feed and subsystem profile URLs put the subsystem in the path. For
        // subsystem "root" this gives the HTTPS base plus
        // "api/root/get_personal_engagements_feed.json".
        URL_PERSONAL_ENG = URL_BASE_HTTPS + "api/" + LocaleManager.getInstance().getCurrentLocale().getSubsystem() + "/get_personal_engagements_feed.json";
        URL_PERSONAL_PROFILE = URL_BASE_HTTPS + "api/get_personal_profile.json";
        URL_PERSONAL_PROFILE_SUBSYSTEM = URL_BASE_HTTPS + "api/" + LocaleManager.getInstance().getCurrentLocale().getSubsystem() + "/get_personal_profile.json";
        URL_UPDATE_PERSONAL_PROFILE = URL_BASE_HTTPS + "api/update_personal_profile.json";
        // A format template with two positional slots. migrateUserDataFromSubsystem fills slot 1
        // with the destination subsystem and slot 2 with the source.
        URL_MIGRATE_USER_DATA_FROM_SUBSYS = URL_BASE_HTTPS + "api/%1$s/migrate_user_data_from_subsystem/%2$s.json";
    }

    /**
     * Language codes that isSupported accepts. The list is built on the first isSupported call and
     * reused after that.
     */
    private static ArrayList<String> supportedLanguages;
    private HTTPSConnection mClient;
    /**
     * The list from the most recent successful parseUserEngagementResponse. It is replaced as a
     * whole on each success, and markEngagementsAsSeen walks it.
     */
    private List<UserEngagement> lastEngagementQueried;
    /**
     * In-memory mirror of the stored engagement metadata rows. Lookups use contains and indexOf,
     * so they depend on EngagementMetadata equality and not on object identity.
     */
    private List<EngagementMetadata> metadataList;
    /**
     * Parsed asset config. Gson returns null for a null or empty input, so readers go through
     * hasValidConfig or null checks before using it.
     */
    private Config config;

    /**
     * Creates the instance on first use with that call's context. Later calls return the same
     * instance and ignore the context they pass.
     */
    public static UserProfileManager getInstance(Context con) {
        if (mInstance == null) {
            mInstance = new UserProfileManager(con);
        }
        return mInstance;
    }

    private UserProfileManager(Context con) {
        // The network client and the database adapter calls below all use this application
        // context.
        mCon = con.getApplicationContext();
        mClient = new HTTPSConnection(mCon);

        // Load engagement in memory for quick checks.
        EngagementsDBAdapter.getInstance(mCon).clearOldEntries();
        metadataList = EngagementsDBAdapter.getInstance(mCon).getAll();
        lastEngagementQueried = new ArrayList<>();
        followedUsers = new HashSet<>();

        // Times the asset load and parse; the duration is logged after parsing.
        long start = System.currentTimeMillis();
        String assetsConfig = CommonUtilities.loadFromAsset(mCon, CONFIG_PATH);
        // An anonymous TypeToken subclass keeps the generic type information Gson needs at
        // runtime.
        Type collectionType = new TypeToken<Config>() {
        }.getType();
        config = new Gson().fromJson(assetsConfig, collectionType);
        LOGI(TAG, "Config took " + millisSince(start));

        // Runs after the config is loaded. The migration check needs a login and a gaming package
        // name, so for most users nothing happens here.
        maybeDoUserDataMigration();

        // For a logged-in user, tags crash reports with the display name and loads the list of
        // followed users.
        if (CommentsManager.isLoggedIn()) {
            FirebaseCrashlytics.getInstance().setUserId(CommentsManager.getCurrentDisplayName());

            /*
                CALL getFollowing after user login
             */
            LoginIdentity loginIdentity = new LoginIdentity();
            // Rebuilds the signed-in user's identity from CommentsManager so the follow lookup
            // uses the same network and user name as the session.
            loginIdentity.serverKey = CommentsManager.getServerKey();
            loginIdentity.networkName = CommentsManager.getNetworkName();
            loginIdentity.userName = CommentsManager.getUserName();
            loginIdentity.displayName = CommentsManager.getCurrentDisplayName();

            // The lookup is asynchronous, so isFollowingUser can return false for a followed user
            // until the response arrives.
            updateFollowing(loginIdentity);
        }

    }

    /**
     * Returns without calling the listener when the tagline is empty or no user is logged in. On
     * success the listener receives the tagline that was sent, not a value read from the reply.
     */
    public void updateUserTagline(final String tagline, final TaskListener<String> listener) {
        if (TextUtils.isEmpty(tagline) || !CommentsManager.isLoggedIn()) {
            return;
        }

        // The base object from CommentsManager supplies the user identity; only the tagline field
        // is added here.
        JsonObject obj = CommentsManager.getBaseJsonObject();
        obj.addProperty("tagline", tagline);
        mClient.postDataAsync(URL_UPDATE_PERSONAL_PROFILE, obj.toString(), new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                listener.onError();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Any non-2xx reply is reported as an error, and the reply body is not read.
                if (response.isSuccessful()) {
                    LOGI(TAG, "Tagline updated to " + tagline);
                    if (listener != null) {
                        listener.onSuccess(tagline);
                    }
                } else {
                    listener.onError();
                }
            }
        });
    }

    /**
     * Fetches the profile of any user identified by network, optional server key and user name
     * from the current subsystem's endpoint.
     */
    public void getUserProfile(String networkName, String serverKey, final String userName, final TaskListener<UserProfile> listener) {
        JsonObject obj = getUserProfileJsonObject(networkName, serverKey, userName);
        mClient.postDataAsync(URL_PERSONAL_PROFILE_SUBSYSTEM, obj.toString(), new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                listener.onError();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response != null && response.isSuccessful()) {
                    // The body is read fully into a string before parsing.
                    String jsonResponse = response.body().string();
                    // Returns null for an empty body, a reply whose success flag is false, or
                    // malformed JSON, and each of these ends in onError.
                    UserProfile profile = parseUserProfileResponse(jsonResponse);
                    if (profile == null) {
                        listener.onError();
                    } else {
                        // parseUserProfileResponse has already filled in missing badges. Running
                        // it again adds nothing, because once all four types are present the loop
                        // finds each one.
                        if (profile.badges != null) {
                            fillMissingBadges(profile);
                        }
                        listener.onSuccess(profile);
                    }
                } else {
                    listener.onError();
                }
            }
        });
    }

    /**
     * Turns a profile reply into a UserProfile with a cleaned, completed and sorted badge list. It
     * returns null for empty text, for success false, or for JsonSyntaxException. It catches only
     * that exception type.
     */
    public UserProfile parseUserProfileResponse(String response) {
        if (TextUtils.isEmpty(response)) return null;
        UserProfile userProfile = null;
        try {
            JsonObject jsonObject = new JsonParser().parse(response).getAsJsonObject();
            boolean success = jsonObject.get("success").getAsBoolean();
            if (success) {
                JsonObject j = jsonObject.getAsJsonObject("details");
                userProfile = new Gson().fromJson(j, UserProfile.class);
                // The order of these three calls is needed. The duplicate root reader badge is
                // removed before fillMissingBadges checks which types exist, and sorting comes
                // last so added locked badges are ordered too.
                fixGamingBadges(userProfile);
                fillMissingBadges(userProfile);
                sortBadgesByLevel(userProfile);
            }
        } catch (JsonSyntaxException ignore) {
        }
        return userProfile;
    }

    /**
     * Sorts the profile's badges in place by weight, highest first. A null profile or null badge
     * list leaves things unchanged.
     */
    public static void sortBadgesByLevel(UserProfile userProfile) {
        if (userProfile == null) return;
        if (userProfile.badges == null) return;
        Collections.sort(userProfile.badges, new Comparator<Badge>() {
            @Override
            public int compare(Badge lhs, Badge rhs) {
                // Subtracting left from right makes the order descending. For example, weights 1,
                // 3, 2 end up as 3, 2, 1.
                return rhs.getWeight() - lhs.getWeight();
            }
        });
    }

    @NonNull
    public JsonObject getUserProfileJsonObject(String networkName, String serverKey, String userName) {
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("networkName", networkName);
        jsonObject.addProperty("userName", userName);
        if (!TextUtils.isEmpty(serverKey)) {
            jsonObject.addProperty("serverKey", serverKey);
        }
        return jsonObject;
    }

    /**
     * Requests a user's engagement feed for the current subsystem. The body also carries the time
     * zone and locale that CommentsManager.addTZAndLocale adds.
     */
    public void getUserEngagements(String networkName, String serverKey, String userName, final TaskListener<ArrayList<UserEngagement>> listener) {
        JsonObject obj = getUserProfileJsonObject(networkName, serverKey, userName);
        CommentsManager.addTZAndLocale(obj);

        mClient.postDataAsync(URL_PERSONAL_ENG, obj.toString(), new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                listener.onError();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response != null && response.isSuccessful()) {
                    String jsonResponse = null;
                    // Parsing and the listener's onSuccess run inside this try. An exception from
                    // either one leads to onError, even after onSuccess has started.
                    try {
                        jsonResponse = response.body().string();
                        // The result is null when the reply's success flag is false, and the
                        // listener still gets that null through onSuccess.
                        ArrayList<UserEngagement> items = parseUserEngagementResponse(jsonResponse);
                        listener.onSuccess(items);
                    } catch (Exception err) {
                        listener.onError();
                    }
                } else {
                    listener.onError();
                }
            }
        });
    }

    /**
     * Get unseen high priority engagements, no older than 2 weeks
     */
    public void getNotificationsCount(final TaskListener<Integer> listener) {
        // A null listener has nobody to report to, so the request is skipped and only a warning is
        // logged.
        if (listener == null) {
            LOGW(TAG, "listener is null,skipping getNotificationsCount() ");
            return;
        }

        // A logged-out user has no feed, so the count is 0 without a network call.
        if (!CommentsManager.isLoggedIn()) {
            listener.onSuccess(0);
            return;
        }

        getUserEngagements(
                CommentsManager.getNetworkName(),
                CommentsManager.getServerKey(),
                CommentsManager.getUserName(),
                new TaskListener<ArrayList<UserEngagement>>() {
                    @Override
                    public void onSuccess(ArrayList<UserEngagement> o) {
                        // If the engagement list is null, because parsing returned null, the loop
                        // throws and the error is reported through onError instead of a count.
                        try {
                            int notifCount = 0;
                            for (UserEngagement ue : o) {
                                // Only take into consideration high priority, not seen + < 2 weeks
                                if (shouldIncreaseNotificationCount(ue)) {
                                    notifCount++;
                                }
                            }
                            // Logs the computed count before handing it to the caller.
                            LOGI(TAG, String.format("getNotificationsCount - %d", notifCount));
                            listener.onSuccess(notifCount);
                        } catch (Exception err) {
                            listener.onError();
                        }
                    }

                    @Override
                    public void onError() {
                        listener.onError();
                    }
                });
    }

    /**
     * Parses an engagement feed reply. The server's array is reversed, so [a, b, c] becomes [c, b,
     * a]. It returns null for empty input, success false, or JsonSyntaxException.
     */
    public ArrayList<UserEngagement> parseUserEngagementResponse(String json) {
        if (TextUtils.isEmpty(json)) return null;
        ArrayList<UserEngagement> items = null;
        try {
            JsonObject jsonObject = new JsonParser().parse(json).getAsJsonObject();
            boolean success = jsonObject.get("success").getAsBoolean();

            if (success) {
                JsonArray array = jsonObject.getAsJsonArray("engagements");
                Type collectionType = new TypeToken<ArrayList<UserEngagement>>() {
                }.getType();
                items = new Gson().fromJson(array, collectionType);
                Collections.reverse(items);

                // keep last list in memory.
                lastEngagementQueried = items;
            }
        } catch (JsonSyntaxException ignore) {
        }
        return items;
    }

    /**
     * Uses the same reply shape as the engagement parser but reads the "infeeds" array. It keeps
     * the server's order and caches nothing.
     */
    public ArrayList<InFeed> parseInFeedsResponse(String json) {
        if (TextUtils.isEmpty(json)) return null;
        try {
            JsonObject jsonObject = new JsonParser().parse(json).getAsJsonObject();
            boolean success = jsonObject.get("success").getAsBoolean();

            if (success) {
                JsonArray array = jsonObject.getAsJsonArray("infeeds");
                Type collectionType = new TypeToken<ArrayList<InFeed>>() {
                }.getType();
                return new Gson().fromJson(array, collectionType);
            }
        } catch (JsonSyntaxException ignore) {
        }
        return null;
    }

    /**
     * An engagement counts only if all three checks pass: it is high priority, not yet marked
     * seen, and at most 14 days old.
     */
    public boolean shouldIncreaseNotificationCount(UserEngagement ue) {
        return isHighPriority(ue) && !isEngagementSeen(ue) && !isOlderThanTwoWeeks(ue);
    }

    /**
     * 14 days is 1,209,600,000 ms. Only an age strictly greater than that counts as older, so an
     * engagement exactly 14 days old still counts.
     */
    private boolean isOlderThanTwoWeeks(UserEngagement ue) {
        long twoWeeksAsMillis = TimeUnit.DAYS.toMillis(14);
        long past = millisSince(ue.getTime());
        return past > twoWeeksAsMillis;
    }

    /**
     * Sets the flag on the passed object. If an equal entry is already in the list, that stored
     * entry is flagged and persisted instead, so its other flags, such as seen, are kept. A new
     * entry is appended and inserted.
     */
    private void markEngagementAsClicked(EngagementMetadata emd) {
        emd.setClicked(true);

        if (!metadataList.contains(emd)) {
            metadataList.add(emd);
        } else {
            emd = metadataList.get(metadataList.indexOf(emd));
            emd.setClicked(true);
        }
        EngagementsDBAdapter.getInstance(mCon).updateOrInsert(emd);
    }

    /**
     * Builds a metadata key from the engagement and looks it up by equality. An engagement with no
     * stored entry counts as unseen.
     */
    private boolean isEngagementSeen(UserEngagement ue) {
        EngagementMetadata emd = new EngagementMetadata(ue);
        int index = metadataList.indexOf(emd);
        return index >= 0 && metadataList.get(index).isSeen();
    }

    /**
     * Like isEngagementSeen but reads the clicked flag; an unknown engagement counts as not
     * clicked.
     */
    public boolean isEngagementClicked(UserEngagement ue) {
        EngagementMetadata emd = new EngagementMetadata(ue);
        int index = metadataList.indexOf(emd);
        return index >= 0 && metadataList.get(index).isClicked();
    }

    /**
     * Public entry point that wraps the engagement in metadata before updating the list and the
     * database.
     */
    public void markEngagementAsClicked(UserEngagement ue) {
        EngagementMetadata emd = new EngagementMetadata(ue);
        markEngagementAsClicked(emd);
    }

    /**
     * Wraps one engagement for the metadata-based overload below.
     */
    private void markEngagementAsSeen(UserEngagement ue) {
        markEngagementAsSeen(new EngagementMetadata(ue));
    }

    /**
     * Works like markEngagementAsClicked: the seen flag goes on the stored entry when one exists,
     * otherwise the new entry is appended. Either way the result is written to the database.
     */
    public void markEngagementAsSeen(EngagementMetadata emd) {
        emd.setSeen(true);

        /*
          If engagement isn't found we are adding it
          So we won't be able to "un-see" engagement
         */
        if (!metadataList.contains(emd)) {
            metadataList.add(emd);
        } else {
            // Else we update the found element
            emd = metadataList.get(metadataList.indexOf(emd));
            emd.setSeen(true);
        }
        // updateOrInsert keeps the database row in step with the in-memory entry whether it was
        // just added or already listed.
        EngagementsDBAdapter.getInstance(mCon).updateOrInsert(emd);
    }

    private void dump() {
        LOGI(TAG, "-- new dump -- \n");
        List<EngagementMetadata> all = EngagementsDBAdapter.getInstance(mCon).getAll();
        for (EngagementMetadata emd : all) {
            LOGI(TAG, emd.toString());
        }
        LOGI(TAG, "-- end of dump -- \n");
    }

    /**
     * Every engagement type except "TAGGED-AN-ITEM" is high priority. A tag engagement qualifies
     * only with at least one upvote after the user, so upvotesAfterMe 0 is low priority and 1 is
     * high.
     */
    public static boolean isHighPriority(UserEngagement ue) {
        return !ue.getEngagementType().equals("TAGGED-AN-ITEM") || ue.getDetails().upvotesAfterMe >= 1;
    }

    // Mark all loaded items as seen
    public void markEngagementsAsSeen() {
        // Only the list from the last successful feed parse is marked, so the usual order is
        // getUserEngagements first and then this call. With no cached list nothing happens.
        List<UserEngagement> list = lastEngagementQueried;
        if (list == null) return;

        for (UserEngagement ue : list) {
            markEngagementAsSeen(ue);
        }
    }

    /**
     * Keeps badges of the given type, with badges of this app moved to the front. Each one is
     * inserted at index 0, so for input A (other app), B, C (this app) the result is C, B, A.
     */
    public static List<Badge> groupBadgesByType(String type, List<Badge> badges) {
        List<Badge> newBadges = new ArrayList<>();

        for (Badge badge : badges) {
            if (!badge.badgeType.equals(type)) continue;
            if (badge.badgeType.equals(Badge.TYPE_READER) && !canAddBadge(badge)) continue;
            if (isBadgeOfThisApp(badge)) {
                newBadges.add(0, badge);
            } else {
                newBadges.add(badge);
            }
        }
        return newBadges;
    }

    /**
     * A badge belongs to this app when its subsystem equals the current locale's subsystem.
     */
    public static boolean isBadgeOfThisApp(Badge badge) {
        return LocaleManager.getInstance().getCurrentLocale().getSubsystem().equals(badge.getSubsystem());
    }

    /**
     * Accepts only commenter, reader and editor badges; superfan and any other type are rejected.
     */
    private static boolean canAddBadge(Badge badge) {
        return Badge.TYPE_COMMENTER.equals(badge.badgeType) ||
                Badge.TYPE_READER.equals(badge.badgeType) ||
                Badge.TYPE_EDITOR.equals(badge.badgeType);
    }

    /**
     * Starts with the app name and replaces it with the config's topic for the subsystem when the
     * config is valid. Any throwable while reading leaves the app name.
     */
    public String getTopicName(String subSystem) {
        String topicName = mCon.getString(R.string.app_name);
        try {
            if (hasValidConfig()) {
                topicName = getConfigNames().badgesTopicName.get(subSystem);
            }
        } catch (Throwable e) {
            LOGI(TAG, String.format("Could not find topic name for %s using default topic", subSystem));
        }
        return topicName;
    }

    /**
     * Falls back to the primary color resource. A config entry such as "#FF0000" is parsed by
     * Color.parseColor, and an unparseable or absent entry keeps the fallback.
     */
    public int getColorOfSystem(String subSys) {
        int color = ContextCompat.getColor(mCon, R.color.primary);
        if (hasValidConfig()) {
            try {
                color = Color.parseColor(config.appPrimaryColors.get(subSys));
            } catch (Exception e) {
                LOGI(TAG, String.format("Could not find topic name for %s using default topic", subSys));
            }
        }
        return color;
    }

    /**
     * Resolves a badge title in this order: subsystem-specific config name, then the "default"
     * config name, then a string resource for the type. Reader and superfan titles may also
     * include a topic name.
     */
    public String getBadgeName(Badge badge) {
        String badgeTitle = "";

        if (hasValidConfig()) {
            String subSys;

            // Reader and superfan badges are named after their own subsystem, with "root" when
            // none is set. Commenter and editor badges use the current app's subsystem.
            if (Badge.TYPE_READER.equals(badge.badgeType) || Badge.TYPE_SUPERFAN.equals(badge.badgeType)) {
                subSys = badge.subsystem;
                if (TextUtils.isEmpty(subSys)) subSys = "root";
            } else {
                subSys = LocaleManager.getInstance().getCurrentLocale().getSubsystem();
            }

            // topic
            String badgeTopicName = getBadgeTopicName(subSys);
            // A missing topic falls back to the "top" string resource.
            if (TextUtils.isEmpty(badgeTopicName))
                badgeTopicName = mCon.getString(R.string.top);

            BadgeNames subsystemBadgeNames = getBadgeNames(subSys);

            // An empty BadgeNames lets the field checks below run without null checks and fall
            // through to the defaults.
            if (subsystemBadgeNames == null) {
                subsystemBadgeNames = new BadgeNames();
            }

            BadgeNames defaultBadgeNames = getBadgeNames("default");

            // badge name
            if (Badge.TYPE_READER.equals(badge.badgeType)) {
                if (!TextUtils.isEmpty(subsystemBadgeNames.reader)) {
                    badgeTitle = String.format("%s %s", badgeTopicName, subsystemBadgeNames.reader);
                } else if (defaultBadgeNames != null && !TextUtils.isEmpty(defaultBadgeNames.reader)) {
                    if (CommonUtilities.isRTL()) {
                        badgeTitle = String.format("%s %s", defaultBadgeNames.reader, badgeTopicName);
                    } else {
                        badgeTitle = String.format("%s %s", badgeTopicName, defaultBadgeNames.reader);
                    }
                }
            }

            // Commenter titles use the configured name alone, without a topic.
            if (Badge.TYPE_COMMENTER.equals(badge.badgeType)) {
                if (!TextUtils.isEmpty(subsystemBadgeNames.commenter)) {
                    badgeTitle = String.format("%s", subsystemBadgeNames.commenter);
                } else if (defaultBadgeNames != null && !TextUtils.isEmpty(defaultBadgeNames.commenter)) {
                    badgeTitle = String.format("%s", defaultBadgeNames.commenter);
                }
            }

            // Editor titles work like commenter titles: the subsystem name first, then the default
            // name.
            if ((Badge.TYPE_EDITOR.equals(badge.badgeType))) {
                if (!TextUtils.isEmpty(subsystemBadgeNames.editor)) {
                    badgeTitle = String.format("%s", subsystemBadgeNames.editor);
                } else if (defaultBadgeNames != null && !TextUtils.isEmpty(defaultBadgeNames.editor)) {
                    badgeTitle = String.format("%s", defaultBadgeNames.editor);
                }
            }

            // Superfan follows the reader pattern, but a subsystem-specific name is used alone
            // without the topic.
            if (Badge.TYPE_SUPERFAN.equals(badge.badgeType)) {
                if (!TextUtils.isEmpty(subsystemBadgeNames.superfan)) {
                    badgeTitle = String.format("%s", subsystemBadgeNames.superfan);
                } else if (defaultBadgeNames != null && !TextUtils.isEmpty(defaultBadgeNames.superfan)) {
                    if (CommonUtilities.isRTL()) {
                        badgeTitle = String.format("%s %s", defaultBadgeNames.superfan, badgeTopicName);
                    } else {
                        badgeTitle = String.format("%s %s", badgeTopicName, defaultBadgeNames.superfan);
                    }
                }
            }
        }

        // Used when the config is invalid or gave no name. Any type other than commenter, editor
        // or reader gets the superfan string.
        if (TextUtils.isEmpty(badgeTitle)) {
            if (badge.badgeType.equals(Badge.TYPE_COMMENTER)) {
                badgeTitle = mCon.getString(R.string.badge_commenter);
            } else if (badge.badgeType.equals(Badge.TYPE_EDITOR)) {
                badgeTitle = mCon.getString(R.string.badge_editor);
            } else if (badge.badgeType.equals(Badge.TYPE_READER)) {
                badgeTitle = mCon.getString(R.string.badge_reader);
            } else {
                badgeTitle = mCon.getString(R.string.badge_superfan);
            }
        }

        return badgeTitle;
    }

    /**
     * Returns the badge names for a subsystem key. It returns null when the config has no names or
     * no entry for that key.
     */
    public BadgeNames getBadgeNames(String subsystem) {
        Config.Names names = getConfigNames();
        if (names != null) {
            return names.badgesNames.get(subsystem);
        }
        return null;
    }

    /**
     * Returns "" when there are no config names, otherwise the map's value for the subsystem.
     */
    public String getBadgeTopicName(String subsystem) {
        String badgeTopicName = "";
        Config.Names names = getConfigNames();
        if (names != null) {
            badgeTopicName = names.badgesTopicName.get(subsystem);
        }
        return badgeTopicName;
    }

    @Nullable
    private Config.Names getConfigNames() {
        Config.Names names = null;

        if (config != null && config.names != null) {
            Config.Names defaultNames = config.names.get("default");
            names = config.names.get(getCurrentLanguage());

            if (names == null) {
                names = defaultNames;
            } else {
                // If lang specific config does not have any names, just use default config in that case
                if (names.badgesNames == null || names.badgesNames.isEmpty()) {
                    names.badgesNames = defaultNames.badgesNames;
                }

                // If lang specific config does not have any badgesTopicNames, just use default config in that case
                if (names.badgesTopicName == null || names.badgesTopicName.isEmpty()) {
                    names.badgesTopicName = defaultNames.badgesTopicName;
                }
            }
        }
        return names;
    }

    /**
     * Language code of the current locale, or the key "default" when the code is empty.
     */
    private String getCurrentLanguage() {
        String lang = LocaleManager.getInstance().getCurrentLocale().getLang();
        return TextUtils.isEmpty(lang) ? "default" : lang;
    }

    /**
     * Maps bronze, silver and gold to their localized words; any other level gives an empty
     * string.
     */
    public String getBadgeLevel(int level) {
        if (level == Badge.LEVEL_BRONZE)
            return mCon.getString(R.string.bronze);
        if (level == Badge.LEVEL_SILVER)
            return mCon.getString(R.string.silver);
        if (level == Badge.LEVEL_GOLD)
            return mCon.getString(R.string.gold);
        return "";
    }

    /**
     * Returns the localized verb that earns a badge. Commenter maps to upvoting and editor to
     * tagging, and every other type, superfan included, maps to reading.
     */
    public static String getBadgeAction(Context context, String badgeType) {
        final String action;
        if (badgeType.equals(Badge.TYPE_COMMENTER)) {
            action = context.getString(R.string.up_vote);
        } else if (badgeType.equals(Badge.TYPE_EDITOR)) {
            action = context.getString(R.string.tagging);
        } else {
            action = context.getString(R.string.reading);
        }
        return action;
    }

    /**
     * Superfan badges have no level suffix. Other badges get a space and the level word, so an
     * unrecognized level leaves a trailing space.
     */
    public String getBadgeNameAndLevel(Badge badge) {
        String badgeName = getBadgeName(badge);

        if (Badge.TYPE_SUPERFAN.equals(badge.badgeType)) {
            return badgeName;
        }

        return badgeName.concat(" ").concat(getBadgeLevel(badge.ownedLevel));
    }

    /**
     * Adds a locked placeholder badge for each of the four types the profile lacks, in the order
     * listed. A profile holding only a commenter badge gains editor, reader and superfan.
     * profile.badges must be non-null.
     */
    public void fillMissingBadges(UserProfile profile) {
        String[] types = {
                Badge.TYPE_COMMENTER,
                Badge.TYPE_EDITOR,
                Badge.TYPE_READER,
                Badge.TYPE_SUPERFAN
        };

        for (String t : types) {
            boolean found = false;
            for (Badge b : profile.badges) {
                if (t.equals(b.badgeType)) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                Badge lockedBadge = new Badge();
                lockedBadge.badgeType = t;
                // Reader and superfan badges are tied to a subsystem, so placeholders of those
                // types get the current one. Commenter and editor placeholders keep the default.
                if (t.equals(Badge.TYPE_READER) || t.equals(Badge.TYPE_SUPERFAN)) {
                    lockedBadge.subsystem = LocaleManager.getInstance().getCurrentLocale().getSubsystem();
                }
                profile.badges.add(lockedBadge);
            }
        }
    }

    /**
     * Uses the shared instance to name the badge. A dusty badge gets a description with the points
     * needed and the action verb; otherwise the description depends on type and owned level. When
     * no case matches, such as a dusty badge at an unlisted level, it returns "".
     */
    public static String getBadgeDescription(Context context, Badge b) {
        UserProfileManager userProfileManager = UserProfileManager.getInstance(context);
        String badgeName = userProfileManager.getBadgeName(b);
        if (b.dusty) {
            int pointsLeft = b.totalPointsForNextLevel;
            String action = UserProfileManager.getBadgeAction(context, b.badgeType);
            if (Badge.TYPE_SUPERFAN.equals(b.badgeType)) {
                return context.getString(R.string.badge_superfan_dusty_desc, badgeName);
            } else if (b.ownedLevel == Badge.LEVEL_BRONZE) {
                return context.getString(R.string.badge_bronze_dusty_desc, pointsLeft, action);
            } else if (b.ownedLevel == Badge.LEVEL_SILVER) {
                return context.getString(R.string.badge_silver_dusty_desc, pointsLeft, action);
            } else if (b.ownedLevel == Badge.LEVEL_GOLD) {
                return context.getString(R.string.badge_gold_dusty_desc, pointsLeft, action);
            }
        } else {
            if (b.badgeType.equals(Badge.TYPE_COMMENTER)) {
                if (b.ownedLevel == Badge.LEVEL_NONE) {
                    return context.getString(R.string.badge_win_commenter_none);
                } else if (b.ownedLevel == Badge.LEVEL_BRONZE) {
                    return context.getString(R.string.badge_win_commenter_bronze);
                } else if (b.ownedLevel == Badge.LEVEL_SILVER) {
                    return context.getString(R.string.badge_win_commenter_silver);
                } else if (b.ownedLevel == Badge.LEVEL_GOLD) {
                    return context.getString(R.string.badge_win_commenter_gold);
                }
            } else if (b.badgeType.equals(Badge.TYPE_EDITOR)) {
                if (b.ownedLevel == Badge.LEVEL_NONE) {
                    return context.getString(R.string.badge_win_tagger_none);
                } else if (b.ownedLevel == Badge.LEVEL_BRONZE) {
                    return context.getString(R.string.badge_win_tagger_bronze);
                } else if (b.ownedLevel == Badge.LEVEL_SILVER) {
                    return context.getString(R.string.badge_win_tagger_silver);
                } else if (b.ownedLevel == Badge.LEVEL_GOLD) {
                    return context.getString(R.string.badge_win_tagger_gold);
                }
            } else if (b.badgeType.equals(Badge.TYPE_READER)) {
                if (b.ownedLevel == Badge.LEVEL_NONE) {
                    return context.getString(R.string.badge_win_reader_none);
                } else if (b.ownedLevel == Badge.LEVEL_BRONZE) {
                    return context.getString(R.string.badge_win_reader_bronze);
                } else if (b.ownedLevel == Badge.LEVEL_SILVER) {
                    return context.getString(R.string.badge_win_reader_silver);
                } else if (b.ownedLevel == Badge.LEVEL_GOLD) {
                    // The reader gold text is the only one here that inserts the app name.
                    return context.getString(R.string.badge_win_reader_gold, context.getString(R.string.app_name));
                }
            } else if (b.badgeType.equals(Badge.TYPE_SUPERFAN)) {
                if (b.ownedLevel == Badge.LEVEL_NONE) {
                    return context.getString(R.string.badge_win_superfan_none, badgeName);
                } else {
                    return context.getString(R.string.badge_win_superfan, badgeName);
                }
            }
        }
        return "";
    }

    /**
     * The config is valid only when, after the language/default merge, both the badge names map
     * and the topic names map exist.
     */
    public boolean hasValidConfig() {
        if (config == null) return false;
        Config.Names names = getConfigNames();
        return names != null && names.badgesNames != null && names.badgesTopicName != null;
    }

    @Nullable
    public Drawable getCommentBadgeDrawable(List<Badge> badges) {
        Badge badge = null;
        Drawable drawable = null;
        int drawableResId = 0;
        // find superfan badge
        for (Badge b : badges) {
            if (Badge.TYPE_SUPERFAN.equals(b.badgeType) && b.ownedLevel > 0) {
                if (canShowSuperfanBadge(b.getSubsystem())) {
                    // For subsystem "root" the resource looked up is "ic_comment_root_superfan";
                    // getIdentifier returns 0 when no such drawable exists.
                    String identifier = String.format("ic_comment_%1$s_superfan", b.getSubsystem());
                    drawableResId = mCon.getResources().getIdentifier(identifier, "drawable", mCon.getPackageName());
                    if (drawableResId != 0) {
                        return mCon.getResources().getDrawable(drawableResId);
                    }
                }
            }
        }

        // find debater badge
        for (Badge b : badges) {
            // Only owned badges (level above 0) count, and the first commenter badge found ends
            // the search.
            if (Badge.TYPE_COMMENTER.equals(b.badgeType) && b.ownedLevel > 0) {
                if (b.ownedLevel == Badge.LEVEL_BRONZE)
                    drawableResId = R.drawable.ic_comment_debater_bronze;
                if (b.ownedLevel == Badge.LEVEL_SILVER)
                    drawableResId = R.drawable.ic_comment_debater_silver;
                if (b.ownedLevel == Badge.LEVEL_GOLD)
                    drawableResId = R.drawable.ic_comment_debater_gold;
                badge = b;
                break;
            }
        }
        // Find scholar badge
        if (badge == null) {
            for (Badge b : badges) {
                if (Badge.TYPE_READER.equals(b.badgeType) && b.ownedLevel > 0) {
                    // A reader badge with its own dedicated comment drawable is returned at once,
                    // without the layering below.
                    drawableResId = BadgeDrawable.getDedicatedCommentScholarResourceId(mCon, b);
                    if (drawableResId != 0) {
                        return mCon.getResources().getDrawable(drawableResId);
                    }
                    if (b.ownedLevel == Badge.LEVEL_BRONZE)
                        drawableResId = R.drawable.ic_comment_scholar_bronze;
                    if (b.ownedLevel == Badge.LEVEL_SILVER)
                        drawableResId = R.drawable.ic_comment_scholar_silver;
                    if (b.ownedLevel == Badge.LEVEL_GOLD)
                        drawableResId = R.drawable.ic_comment_scholar_gold;
                    // There is no break here, so when several owned reader badges lack dedicated
                    // drawables, the last one in the list is used.
                    badge = b;
                }
            }
        }

        if (badge != null) {
            if (Badge.TYPE_COMMENTER.equals(badge.badgeType)) {
                drawable = mCon.getResources().getDrawable(drawableResId);
            } else if (Badge.TYPE_READER.equals(badge.badgeType)) {
                // A generic scholar drawable carries the app icon of the badge's subsystem as a
                // second layer, inset 2dp on every side.
                Drawable badgeDrawable = mCon.getResources().getDrawable(drawableResId);
                int appIconResId = getAppIconResourceId(badge.getSubsystem());
                if (appIconResId != 0) {
                    LayerDrawable layerDrawable = new LayerDrawable(new Drawable[]{badgeDrawable, mCon.getResources().getDrawable(appIconResId)});
                    int inset = CommonUtilities.getSizeInDp(mCon, 2);
                    layerDrawable.setLayerInset(1, inset, inset, inset, inset);
                    drawable = layerDrawable;
                }
            }
        }
        return drawable;
    }

    /**
     * Builds a drawable name from the subsystem: lowercased, spaces turned into underscores, and
     * "_small_ic" appended. "New York" becomes "new_york_small_ic" and null becomes
     * "root_small_ic". Returns 0 when no such drawable exists.
     */
    public int getAppIconResourceId(String subSys) {
        if (subSys == null) subSys = "root";
        subSys = subSys.toLowerCase().replaceAll(" ", "_").concat("_small_ic");
        // The substring "49ers" is written as "fortyniners" so the name matches the drawable.
        if (subSys.contains("49ers")) {
            subSys = subSys.replace("49ers", "fortyniners");
        }
        return mCon.getResources().getIdentifier(subSys, "drawable", mCon.getPackageName());
    }

    /**
     * Sets the badge's null subsystem to "root" on the badge itself. The name is not lowercased
     * here, unlike getAppIconResourceId, and an unowned badge (level 0 or lower) always gets the
     * general superfan drawable.
     */
    public int getSuperfanDrawableResourceId(Badge badge) {
        if (badge.subsystem == null) badge.subsystem = "root";
        String identifier = badge.subsystem.replaceAll(" ", "_").concat("_superfan_badge");
        if (identifier.contains("49ers")) {
            identifier = identifier.replace("49ers", "fortyniners");
        }
        if (badge.ownedLevel > 0) {
            return mCon.getResources().getIdentifier(identifier, "drawable", mCon.getPackageName());
        } else {
            return mCon.getResources().getIdentifier("general_superfan_badge", "drawable", mCon.getPackageName());
        }
    }

    /**
     * True when any badge has exactly the given type; null or empty lists give false.
     */
    public static boolean hasBadgeOfType(List<Badge> badges, String badgeType) {
        if (badges == null) return false;
        if (badges.isEmpty()) return false;
        for (Badge b : badges) {
            if (badgeType.equals(b.badgeType)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Profiles are off when the app disables them. In multi-language builds, both the app language
     * and, when foreign device locales are supported, the device language must be one of the six
     * codes below. Single-language builds always pass.
     */
    public static boolean isSupported() {
        if (ElnoVikApplication.isUserProfileDisabled()) return false;

        if (supportedLanguages == null) {
            supportedLanguages = new ArrayList<>();
            supportedLanguages.add("en");
            supportedLanguages.add("ru");
            supportedLanguages.add("fr");
            supportedLanguages.add("it");
            supportedLanguages.add("es");
            supportedLanguages.add("de");
        }
        LocaleManager lmInstance = LocaleManager.getInstance();
        if (lmInstance.isMultiLanguage()) {
            Locale defaultLocale = Locale.getDefault();
            if (lmInstance.isDeviceForeignLocaleSupported() && !supportedLanguages.contains(defaultLocale.getLanguage())) {
                return false;
            }

            String appLocale = lmInstance.getCurrentLocale().getLang();
            if (!supportedLanguages.contains(appLocale)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Rebuilds every endpoint URL from the current locale in the same way as the static
     * initializer.
     */
    public static void updateURLs() {
        URL_BASE = LocaleManager.getInstance().getCurrentLocale().getContentHost();
        URL_BASE_HTTPS = LocaleManager.getInstance().getCurrentLocale().getContentHost().replace("http", "https");
        URL_PERSONAL_ENG = URL_BASE_HTTPS + "api/" + LocaleManager.getInstance().getCurrentLocale().getSubsystem() + "/get_personal_engagements_feed.json";
        URL_PERSONAL_PROFILE = URL_BASE_HTTPS + "api/get_personal_profile.json";
        URL_PERSONAL_PROFILE_SUBSYSTEM = URL_BASE_HTTPS + "api/" + LocaleManager.getInstance().getCurrentLocale().getSubsystem() + "/get_personal_profile.json";
        URL_UPDATE_PERSONAL_PROFILE = URL_BASE_HTTPS + "api/update_personal_profile.json";
        URL_MIGRATE_USER_DATA_FROM_SUBSYS = URL_BASE_HTTPS + "api/%1$s/migrate_user_data_from_subsystem/%2$s.json";
    }

    /**
     * Gson target for the asset config. names is keyed by language code or "default", and
     * appPrimaryColors maps a subsystem to a color string for Color.parseColor.
     */
    public static class Config {
        HashMap<String, Names> names;
        HashMap<String, String> appPrimaryColors;

        public static class Names {
            /**
             * badgesTopicName maps a subsystem to its topic name, and badgesNames maps a
             * subsystem, or "default", to per-type titles.
             */
            public HashMap<String, String> badgesTopicName;
            public HashMap<String, BadgeNames> badgesNames;
        }
    }

    /**
     * Per-type badge titles for one subsystem; a null or empty field makes getBadgeName use the
     * next fallback.
     */
    private static class BadgeNames {
        String reader;
        String commenter;
        String editor;
        String superfan;
    }

    public ArrayList<Badge> getAllBadges(boolean dusty) {
        ArrayList<Badge> badges = new ArrayList<>();
        String readerType = Badge.TYPE_READER;
        String superfanType = Badge.TYPE_SUPERFAN;
        String commenterType = Badge.TYPE_COMMENTER;
        String editorType = Badge.TYPE_EDITOR;
        return badges;
    }

    /**
     * Uses the same drawable naming as getSuperfanDrawableResourceId. "Gaming Zone" becomes
     * "Gaming_Zone_superfan_badge", and the result is true only if that drawable exists.
     */
    public boolean canShowSuperfanBadge(String subsystem) {
        String identifier = subsystem.replaceAll(" ", "_").concat("_superfan_badge");
        if (identifier.contains("49ers")) {
            identifier = identifier.replace("49ers", "fortyniners");
        }
        int drawableResId = mCon.getResources().getIdentifier(identifier, "drawable", mCon.getPackageName());
        return drawableResId != 0;
    }

    public List<UserEngagement> getAllEngagements() {
        return new ArrayList<>();
    }

    /**
     * Asks the server to move a user's data from the source subsystem to the destination. The
     * preference flag is set only on a successful reply, so a failure is tried again at the next
     * construction. A missing userName field throws inside the try and is only logged.
     */
    private void migrateUserDataFromSubsystem(final String destination, final String source, final JsonObject userIdentity) {
        try {
            if (TextUtils.isEmpty(source) || TextUtils.isEmpty(destination) || userIdentity == null) {
                LOGI(TAG, "migrateUserDataFromSubsystem called with invalid args");
                return;
            }

            final String userName = userIdentity.get("userName").getAsString();
            // With destination "gaming" and source "root" the URL ends in
            // "api/gaming/migrate_user_data_from_subsystem/root.json".
            String url = String.format(URL_MIGRATE_USER_DATA_FROM_SUBSYS, destination, source);

            mClient.postDataAsync(url, userIdentity.toString(), new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    LOGI(TAG, "Error migrating user data from subsystem");
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    if (response.isSuccessful()) {
                        LOGI(TAG, "User data migrated subsystem successfully");
                        String key = getMigrationPreferencesKey(userName);
                        SharedPreference.writeBoolean(key, true);
                    }
                }
            });
        } catch (Exception e) {
            LOGI(TAG, "Error migrating user data from subsystem");
        }
    }

    /**
     * Migration runs only for gaming package names, only for a logged-in user with a non-empty
     * user name, and only if that user's done-flag is still unset.
     */
    private boolean shouldMigrateUserData() {
        // only migrate user data for gaming flavors
        if (!isGamingSystemPackage(mCon.getPackageName())) return false;

        // must be logged in and we have a username
        if (!CommentsManager.isLoggedIn()) return false;
        String userName = CommentsManager.getUserName();
        if (TextUtils.isEmpty(userName)) return false;

        // The flag is stored per user name, so every account that signs in on the device is
        // migrated once.
        return !SharedPreference.readBoolean(getMigrationPreferencesKey(userName), false);
    }

    /**
     * True only for three exact package names.
     */
    public boolean isGamingSystemPackage(String packageName) {
        return "com.briox.riversip.android.gaming.root".equals(packageName)
                || "com.briox.riversip.android.gaming.xbox".equals(packageName)
                || "com.briox.riversip.android.gaming.playstation".equals(packageName);
    }

    /**
     * With user name "u1" the key is "subsys_migrate_u1".
     */
    private String getMigrationPreferencesKey(String userName) {
        return "subsys_migrate_".concat(userName);
    }

    /**
     * The migration always moves data from "root" to "gaming", using the current session identity.
     */
    private void maybeDoUserDataMigration() {
        if (shouldMigrateUserData()) {
            String from = "root";
            String to = "gaming";
            JsonObject userIdentity = CommentsManager.getBaseJsonObject();
            migrateUserDataFromSubsystem(to, from, userIdentity);
        }
    }

    /**
     * In gaming packages only, a profile holding reader badges for both "root" and "gaming" loses
     * every root reader badge. A root reader badge on its own is kept.
     */
    private void fixGamingBadges(UserProfile profile) {
        if (!isGamingSystemPackage(mCon.getPackageName())) return;

        if (profile == null) return;
        if (profile.badges == null) return;

        boolean hasGamingReaderBadge = false;
        boolean hasRootReaderBadge = false;
        for (Badge b : profile.badges) {
            if (Badge.TYPE_READER.equals(b.badgeType)) {
                if ("root".equals(b.getSubsystem())) {
                    hasRootReaderBadge = true;
                }
                if ("gaming".equals(b.getSubsystem())) {
                    hasGamingReaderBadge = true;
                }
            }
        }

        if (hasGamingReaderBadge && hasRootReaderBadge) {
            // Removing through the iterator lets the list shrink during the loop without a
            // ConcurrentModificationException.
            Iterator<Badge> i = profile.badges.iterator();
            while (i.hasNext()) {
                Badge b = i.next();
                if (Badge.TYPE_READER.equals(b.badgeType) && "root".equals(b.getSubsystem())) {
                    i.remove();
                }
            }
        }
    }

    /**
     * Returns the followed identities of the given user, with the user name encoded for the
     * request. subscribeOn only moves the subscription to the IO scheduler, so callers choose the
     * thread they observe on.
     */
    public Observable<List<LoginIdentity>> getFollowing(LoginIdentity chosenIdentity) {
        return ElnoVikApplication.getApp(mCon).getAppComponent()
                .provideNetworkService()
                .getFollowing(chosenIdentity.networkName, CommonUtilities.encodeParam(chosenIdentity.userName))
                .subscribeOn(Schedulers.io())
                .map(response -> response.following);
    }

    /**
     * Same as getFollowing but maps the reply to its followers list.
     */
    public Observable<List<LoginIdentity>> getFollowers(LoginIdentity chosenIdentity) {
        return ElnoVikApplication.getApp(mCon).getAppComponent()
                .provideNetworkService()
                .getFollowers(chosenIdentity.networkName, CommonUtilities.encodeParam(chosenIdentity.userName))
                .subscribeOn(Schedulers.io())
                .map(response -> response.followers);

    }

    /**
     * Posts a body shaped as {"from": session identity, "to": {networkName, userName,
     * displayName}}. Only after the server succeeds is the user name added to followedUsers.
     */
    public Single<ResponseBody> followUser(final LoginIdentity chosenIdentity) {
        NetworkService networkService = ElnoVikApplication.getApp(mCon).getAppComponent()
                .provideNetworkService();

        JsonObject jsonObject = new JsonObject();

        JsonObject from = CommentsManager.getBaseJsonObject();
        JsonObject to = new JsonObject();
        to.addProperty("networkName", chosenIdentity.networkName);
        to.addProperty("userName", chosenIdentity.userName);
        to.addProperty("displayName", chosenIdentity.displayName);

        jsonObject.add("from", from);
        jsonObject.add("to", to);

        return networkService.followUser(jsonObject)
                .subscribeOn(Schedulers.io())
                .doOnSuccess(body -> followedUsers.add(chosenIdentity.userName));
    }

    /**
     * Same body as followUser; a successful reply removes the user name from followedUsers.
     */
    public Single<ResponseBody> unfollowUser(final LoginIdentity chosenIdentity) {
        NetworkService networkService = ElnoVikApplication.getApp(mCon).getAppComponent()
                .provideNetworkService();

        JsonObject jsonObject = new JsonObject();

        JsonObject from = CommentsManager.getBaseJsonObject();
        JsonObject to = new JsonObject();
        to.addProperty("networkName", chosenIdentity.networkName);
        to.addProperty("userName", chosenIdentity.userName);
        to.addProperty("displayName", chosenIdentity.displayName);

        jsonObject.add("from", from);
        jsonObject.add("to", to);

        return networkService.unfollowUser(jsonObject)
                .subscribeOn(Schedulers.io())
                .doOnSuccess(body -> followedUsers.remove(chosenIdentity.userName));
    }

    /**
     * Answers from the cached set without a network call, so the result reflects only what
     * updateFollowing and the follow calls have recorded.
     */
    public boolean isFollowingUser(LoginIdentity loginIdentity) {
        return followedUsers.contains(loginIdentity.userName);
    }

    /**
     * Loads the following list into followedUsers. retry(2) resubscribes up to twice after an
     * error, for at most three attempts. Names are only added, never cleared, so this call does
     * not remove names already in the set.
     */
    public void updateFollowing(LoginIdentity chosenLoginIdentity) {
        ElnoVikApplication.getApp(mCon).getAppComponent()
                .provideNetworkService()
                .getFollowing(chosenLoginIdentity.networkName, CommonUtilities.encodeParam(chosenLoginIdentity.userName))
                .subscribeOn(Schedulers.io())
                .retry(2)
                .subscribe(new DisposableObserver<GetFollowingFollowersResponse>() {
                    @Override
                    public void onNext(GetFollowingFollowersResponse getFollowingFollowersResponse) {
                        // A reply without a following list adds nothing.
                        if (getFollowingFollowersResponse.following != null) {
                            for (LoginIdentity loginIdentity : getFollowingFollowersResponse.following) {
                                followedUsers.add(loginIdentity.userName);
                            }
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        // After the retries run out, the error is only logged and followedUsers
                        // keeps its current contents.
                        LOGW(TAG, "Error fetching followed users");
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

}
