/*
 * Keeps the content locale the app is currently using, which is a language plus its content host,
 * static content host and subsystem, and builds every feed, item and notification request URL from
 * it. The singleton picks its starting locale from the saved preference, and falls back to the
 * locale that matches the app config. setLocale moves to another available locale, saves the
 * choice and, on a real change, resets the modules that depend on URLs. interceptURL rewrites
 * outgoing request URLs onto the current locale's hosts.
 */
package com.elnovik.locale;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elnovik.connection.NetworkService;
import com.elnovik.connection.ServerKeyRecoveryInterceptor;
import com.elnovik.data.DataManager;
import com.elnovik.extras.ElnoVikApplication;
import com.elnovik.extras.TagsManager;
import com.elnovik.grow.AnalyticsManager;
import com.elnovik.grow.EventParameter;
import com.elnovik.grow.massiveinvite.MassiveInviteManager;
import com.elnovik.model.ElnovikConfig;
import com.elnovik.model.Topic;
import com.elnovik.social.CommentsManager;
import com.elnovik.social.UserProfileManager;
import com.elnovik.tasks.DeleteRegistrationTaskV7;
import com.elnovik.utilities.CommonUtilities;
import com.elnovik.utilities.Constants;
import com.elnovik.utilities.LogUtils;
import com.elnovik.utilities.SharedPreference;
import com.elnovik.utilities.UrlEncoder;

import java.util.List;
import java.util.Locale;

import okhttp3.HttpUrl;
import okhttp3.Request;

/**
 * There are 2 situations on locale:
 * 1. The app supports multiple locales (for example - English, German)
 * 2. The app supports just one locale (probably English)
 * Currently we don't differentiate between those two situations. In case #2, the locale list will
 * be of 1 element
 */
@SuppressWarnings("ALL")
public class LocaleManager {

    public static final String TAG = "LocaleManager";
    /**
     * Created on first use by getInstance and never replaced afterwards.
     */
    private static LocaleManager mInstance;
    /**
     * Every URL builder reads this field, so it must be set before any of them is called; the
     * constructor always sets it.
     */
    private SourceLocale mCurrentLocale;


    public static LocaleManager getInstance() {
        if (mInstance == null) {
            mInstance = new LocaleManager();
        }
        return mInstance;
    }

    /**
     * The saved language falls back to findDefaultLang, so a first run picks the locale whose
     * hosts and subsystem match the app config.
     */
    private LocaleManager() {
        List<SourceLocale> sourceLocales = getAvailableLocales();
        //find the last locale that the user used. Assume the list is uniquely indexed by the lang.
        String currentLang = SharedPreference.readString("current_locale", findDefaultLang());
        for (SourceLocale sourceLocale : sourceLocales) {
            if (currentLang.equals(sourceLocale.getLang())) {
                LogUtils.LOGI(TAG, "Found locale " + currentLang);
                mCurrentLocale = sourceLocale;
                break;
            }
        }

        //If no locale was found, we use as a locale info from the app config
        if (mCurrentLocale == null) {
            LogUtils.LOGI(TAG, "No locale found using a default one");
            ElnovikConfig config = ElnoVikApplication.getinstance().config;
            // Used when the saved or default language is not in the list; the locale is then built
            // straight from the config's hosts and subsystem under that language.
            mCurrentLocale = new SourceLocale(currentLang, config.staticContentHost, config.contentHost, config.subsystem);
        }
    }

    public void setLocale(String locale, Context context) {
        List<SourceLocale> sourceLocales = ElnoVikApplication.getinstance().getSourceLocales();
        // The old locale is captured before the field is reassigned so the push registration can
        // still be removed from the previous host.
        SourceLocale oldLocale = mCurrentLocale;
        for (SourceLocale sourceLocale : sourceLocales) {
            if (sourceLocale.getLang().equals(locale)) {
                mCurrentLocale = sourceLocale;
                // Delete PushNotification registration in the old content host
                if (isNewLocale(sourceLocale)) {
                    // The registration is deleted on the old content host and subsystem, while the
                    // URL refresh below switches modules to the new ones.
                    new DeleteRegistrationTaskV7(context.getApplicationContext()).execute(oldLocale.getContentHost(), oldLocale.getSubsystem());
                    broadcastEvent(context);
                    updateModulesURLs();

                    AnalyticsManager.log("User changed language", new EventParameter[]{EventParameter.from("Locale", locale)});
                    AnalyticsManager.setUserProperty("Feed locale", locale);
                }
                //save to preferences
                SharedPreference.writeString("current_locale", sourceLocale.getLang());
                // If no available locale has the requested language, the loop ends without a match
                // and nothing changes, not even the saved preference.
                break;
            }
        }
    }

    private void broadcastEvent(Context context) {
        Intent intent = new Intent("event_language_changed");
        LocalBroadcastManager.getInstance(context.getApplicationContext()).sendBroadcast(intent);
    }

