package com.elnovik.share;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Parcelable;
import android.text.TextUtils;

import com.elnovik.R;
import com.elnovik.connection.HTTPSConnection;
import com.elnovik.extras.ElnoVikApplication;
import com.elnovik.grow.AnalyticsManager;
import com.elnovik.grow.EventParameter;
import com.elnovik.locale.LocaleManager;
import com.elnovik.model.ElnovikConfig;
import com.elnovik.utilities.AppIndexUtils;
import com.elnovik.utilities.CommonUtilities;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds ACTION_SEND chooser intents for sharing the app or an item. Each target gets its own
 * text, so Twitter receives its own message, and a fixed set of packages is listed first.
 */
public final class ShareLogic {

    private Context context;
    /**
     * Uri to be shared when the app runs in a foreign language
     */
    private String uri;
    /**
     * Title of item to be shared
     */
    private String title;
    /**
     * Id of item, the shared URL is built from it unless the app runs in a foreign language
     */
    private long itemId;

    private ElnovikConfig config;

    /**
     * @param context context
     * @param uri     the uri to be shared when the app runs in a foreign language
     * @param title   the title to be shared
     * @param itemID  the ID to be shared, it might be 0
     */
    public ShareLogic(Context context, String uri, String title, long itemID) {
        this.context = context;
        this.uri = uri;
        this.title = title;
        this.itemId = itemID;
        config = ElnoVikApplication.getinstance().config;
    }

    /**
     * Instantiate ShareLogic with the minimum parameters and use showShareAppList to show the share dialog
     * @param context activity context
     */
    public ShareLogic(Context context) {
        // With this constructor uri and title stay null and itemId stays 0, so only
        // showShareAppList fits; the item messages would use the null title.
        this.context = context;
        config = ElnoVikApplication.getinstance().config;
    }

    private String getString(int resource, Object... formatArgs) {
        return context.getString(resource, formatArgs);
    }


    /**
     * The configured text has no placeholder. A blank line and the landing page follow it, so "Get
     * it" becomes "Get it\n \n " plus the landing page.
     */
    private String getTwitterShareAppMessage() {
        return config.getAppConfig().getTwitterAppShareMessageFormat() + "\n \n " + CommonUtilities.getLandingPage(context);

    }