    private boolean isNewLocale(SourceLocale sourceLocale) {
        return !SharedPreference.readString("current_locale", findDefaultLang()).equals(sourceLocale.getLang());
    }

    private void updateModulesURLs() {
        CommentsManager.updateURLs();
        UserProfileManager.updateURLs();
        TagsManager.updateURLs();
        MassiveInviteManager.updateURLs();
        ServerKeyRecoveryInterceptor.onLocaleChanged();
        DataManager.getInstance().clear();
    }

    /**
     * HttpUrl.parse returns null for an unparseable string, which makes newBuilder throw. A
     * perspective of -1, or any value other than discussed or newest, adds no sortBy parameter.
     */
    private String addRequiredParameters(String urlString, int feedPerspective, boolean isProprietary) {
        HttpUrl.Builder builder = HttpUrl.parse(urlString).newBuilder();
        if (feedPerspective == Constants.PERSPECTIVE_DISCUESSED) {
            builder.addQueryParameter("sortBy", "discussed");
        } else if (feedPerspective == Constants.PERSPECTIVE_NEWEST) {
            builder.addQueryParameter("sortBy", "newest");
        }
        if (isProprietary) {
            builder.addQueryParameter("proprietaryContent", "1");
        }
        return builder.build().toString();
    }

    public String getAllNewsURL(int aOffset, int aLength, int aFeedPerspective) {
        String baseURL = getCurrentLocale().getStaticContentHost();
        int timePerspective = getTimePerspective(aFeedPerspective);
        // The time window is argument 5 but sits before the topic in the path. For example,
        // subsystem s, offset 0, length 20 and the newest perspective give
        // "api6/s/get_mixed_summary_global/0/<encoded All
        // Topics>/0/20.json?sortBy=newest&proprietaryContent=1".
        String retString = baseURL + String.format("api6/%1$s/get_mixed_summary_global/%5$d/%2$s/%3$d/%4$d.json", getCurrentLocale().getSubsystem(), UrlEncoder.encode("All Topics"), aOffset, aLength, timePerspective);
        return addRequiredParameters(retString, aFeedPerspective, true);
    }

    public String getMyTopicsURL(int aOffset, int aLength, int feedPerspective, List<Topic> topics) {
        int timePerspective = getTimePerspective(feedPerspective);
        String baseURL = getCurrentLocale().getStaticContentHost();
        // The topics are joined into a single path segment by CommonUtilities, and the same api6
        // route is used by getTopicURL with a single encoded topic.
        String localeDependentUrl = String.format("api6/%1$s/get_my_news_global/%5$d/%2$d/%3$s/%4$s.json", getCurrentLocale().getSubsystem(), aOffset, aLength, CommonUtilities.getMyTopicUrl(topics), timePerspective);
        String retString = baseURL + localeDependentUrl;
        return addRequiredParameters(retString, feedPerspective, true);
    }

    public String getNotificationsURL(int aOffset, int aLength) {
        String baseURL = getCurrentLocale().getStaticContentHost();
        // Unlike the feed URLs, this one gets no sort or proprietary query parameters. The length
        // goes in through %s, which still prints it as a decimal.
        return baseURL + String.format("api3/%1$s/get_notifications_summary/%2$d/%3$s.json", mCurrentLocale.getSubsystem(), aOffset, aLength);
    }

    public String getTopicURL(int aOffset, int aLength, String mSelectedTopic, int aFeedPerspective) {
        int timePerspective = getTimePerspective(aFeedPerspective);
        String baseURL = getCurrentLocale().getStaticContentHost();
        String retString = baseURL + String.format("api6/%1$s/get_my_news_global/%5$d/%2$d/%3$s/%4$s.json", mCurrentLocale.getSubsystem(), aOffset, aLength, UrlEncoder.encode(mSelectedTopic), timePerspective);
        return addRequiredParameters(retString, aFeedPerspective, true);
    }

    public String getSingleClusterURL(long itemID) {
        String urlString = String.format("%1$sapi6/%2$s/get_cluster_global/%3$d.json", getCurrentLocale().getStaticContentHost(), getCurrentLocale().getSubsystem(), itemID);
        // Passing -1 leaves out sortBy, while proprietary content is always requested.
        return addRequiredParameters(urlString, -1, true);
    }

    public SourceLocale getCurrentLocale() {
        return mCurrentLocale;
    }

    public List<SourceLocale> getAvailableLocales() {
        return ElnoVikApplication.getinstance().getSourceLocales();
    }

    public boolean isDeviceForeignLocaleSupported() {
        Locale currLocale = Locale.getDefault();

        // An English device returns false even when English is among the available locales.
        if (currLocale.getLanguage().equals(Locale.ENGLISH.getLanguage())) return false;

        for (SourceLocale locale : getAvailableLocales()) {
            if (currLocale.getLanguage().equals(locale.getLang())) {
                return true;
            }
        }
        return false;
    }

    /***
     * Tries to find the locale that matches the content host, static content host
     * and subsystem of the app config.
     *
     * @return default locale lang string or empty string if no locale was found
     */
    public String findDefaultLang() {
        String defaultLang = "";
        ElnovikConfig defaultConfig = ElnoVikApplication.getinstance().config;

        for (SourceLocale sourceLocale : getAvailableLocales()) {
            // All three of content host, static host and subsystem must match; the first locale
            // that matches wins. If none matches, the empty string is returned.
            if (sourceLocale.getContentHost().equals(defaultConfig.contentHost) &&
                    sourceLocale.getStaticContentHost().equals(defaultConfig.staticContentHost) &&
                    sourceLocale.getSubsystem().equals(defaultConfig.subsystem)) {
                defaultLang = sourceLocale.getLang();
                break;
            }
        }

        LogUtils.LOGI(TAG, "found default locale " + defaultLang);
        return defaultLang;
    }

    /**
     *
     * @return true if the app has more than one available locale
     */
    public boolean isMultiLanguage() {
        List<SourceLocale> availableLocales = getAvailableLocales();
        // A null locale list counts as single-language instead of throwing.
        return availableLocales != null && availableLocales.size() > 1;
    }

    /**
     * @return locale of the underline application, or the system locale in case some error occurs.
     */
    public Locale getAppLocale() {
        try {
            String previewLang = ElnoVikApplication.getinstance().getPreviewLocale();
            // A null preview language makes the Locale constructor throw, which the catch turns
            // into the device default locale.
            return new Locale(previewLang);
        } catch (Exception e) {
            LogUtils.LOGI(TAG, "Cant return app locale, returning default one");
        }
        return Locale.getDefault();
    }

    /**
     * @return true if the app has multiple locales and the current one is not English,
     * false otherwise
     */
    public boolean isForeignLanguage() {
        // A single-locale app is never foreign, whatever its language is.
        return isMultiLanguage() && !mCurrentLocale.getLang().equals(Locale.ENGLISH.getLanguage());
    }

    public String getItemUrl(long itemId, boolean isProprietaryContent) {
        String retString = String.format("%1$sapi3/%2$s/get_item/%3$d.json", mCurrentLocale.getStaticContentHost(), mCurrentLocale.getSubsystem(), itemId);
        // Unlike the feed URLs, the caller decides whether proprietary content is requested.
        return addRequiredParameters(retString, -1, isProprietaryContent);
    }

    public String getItemHTMLUrl(long itemId) {
        // This path uses a fixed "android" segment where the other URLs use the locale's
        // subsystem.
        return String.format("%1$sapi3/android/get_item/%2$d.html", mCurrentLocale.getStaticContentHost(), itemId);
    }

    public String getRecommendationsURL() {
        // This is built on the content host rather than the static content host, under the config
        // path.
        return String.format("%1$sconfig/%2$s/recommendations.json", mCurrentLocale.getContentHost(), mCurrentLocale.getSubsystem());
    }

    public HttpUrl interceptURL(Request req, HttpUrl intercepUrl) {
        LocaleManager localeManager = LocaleManager.getInstance();
        SourceLocale curretSourceLocal = localeManager.getCurrentLocale();
        HttpUrl currentHost;
        HttpUrl rewrittenUrl;
        String hostPathSegment;
        // Requests that carry the static host header are moved to the static content host, and all
        // others to the content host.
        if (req.header(NetworkService.HOST_NAME_STATIC_NAME) == null) {
            currentHost = HttpUrl.parse(curretSourceLocal.getContentHost());
            hostPathSegment = currentHost.pathSegments().get(0);
            // The host and first path segment are taken from the locale's host, while scheme, port
            // and the rest of the path stay as they were. For example, a content host whose path
            // is /p/ turns a request path /q/item.json into /p/item.json on the locale's host.
            rewrittenUrl = intercepUrl.newBuilder().host(currentHost.host()).encodedPath(intercepUrl.encodedPath()).setPathSegment(0, hostPathSegment).build();
        } else {
            currentHost = HttpUrl.parse(curretSourceLocal.getStaticContentHost());
            hostPathSegment = currentHost.pathSegments().get(0);
            rewrittenUrl = intercepUrl.newBuilder().host(currentHost.host()).encodedPath(intercepUrl.encodedPath()).setPathSegment(0, hostPathSegment).build();
        }
        return rewrittenUrl;
    }

    /**
     * @return time window in hours: 24 for today, 0 for newest, 168 (one week) otherwise
     */
    public int getTimePerspective(int feedPerspective) {
        // The major perspective maps to the day window and newest maps to 0. Every other value,
        // the discussed perspective included, maps to the week window.
        return feedPerspective == Constants.PERSPECTIVE_MAJOR ? Constants.PERSPECTIVE_DAY : feedPerspective == Constants.PERSPECTIVE_NEWEST ? 0 : Constants.PERSPECTIVE_WEEK;
    }
}