    /**
     * {appURL} in the configured format is replaced by the landing page. An empty format, or a
     * replace that throws, falls back to the bare landing page.
     */
    private String getAppShareMessage() {
        String format = config.getAppConfig().getEmailAppShareMessageFormat();
        if (!TextUtils.isEmpty(format)) {
            try {
                return format.replace("{appURL}", CommonUtilities.getLandingPage(context));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return CommonUtilities.getLandingPage(context).toString();
    }

    /**
     * {itemTitle} is replaced by the title, and the item URL goes on its own line. A null title
     * makes String.replace throw, and the catch then falls back to "title url".
     */
    private String getTwitterItemShareMessage() {
        String format = config.getAppConfig().getTwitterShareMessageFormat();
        if (!TextUtils.isEmpty(format)) {
            try {
                return format.replace("{itemTitle}", title).concat("\n").concat(getURL(itemId));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return title + " " + getURL(itemId);
    }

    /**
     * Return URI to be used for sharing. If the app runs in a foreign language, return the URL for the article
     */
    private String getURL(long itemId) {
        LocaleManager localeManager = LocaleManager.getInstance();
        // The stored uri is used only when both checks hold. Otherwise the URL is derived from
        // itemId alone and uri is ignored.
        if (localeManager.isMultiLanguage() && localeManager.isForeignLanguage()) {
            return uri;
        } else {
            return AppIndexUtils.getUri(itemId).toString();
        }


    }

    /**
     * "<app>" is replaced by the app name and the URL is appended on a new line, so "Read on
     * <app>" becomes "Read on " + app name + "\n" + URL. The title appears only in the fallback.
     */
    private String getShareItemMessage() {
        String format = config.getAppConfig().getDefaultShareFormat();
        if (!TextUtils.isEmpty(format)) {
            try {
                return format.replace("<app>", context.getString(R.string.app_name)).concat("\n").concat(getURL(itemId));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return title + " " + getURL(itemId);
    }

    /**
     * Share the current app download link
     */
    public void showShareAppList() {
        // Null parameters mean no analytics event is logged and no item request is sent for an app
        // share.
        share(getString(R.string.app_name), getAppShareMessage(), getTwitterShareAppMessage(), null);
    }

    /**
     * share the uri of current item which identified by uri, title and itemId fields
     *
     * @param eventParameters The parameters to be used with analytics when the intent is shared, it can be null to skip
     *                        analytics
     */
    public void share(EventParameter... eventParameters) {

        String message = getShareItemMessage();
        String messageTwitter = getTwitterItemShareMessage();
        share(title, message, messageTwitter, eventParameters);
    }

    /**
     * @param eventParameters The parameters to be used with analytics when the intent is shared, it can be null to skip
     *                        analytics
     * @param isShareOutOfSession whether the share is logged out of session
     * @return Return the intent to be used in startActivity to show share UI
     */
    public Intent getShareItemIntent(boolean isShareOutOfSession,EventParameter... eventParameters) {
        String message = getShareItemMessage();
        String messageTwitter = getTwitterItemShareMessage();
        return getIntent(title, message, messageTwitter, eventParameters,isShareOutOfSession);
    }
    /**
     * Logs in session.
     */
    public Intent getShareItemIntent(EventParameter... eventParameters) {
        return getShareItemIntent(false,eventParameters);
    }

    /**
     * Send the share intent with android share UI
     *
     * @param title             The title of the message
     * @param message           The message to be shared to user
     * @param messageTwitter    The message to be shared through Twitter
     * @param eventParameters   The parameters to be used with analytics when the intent is shared, it can be null to skip
     *                          analytics
     */
    public void share(String title, String message, String messageTwitter, EventParameter... eventParameters) {
        Intent intent = getIntent(title, message, messageTwitter, eventParameters,false);
        context.startActivity(intent);
    }

    /**
     * @param title             The subject of the message
     * @param message           The message to be shared to user
     * @param messageTwitter    The message to be shared through Twitter
     * @param eventParameters   The parameters to be used with log
     * @param isShareOutOfSession whether the share is logged out of session
     * @return Return the intent to be used in startActivity to show share UI
     */
    public Intent getIntent(String title, String message, String messageTwitter, EventParameter[] eventParameters, boolean isShareOutOfSession) {
        // Template intent, used only to query which activities accept plain text.
        Intent it = new Intent();
        it.setAction(Intent.ACTION_SEND);
        it.setType("text/plain");

        // Calling share() with no arguments gives an empty array, which skips this block just as
        // null does. The item URI request is sent only for a non-zero itemId.
        if (eventParameters != null && eventParameters.length > 0) {
            if (itemId != 0) {
                HTTPSConnection client = new HTTPSConnection(context);
                client.putAsync(AppIndexUtils.getUri(itemId).toString());
            }
            if(isShareOutOfSession) {
                AnalyticsManager.logOutOfSession("User shared an item",eventParameters);
            }else{
                AnalyticsManager.log("User shared an item",eventParameters);
            }
        }

        List<Intent> targetIntents = new ArrayList<Intent>();
        List<ResolveInfo> resInfo = context.getPackageManager().queryIntentActivities(it, 0);
        // One explicit intent per resolved activity, so each target can carry its own EXTRA_TEXT.
        for (ResolveInfo resolveInfo : resInfo) {
            String packageName = resolveInfo.activityInfo.packageName;
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setComponent(new ComponentName(packageName, resolveInfo.activityInfo.name));
            boolean important = isImportantApp(packageName);
            intent.setType("text/plain");

            intent.putExtra(Intent.EXTRA_SUBJECT, title);

            // Twitter is matched by exact package name.
            if (TextUtils.equals(packageName, "com.twitter.android")) {
                intent.putExtra(Intent.EXTRA_TEXT, messageTwitter);
            } else {
                intent.putExtra(Intent.EXTRA_TEXT, message);
            }
            intent.setPackage(packageName);
            // Important targets are inserted at the front, so among them the last one resolved
            // ends up first.
            if (important) {
                targetIntents.add(0, intent);
            } else {
                targetIntents.add(intent);
            }
        }
        // The first intent becomes the chooser's main target. The rest are passed as
        // EXTRA_INITIAL_INTENTS.
        Intent chooser = Intent.createChooser(targetIntents.remove(0), getString(R.string.share_article_with));
        chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetIntents.toArray(new Parcelable[]{}));
        // Lets share() start the chooser from a context that is not an Activity.
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return chooser;
    }

    /**
     * Packages matched here are moved to the front of the chooser list.
     */
    private boolean isImportantApp(String packageName) {
        return (!TextUtils.isEmpty(packageName) && packageName.equals("com.twitter.android")) ||
                packageName.equals("com.facebook.katana") ||
                packageName.equals("com.facebook.orca") ||
                packageName.equals("com.whatsapp") ||
                packageName.equals("com.google.android.apps.inbox") ||
                packageName.equals("com.google.android.gm");
    }
}
