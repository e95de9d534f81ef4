/*
 * Static helpers shared by the app's screens. They turn clusters, related items, comments and
 * soapbox entries into styled Spannable labels, and they open articles, videos, coverage lists and
 * profile screens through Intents. The read path runs from onRelatedItemClicked through
 * markArticleAsRead and updateRelatedItem: these write to the cluster, related-item and metadata
 * database adapters, then report the read to the server. The read-later toggles write to the same
 * adapters and send EVENT_READ_ITEM_CHANGED as a local broadcast. Several helpers read flags from
 * SharedPreference, and the text helpers call isRTL() to decide whether to wrap segments in the
 * direction marks from Constants.
 */
package com.elnovik.utilities;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.elnovik.CoverageVideoFeedActivity;
import com.elnovik.CreateUserProfileActivity;
import com.elnovik.ItemViewActivity;
import com.elnovik.R;
import com.elnovik.UserProfileActivity;
import com.elnovik.WebViewActivity;
import com.elnovik.database.ClusterDBAdapter;
import com.elnovik.database.ItemMetaDataDbAdapter;
import com.elnovik.database.RelatedItemDBAdapter;
import com.elnovik.extras.ElnoVikApplication;
import com.elnovik.features.soapbox.SoapboxEntry;
import com.elnovik.grow.AnalyticsManager;
import com.elnovik.grow.EventParameter;
import com.elnovik.locale.LocaleManager;
import com.elnovik.model.Badge;
import com.elnovik.model.Clusters;
import com.elnovik.model.Comment;
import com.elnovik.model.ItemMetadata;
import com.elnovik.model.LatestComment;
import com.elnovik.model.RelatedItems;
import com.elnovik.model.Topic;
import com.elnovik.share.ShareLogic;
import com.elnovik.social.CommentsManager;
import com.elnovik.social.UserProfileManager;
import com.elnovik.tasks.ReportItemOpenedTask;
import com.elnovik.tasks.ReportItemSharedTask;
import com.elnovik.utilities.customtabs.CustomTabActivityHelper;
import com.elnovik.video.VideoPlayerActivity;
import com.elnovik.views.NoUnderlineClickableSpan;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.regex.Matcher;

import okhttp3.HttpUrl;

public final class CommonUtilities {
    /**
     * Log tag used by the read-later toggle below and by the YouTube id extraction.
     */
    public static String TAG = "CommonUtils";

    public static void notifyShareToServer(Context context, String articleLink) {
        // Starts a new task for every call, so each share is reported separately and is not
        // batched.
        ReportItemSharedTask task = new ReportItemSharedTask(context);
        // send item share over network
        task.execute(articleLink);
    }

    public static void notifyItemWasReadToServer(Context context, String articleLink, long itemId) {
        // ReportItemOpenedTask decides from the item id whether a report goes out; when it says
        // no, nothing is sent and no task is created.
        if (ReportItemOpenedTask.canReportItem(itemId)) {
            ReportItemOpenedTask task = new ReportItemOpenedTask(context);

            // send item status read over network
            task.execute(articleLink);
        }
    }

    /**
     * Converts a value given in dp into whole pixels for the current display, rounding to the
     * nearest integer: 20 dp at a density of 2.0 gives 40 px. The name says dp, but the result is
     * pixels.
     */
    public static int getSizeInDp(Context mContext, int size) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, size, mContext.getResources().getDisplayMetrics()));
    }


    /**
     * Same conversion as getSizeInDp, but with the SP unit, so the user's font scaling also
     * affects the pixel result.
     */
    public static int getSizeInSp(Context mContext, int size) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, size, mContext.getResources().getDisplayMetrics()));
    }


    /**
     * Returns a value in the closed range from min to max, both ends included.
     */
    public static int randInt(int min, int max) {
        Random rand = new Random();
        // Random.nextInt(n) yields 0..n-1, so adding min shifts the range. For min 1 and max 3,
        // nextInt(3) gives 0..2, and adding 1 gives 1..3. If max is below min the bound is not
        // positive and nextInt throws IllegalArgumentException.
        return rand.nextInt((max - min) + 1) + min;
    }

    public static Spannable getCommentsCountText(Context context, LatestComment latestComment) {
        // The count comes from the cluster's highest comment total, not from the length of a list.
        String maxComments = String.valueOf(latestComment.getMaxCommentsInCluster());
        String finalText = maxComments + "\n" + context.getString(R.string.comments);

        Spannable spannableText = new SpannableString(finalText);
        // Only the digits, which run from 0 to maxComments.length(), are drawn at twice the size.
        // For a count of 12 the text is "12\n" plus the comments label, and the span covers
        // indexes 0 to 2.
        spannableText.setSpan(new RelativeSizeSpan(2f), 0, maxComments.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        return spannableText;
    }

    /**
     * Builds the source label for a cluster. A state of 1 takes the short "+ n" form; any other
     * state takes the worded "and n others" form. In both forms n is getMaxItemsCount() - 1.
     */
    public static String getSourcesString(Context context, Clusters cluster, int state) {
        String finalText;
        if (state == 1) {
            finalText = getSourcesStringCollapsed(cluster);
        } else {
            boolean isRtl = isRTL();
            StringBuilder sb = new StringBuilder();
            if (isRtl) {
                sb.append(Constants.RLM);
            }
            // The source name becomes part of a String.format pattern, so a literal % is doubled
            // to stop it from being read as a format token. For example, "A 50% B" goes in as "A
            // 50%% B" and comes out of format as "A 50% B".
            sb.append(String.valueOf(cluster.getShowedItem().getAssociatedSource()).replace("%", "%%"));
            if (cluster.getMaxItemsCount() > 1) {
                String and = context.getString(R.string.and);

                // With exactly two items the singular wording is used. In RTL the number is
                // written with the "one" string instead of %d; String.format ignores the unused
                // argument.
                if (cluster.getMaxItemsCount() == 2) {
                    String other = context.getString(R.string.other);
                    String keyword = context.getString(R.string.one);
                    if (isRtl) {
                        sb.append(Constants.RLM_STRING);
                        sb.append(" " + and + " " + other + " " + keyword);
                        sb.append(Constants.PDF_STRING);
                    } else {
                        // For two items in LTR this yields, for example, "Source and %d other",
                        // which format turns into "Source and 1 other".
                        sb.append(" " + and + " %d " + other);
                    }
                } else {
                    // Three or more items: for a count of 4 the result reads "Source and 3
                    // others", and in RTL the "and %d" segment is wrapped in the RTL markers.
                    if (isRtl) {
                        sb.append(Constants.RLM_STRING);
                        sb.append(" " + and + " %d");
                        sb.append(Constants.PDF_STRING);
                    } else {
                        sb.append(" " + and + " %d");
                    }
                    sb.append(" " + context.getString(R.string.others));
                }
            }

            String srcLabel = sb.toString();
            // A count of 1 leaves no placeholder in the pattern, so the 0 argument is ignored and
            // only the source name remains.
            finalText = String.format(srcLabel, cluster.getMaxItemsCount() - 1);
        }
        return finalText;
    }

    public static String getSourcesStringCollapsed(Clusters cluster) {
        StringBuilder sb = new StringBuilder();
        // The % sign is doubled for the same reason as in getSourcesString, because the result
        // becomes a format pattern.
        sb.append(String.valueOf(cluster.getShowedItem().getAssociatedSource()).replace("%", "%%"));
        if (cluster.getMaxItemsCount() > 1) {
            // For a count of 3 the label becomes "Source + 2". For a single item no suffix is
            // added.
            sb.append(" + %d");
        }

        String srcLabel = sb.toString();
        String finalText = String.format(srcLabel, cluster.getMaxItemsCount() - 1);
        // In RTL the whole collapsed label is wrapped once by toRTL; the segments are not marked
        // one by one.
        if (isRTL())
            return toRTL(finalText);
        else
            return finalText;
    }

    /**
     * Wraps the text in the RTL start and end markers, but only when the app is RTL; otherwise the
     * text is returned unchanged.
     */
    public static String safeMark(String text) {
        if (isRTL()) return Constants.RLM_STRING.concat(text).concat(Constants.PDF_STRING);
        return text;
    }

    /**
     * Prepends the given mark and always closes with PDF_STRING, so every marked segment ends its
     * own embedding.
     */
    public static String markAs(String text, String mark) {
        return mark.concat(text).concat(Constants.PDF_STRING);
    }

    /**
     * Produces "source • time". With header set to true, only the item's own source is shown;
     * otherwise the cluster's source summary from getSourcesString is used, with the given state.
     */
    public static Spannable getMetadataText(Context context, boolean header, RelatedItems relatedItems,
                                            int accentColor, int timeStampColor, int state) {
        String srcName;

        boolean isRtl = isRTL();

        String publicationTime = "  \u2022  " + DateTimeUtil.getFormattedTime(relatedItems.getPublicationDate());

        if (header) {
            srcName = relatedItems.getAssociatedSource();
        } else {
            srcName = getSourcesString(context, relatedItems.clusters, state);
        }

        // The markers are added before the span offsets are computed, so in RTL each colour span
        // also covers its own markers.
        if (isRtl) {
            publicationTime = Constants.RLM_STRING + publicationTime + Constants.PDF_STRING;
            srcName = Constants.RLM_STRING + srcName + Constants.PDF_STRING;
        }

        String finalString = srcName + publicationTime;
        Spannable spannableResult = new SpannableString(finalString);
        // The accent colour covers exactly the source part, and the timestamp colour starts at
        // srcName.length(), so the two spans touch without overlapping.
        spannableResult.setSpan(new ForegroundColorSpan(accentColor), 0, srcName.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        spannableResult.setSpan(new ForegroundColorSpan(timeStampColor), srcName.length(), srcName.length() + publicationTime.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

        return spannableResult;
    }


    /**
     * Builds the soapbox header in this order: bold, coloured and clickable display name; a space;
     * an optional badge image framed by spaces; then the coloured timestamp. Every piece is marked
     * LRM or RLM according to isRTL().
     */
    public static Spannable getSoapboxMetadata(final SoapboxEntry model, final Context context) {
        String dName;
        // A missing or empty display name becomes "". The name span is still created, and it
        // covers only the direction markers.
        if (!TextUtils.isEmpty(model.displayName)) {
            dName = model.displayName;
        } else dName = "";

        String publicationTime = " \u2022  " + DateTimeUtil.getFormattedTime(model.postTime);

        if (isRTL()) {
            dName = markAs(dName, Constants.RLM_STRING);
            publicationTime = markAs(publicationTime, Constants.RLM_STRING);
        } else {
            dName = markAs(dName, Constants.LRM_STRING);
            publicationTime = markAs(publicationTime, Constants.LRM_STRING);
        }

        Drawable profileBadge = null;
        // A badge drawable is fetched only when profiles are supported and the entry has at least
        // one badge. Otherwise no badge slot is added below.
        if (UserProfileManager.isSupported() && model.badges != null && !model.badges.isEmpty()) {
            profileBadge = UserProfileManager.getInstance(context).getCommentBadgeDrawable(model.badges);

        }
        // These two flags are computed now and captured by the click span. They reflect the state
        // at build time, not at click time.
        final boolean canClickDisplayName = UserProfileManager.hasBadgeOfType(model.badges, Badge.TYPE_READER);
        final boolean isHeaderCurrentUser = CommentsManager.isCurrentUser(model.authorNetworkID);

        int displayNameColor = ContextCompat.getColor(context, R.color.comment_metadata_display_name);
        int dateStampColor = ContextCompat.getColor(context, R.color.comment_metadata_time);

        SpannableStringBuilder contentsString = new SpannableStringBuilder();

        int headerStartIdx = contentsString.length();
        contentsString.append(dName);
        contentsString.setSpan(new StyleSpan(Typeface.BOLD),
                headerStartIdx,
                contentsString.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        contentsString.setSpan(new ForegroundColorSpan(displayNameColor),
                headerStartIdx,
                contentsString.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // The clickable span is set from 0 to the current length, which at this point is only the
        // marked display name. Text appended later is not clickable.
        contentsString.setSpan(new NoUnderlineClickableSpan() {
            @Override
            public void onClick(View widget) {
                if (!UserProfileManager.isSupported()) return;
                // The profile opens when the author has a reader badge or is the signed-in user.
                // Any other author gets the no-profile dialog.
                if (canClickDisplayName || isHeaderCurrentUser) {
                    Intent upIntent = generateUserProfileIntent(context, model);
                    context.startActivity(upIntent);
                } else {
                    createAndShowNoProfileDialog(context);
                }
            }
        }, 0, contentsString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);


        // Separates the name from what follows whether or not a badge is present.
        contentsString.append(" ");
        if (profileBadge != null) {
            contentsString.append(" ");
            int badgeIdx = contentsString.length();
            // The ImageSpan replaces exactly one character, from badgeIdx to the new length, so
            // the badge takes the place of this single space.
            contentsString.append(" "); // a space to be substituted by the span that carries profileBadge
            int dimPx = getSizeInDp(context, 20);
            // The badge is sized to a 20 dp square in pixels; the ImageSpan uses these bounds when
            // drawing it.
            profileBadge.setBounds(0, 0, dimPx, dimPx);
            contentsString.setSpan(new ImageSpan(profileBadge, ImageSpan.ALIGN_BASELINE),
                    badgeIdx,
                    contentsString.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            contentsString.append(" ");
        }

        // The timestamp start is read after the optional badge, so its colour span never covers
        // the badge slot.
        int timestampStartIdx = contentsString.length();
        contentsString.append(publicationTime);

        contentsString.setSpan(new ForegroundColorSpan(dateStampColor),
                timestampStartIdx,
                contentsString.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        return contentsString;
    }


    /**
     * Same layout as getSoapboxMetadata, plus an optional " > parent name" segment before the
     * timestamp for replies. The reply segment has its own bold style, colour and click target,
     * which point at the parent comment's author.
     */
    public static Spannable getCommentMetadataText(final Comment comment, final Context context) {
        String publicationTime = " \u2022  " + DateTimeUtil.getFormattedTime(comment.getTime());
        String dName = comment.getDisplayName();

        String replyName;
        if (comment.isReply()) {
            // This calls getParent() on every reply, so a comment reporting isReply() must have a
            // non-null parent.
            replyName = " > ".concat(comment.getParent().getDisplayName());
        } else {
            replyName = "";
        }

        if (isRTL()) {
            dName = markAs(dName, Constants.RLM_STRING);
            publicationTime = markAs(publicationTime, Constants.RLM_STRING);
            replyName = markAs(replyName, Constants.RLM_STRING);
        } else {
            dName = markAs(dName, Constants.LRM_STRING);
            publicationTime = markAs(publicationTime, Constants.LRM_STRING);
            replyName = markAs(replyName, Constants.LRM_STRING);
        }

        Drawable profileBadge = null;
        if (UserProfileManager.isSupported() && comment.badges != null && !comment.badges.isEmpty()) {
            profileBadge = UserProfileManager.getInstance(context).getCommentBadgeDrawable(comment.badges);
        }
        // The header name is clickable through to a profile only with a reader badge. Unlike the
        // soapbox header, being the current user does not count here.
        final boolean commenterHeaderHasProfile = UserProfileManager.hasBadgeOfType(comment.badges, Badge.TYPE_READER);
        // The parent's badges are checked only when a parent exists; otherwise the flag is false.
        final boolean commenterReplyHasProfile = comment.getParent() != null && UserProfileManager.hasBadgeOfType(comment.getParent().badges, Badge.TYPE_READER);

        int displayNameColor = ContextCompat.getColor(context, R.color.comment_metadata_display_name);
        int dateStampColor = ContextCompat.getColor(context, R.color.comment_metadata_time);

        SpannableStringBuilder contentsString = new SpannableStringBuilder();

        int headerStartIdx = contentsString.length();
        contentsString.append(dName);
        contentsString.setSpan(new StyleSpan(Typeface.BOLD),
                headerStartIdx,
                contentsString.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        contentsString.setSpan(new ForegroundColorSpan(displayNameColor),
                headerStartIdx,
                contentsString.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        contentsString.setSpan(new NoUnderlineClickableSpan() {
            @Override
            public void onClick(View widget) {
                if (!UserProfileManager.isSupported()) return;
                if (commenterHeaderHasProfile) {
                    Intent upIntent = generateUserProfileIntent(context, comment);
                    context.startActivity(upIntent);
                } else {
                    createAndShowNoProfileDialog(context);
                }
            }
        }, 0, contentsString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);


        contentsString.append(" ");
        if (profileBadge != null) {
            contentsString.append(" ");
            int badgeIdx = contentsString.length();
            contentsString.append(" "); // a space to be substituted by the span that carries profileBadge
            int dimPx = getSizeInDp(context, 20);
            profileBadge.setBounds(0, 0, dimPx, dimPx);
            contentsString.setSpan(new ImageSpan(profileBadge, ImageSpan.ALIGN_BASELINE),
                    badgeIdx,
                    contentsString.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            contentsString.append(" ");
        }

        // Adds the reply target only when the comment has a parent. Its clickable span starts at
        // replyNameStartIdx, so it never overlaps the header name span.
        if (!TextUtils.isEmpty(replyName) && comment.getParent() != null) {
            int replyNameStartIdx = contentsString.length();
            contentsString.append(replyName);
            contentsString.setSpan(new StyleSpan(Typeface.BOLD),
                    replyNameStartIdx,
                    contentsString.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            contentsString.setSpan(new ForegroundColorSpan(displayNameColor),
                    replyNameStartIdx,
                    contentsString.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            contentsString.setSpan(new NoUnderlineClickableSpan() {
                @Override
                public void onClick(View widget) {
                    if (!UserProfileManager.isSupported()) return;
                    if (commenterReplyHasProfile) {
                        Intent upIntent = generateUserProfileIntent(context, comment.getParent());
                        context.startActivity(upIntent);
                    } else {
                        createAndShowNoProfileDialog(context);
                    }
                }
            }, replyNameStartIdx, contentsString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            // Keeps a space between the reply segment and the timestamp.
            contentsString.append(" ");
        }

        int timestampStartIdx = contentsString.length();
        contentsString.append(publicationTime);

        contentsString.setSpan(new ForegroundColorSpan(dateStampColor),
                timestampStartIdx,
                contentsString.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        return contentsString;
    }

    /**
     * Shows a one-button dialog saying the user has no profile. The OK button only dismisses it.
     */
    private static void createAndShowNoProfileDialog(Context context) {
        new AlertDialog.Builder(context)
                .setPositiveButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setMessage(R.string.no_profile)
                .create()
                .show();
    }

    /**
     * Converts pixels to SP by dividing by scaledDensity: 30 px at a scaledDensity of 1.5 gives
     * 20.
     */
    public static float pixelsToSp(Context context, float px) {
        float scaledDensity = context.getResources().getDisplayMetrics().scaledDensity;
        return px / scaledDensity;
    }

    /**
     * Reverses the array in place by swapping from both ends toward the middle. For [1,2,3] it
     * swaps indexes 0 and 2 and leaves the middle element alone. Arrays of length 0 or 1 are left
     * unchanged because the loop never runs.
     */
    public static void reverse(long[] array) {
        int i = 0;
        int j = array.length - 1;
        long tmp;
        while (j > i) {
            tmp = array[j];
            array[j] = array[i];
            array[i] = tmp;
            j--;
            i++;
        }
    }

    /**
     * Generic version of the in-place two-pointer reverse for object arrays.
     */
    public static <T> void reverse(T[] array) {
        int i = 0;
        int j = array.length - 1;
        T tmp;
        while (j > i) {
            tmp = array[j];
            array[j] = array[i];
            array[i] = tmp;
            j--;
            i++;
        }
    }

    /**
     * int version of the same in-place reverse.
     */
    public static void reverse(int[] array) {
        int i = 0;
        int j = array.length - 1;
        int tmp;
        while (j > i) {
            tmp = array[j];
            array[j] = array[i];
            array[i] = tmp;
            j--;
            i++;
        }
    }

    /**
     * Opens the item's page only when a network is available. The externalBrowserEnabled
     * preference picks the system browser; otherwise the in-app WebViewActivity is used, receiving
     * title, uri and source as extras.
     */
    public static void redirectToSite(RelatedItems item, Context context) {
        if (NetworkUtil.isNetworkAvailable(context)) {
            Intent intent;
            if (SharedPreference.readBoolean("externalBrowserEnabled", false)) {
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(item.getUri()));
            } else {
                intent = new Intent(context, WebViewActivity.class);
                intent.putExtra("title", item.getTitle());
                intent.putExtra("uri", item.getUri());
                intent.putExtra("associatedSource", item.getAssociatedSource());
            }
            AnalyticsManager.log("Item opened from summary view directly redirect to site", EventParameter.from("Source", item.associatedSource));

            context.startActivity(intent);
        } else {
            Toast.makeText(context, context.getString(R.string.check_internet_connection_), Toast.LENGTH_LONG).show();
            AnalyticsManager.log("Network error reported");
        }
    }

    /**
     * Hands the item's URL, title and id to ShareLogic. The analytics parameters record whether
     * the item is a video and where the share came from.
     */
    public static void shareArticle(Context mContext, RelatedItems relatedItems, String shareLocation) {
        String strUrl = relatedItems.getUri();
        String strTitle = relatedItems.getTitle();
        String strAssoSource = relatedItems.getAssociatedSource();

        String[] articleInfo = {strTitle, strUrl, strAssoSource};
        AnalyticsManager.log("User tapped the 'share' button in the summary view");
        // The item type depends on the photo type: VIDEO maps to "Video", and every other type
        // counts as "Article".
        EventParameter param1 = EventParameter.from("Item type", relatedItems.getPhoto().getType() == ImageViewAspectRatioUtil.VIDEO ? "Video" : "Article");
        EventParameter param2 = EventParameter.from("Shared from", shareLocation);

        // articleInfo holds title, URL and source, so index 1 is the URL and index 0 is the title.
        new ShareLogic(mContext, articleInfo[1], articleInfo[0], relatedItems.itemID)
                .share(param1, param2);
    }

    /**
     * With externalBrowserEnabled set, the URL opens in whatever handles ACTION_VIEW. Otherwise
     * the context is cast to Activity for the custom-tab helper, so a caller that is not an
     * Activity would fail with ClassCastException on that path.
     */
    public static void readArticle(final Context mContext, final String strUrl) {
        if (SharedPreference.readBoolean("externalBrowserEnabled", false)) {
            mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(strUrl)));
        } else {
            CustomTabActivityHelper.readArticle((Activity) mContext, strUrl);
            AnalyticsManager.log("Item opened in web view");
        }
    }

    /**
     * Same routing as the URL overload, but the whole item goes to the custom-tab helper. The same
     * Activity requirement applies.
     */
    public static void readArticle(final Context mContext, RelatedItems item) {
        if (SharedPreference.readBoolean("externalBrowserEnabled", false)) {
            mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(item.getUri())));
        } else {
            CustomTabActivityHelper.readArticle((Activity) mContext, item);
            AnalyticsManager.log("Item opened in web view");
        }
    }

    /**
     * Builds but does not start the intent; the caller launches it. The cluster id and its shown
     * item's id go in as extras, and bundle_key_is_video is set explicitly in both branches.
     */
    public static Intent goToMoreCoverage(Context mContext, boolean forVideo, Clusters clusters) {
        Intent startCoverageIntent = new Intent(mContext, CoverageVideoFeedActivity.class);
        startCoverageIntent.putExtra("bundle_cluster_id", clusters.getId());
        startCoverageIntent.putExtra("bundle_rel_item_id", clusters.getShowedItem().getItemID());
        if (forVideo) {
            startCoverageIntent.putExtra("bundle_key_is_video", true);
            AnalyticsManager.log("User tapped on the videos button");
        } else {
            AnalyticsManager.log("User tapped on more coverage");
            startCoverageIntent.putExtra("bundle_key_is_video", false);
        }
        return startCoverageIntent;
    }

    /**
     * The analytics event is logged even when strVideo is null, but the player starts only when a
     * URL was given.
     */
    public static void playVideo(Context mContext, String strVideo) {
        Intent intent = new Intent(mContext, VideoPlayerActivity.class);
        AnalyticsManager.log("Video item opened");
        if (strVideo != null) {
            intent.putExtra("VIDEO_URL", strVideo);
            mContext.startActivity(intent);
        }
    }

    /**
     * Marks the item's cluster and the item itself as read. A null item or a null cluster is
     * logged to Crashlytics and stops the call with no changes made.
     */
    public static void markArticleAsRead(Context mContext, RelatedItems relatedItems) {
        if (relatedItems == null) {
            FirebaseCrashlytics.getInstance().log("relatedItem is null while marking article as read");
            return;
        }

        if (relatedItems.clusters == null) {
            FirebaseCrashlytics.getInstance().log("cluster is null while marking article as read");
            return;
        }

        Clusters cluster = relatedItems.clusters;
        // The cluster row is written only on the transition from unread to read, so repeated opens
        // do not rewrite it.
        if (!cluster.isClusterRead()) {
            cluster.setClusterRead(true);
            ClusterDBAdapter.getInstance(mContext).updateCluster(cluster.getClusterID());
        }

        updateRelatedItem(mContext, cluster.getClusterID(), relatedItems);
    }

    /**
     * Acts once per item. If the item is already marked read, nothing is stored or reported again.
     */
    private static void updateRelatedItem(Context mContext, long clusterID, RelatedItems relatedItems) {
        if (relatedItems == null) {
            FirebaseCrashlytics.getInstance().log("relatedItem is null with cluster id " + clusterID);
            return;
        }

        if (!relatedItems.isSourceRead()) {
            // The in-memory flag is set before the database update, so the adapter writes the item
            // with its read state.
            relatedItems.setSourceRead(true);

            RelatedItemDBAdapter.getInstance(mContext).updateRelatedItem(relatedItems);

            notifyItemWasReadToServer(mContext, relatedItems.getUri(), relatedItems.itemID);

            // Stores a metadata row for the read with the cluster id, the item id, its current
            // read-later state and the current locale's language.
            ItemMetadata metadata = new ItemMetadata();
            metadata.setClusterID(clusterID);
            metadata.setItemId(relatedItems.getItemID());
            metadata.setRead(true);
            metadata.setReadLater(relatedItems.isReadLater());
            metadata.setLocale(LocaleManager.getInstance().getCurrentLocale().getLang());
            ItemMetaDataDbAdapter.getInstance(mContext).addReadItem(metadata, false);
        }
    }

    /**
     * Marks the item as saved for later. No cluster id is set on the metadata here, and the
     * cluster's own read-later flag is left alone.
     */
    public static void saveReadLater(Context mContext, RelatedItems relatedItems) {
        ItemMetadata metadata = new ItemMetadata();
        metadata.setItemId(relatedItems.getItemID());
        metadata.setLocale(LocaleManager.getInstance().getCurrentLocale().getLang());
        metadata.setReadLater(true);
        relatedItems.setReadLater(true);
        RelatedItemDBAdapter.getInstance(mContext).updateRelatedItem(relatedItems);
        ItemMetaDataDbAdapter.getInstance(mContext).addReadItem(metadata, true);

        // Local broadcast carrying the item id, so listeners in the same process can refresh this
        // item.
        Intent intent = new Intent("EVENT_READ_ITEM_CHANGED");
        intent.putExtra("itemID", relatedItems.itemID);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    /**
     * Toggles read later. readLater is the item's current state: true means "unsave" and false
     * means "save". Item, cluster and metadata are written in both cases, and the metadata always
     * records the item as unread.
     */
    public static void saveReadLater(Context mContext, boolean readLater, RelatedItems relatedItems) {
        ItemMetadata metadata = new ItemMetadata();
        Clusters cluster = relatedItems.clusters;
        metadata.setClusterID(cluster.clusterID);
        metadata.setItemId(relatedItems.getItemID());
        metadata.setRead(false);
        metadata.setLocale(LocaleManager.getInstance().getCurrentLocale().getLang());
        if (readLater) {
            metadata.setReadLater(false);
            // The item's flag is cleared before readLaterCount() is consulted. The cluster keeps
            // its read-later flag unless that count comes back as 0.
            relatedItems.setReadLater(false);
            LogUtils.LOGI(TAG, "Number of read later items " + cluster.readLaterCount());
            if (cluster.readLaterCount() == 0) {
                cluster.setReadLater(false);
            }
        } else {
            relatedItems.setReadLater(true);
            metadata.setReadLater(true);
            // Saving any single item marks the whole cluster as read later.
            cluster.setReadLater(true);
            AnalyticsManager.log("Used saved an item", EventParameter.from("Source", relatedItems.associatedSource), EventParameter.from("Primary topic of item", cluster.getTopicName()));
        }

        RelatedItemDBAdapter.getInstance(mContext).updateRelatedItem(relatedItems);
        ClusterDBAdapter.getInstance(mContext).updateCluster(relatedItems.clusters);
        ItemMetaDataDbAdapter.getInstance(mContext).addReadItem(metadata, true);

        Intent intent = new Intent("EVENT_READ_ITEM_CHANGED");
        intent.putExtra("itemID", relatedItems.itemID);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    /**
     * Returns the installed versionCode. A missing package is rethrown as an unchecked
     * RuntimeException, so callers never see the checked exception.
     */
    public static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * Returns versionName and wraps a missing package the same way getAppVersion does.
     */
    public static String getAppVersionName(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {

            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * Linear scan that keeps the last matching index. For 5 in [3,5,5] it returns 2. When there is
     * no match it returns 0, which cannot be told apart from a match at the first slot.
     */
    public static int getIndex(int val, int[] order) {
        int size = order.length;
        int res = 0;
        for (int i = 0; i < size; i++) {
            if (val == order[i]) {
                res = i;
            }
        }
        return res;
    }

    /**
     * Returns the stored registration id, or "" when none is stored or when it was stored under a
     * different app version.
     */
    public static String getRegistrationId(Context context) {
        String regid = SharedPreference.readString("gcm_reg_id", "");
        if (regid.isEmpty()) {
            LogUtils.LOGI("GCM", "Registration not found.");
            return "";
        }
        // Check if app was updated; if so, it must clear the registration ID
        // since the existing regID is not guaranteed to work with the new
        // app version.
        int registeredVersion = SharedPreference.readInteger("registered_app_ver", Integer.MIN_VALUE);
        int currentVersion = getAppVersion(context);
        if (registeredVersion != currentVersion) {
            LogUtils.LOGI("GCM", "App version changed.");
            return "";
        }
        return regid;
    }

    /**
     * long version of getIndex: the last match wins and no match gives 0. startItemViewActivity
     * uses it to find the clicked item's position.
     */
    public static int getIndex(long val, long[] order) {
        int size = order.length;
        int res = 0;
        for (int i = 0; i < size; i++) {
            if (val == order[i]) {
                res = i;
            }
        }
        return res;
    }

    /**
     * Sorts the topic names without regard to case, encodes each one and joins them with "/". For
     * example "sports" and "Arts" give "Arts/sports" (after encoding), and an empty list gives "".
     */
    public static String getMyTopicUrl(List<Topic> mTopicList) {
        String finalUrl = "";
        List<String> topicNames = new ArrayList<>();
        for (Topic topic : mTopicList) {
            topicNames.add(topic.getTopicName());
        }

        Collections.sort(topicNames, new Comparator<String>() {
            public int compare(String x, String y) {
                return x.compareToIgnoreCase(y);
            }
        });

        int size = topicNames.size();
        for (int i = 0; i < size; i++) {
            finalUrl = finalUrl + UrlEncoder.encode(topicNames.get(i));
            // A separator is added only between names, so the result has no leading or trailing
            // slash.
            if (i < size - 1) {
                finalUrl += "/";
            }
        }
        return finalUrl;
    }

    /**
     * Wraps the message in Constants.RLM and PDF_STRING. Note that this uses RLM, not RLM_STRING
     * as the other wrappers do.
     */
    public static String toRTL(String msg) {
        StringBuilder sb = new StringBuilder();
        sb.append(Constants.RLM);
        sb.append(msg);
        sb.append(Constants.PDF_STRING);
        return sb.toString();
    }

    /**
     * The layout direction for every text helper here comes only from
     * ElnoVikApplication.isHebrewApp().
     */
    public static boolean isRTL() {
        return ElnoVikApplication.isHebrewApp();
    }

    public static boolean isActivityDestroyed(Activity activity) {
        // Activity.isDestroyed() exists only from API 17, so older releases always report not
        // destroyed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return activity.isDestroyed();
        } else return false;
    }

    /**
     * Collects the itemID of every related item, in list order. A null cluster or a null item list
     * gives Collections.emptyList(), which cannot be changed, so callers must not add to it.
     */
    public static java.util.List<Long> generateItemsIds(Clusters cluster) {
        if (cluster == null || cluster.getRelatedItems() == null) {
            return Collections.emptyList();
        }
        final List<RelatedItems> relatedItems = cluster.getRelatedItems();
        List<Long> result = new ArrayList<>(relatedItems.size());
        for (int i = 0; i < relatedItems.size(); i++) {
            result.add(relatedItems.get(i).itemID);
        }
        return result;
    }

    /**
     * Returns a new array holding all of a followed by all of b. Neither input may be null.
     */
    public static long[] concatArrays(long[] a, long[] b) {
        int aLen = a.length;
        int bLen = b.length;
        long[] c = new long[aLen + bLen];
        System.arraycopy(a, 0, c, 0, aLen);
        System.arraycopy(b, 0, c, aLen, bLen);
        return c;
    }


    /**
     * Routes through the four-argument overload, so the analytics event is logged with "From" set
     * to "Comments" even for soapbox entries.
     */
    public static Intent generateUserProfileIntent(Context mContext, SoapboxEntry item) {
        return generateUserProfileIntent(mContext, item.authorNetworkID, item.authorNetwork, item.displayName);
    }

    public static Intent generateUserProfileIntent(Context mContext, Comment comment) {
        return generateUserProfileIntent(mContext, comment.getAuthorNetworkID(), comment.getAuthorNetwork(), comment.getDisplayName());
    }

    /**
     * Puts the user id, network and display name into the profile intent and logs whether that id
     * belongs to the signed-in user. The intent is returned, not started.
     */
    public static Intent generateUserProfileIntent(Context mContext, String id, String network, String displayName) {
        Intent upIntent = new Intent(mContext, UserProfileActivity.class);
        upIntent.putExtra("bundle_username", id);
        upIntent.putExtra("bundle_network_name", network);
        upIntent.putExtra("bundle_display_name", displayName);
        boolean isCurrentUser = CommentsManager.isCurrentUser(id);
        AnalyticsManager.log("User profile opened", EventParameter.from("From", "Comments"), EventParameter.from("Self", isCurrentUser));
        return upIntent;
    }

    /**
     * Opens the signed-in user's own profile once the seen_up_tut flag is set. Otherwise the flag
     * is set and the profile creation screen is returned. A logged-in user who has not yet seen it
     * therefore goes to creation first and to the profile on the next call.
     */
    public static Intent generateUserProfileIntent(Activity didAuthActivity) {
        boolean isUserLoggedIn = CommentsManager.isLoggedIn();

        Intent upIntent;

        CommentsManager.getInstance(didAuthActivity);

        CommentsManager.isLoggedInAnonymously();

        if (SharedPreference.readBoolean("seen_up_tut", false) && isUserLoggedIn) {
            upIntent = new Intent(didAuthActivity, UserProfileActivity.class);
            upIntent.putExtra("bundle_display_name", CommentsManager.getCurrentDisplayName());
            upIntent.putExtra("bundle_username", CommentsManager.getUserName());
            upIntent.putExtra("bundle_network_name", CommentsManager.getNetworkName());
            // This overload also passes the server key, which the comment-based overloads do not.
            upIntent.putExtra("bundle_server_key", CommentsManager.getServerKey());
            boolean isCurrentUser = CommentsManager.isCurrentUser(CommentsManager.getUserName());
            AnalyticsManager.log("User profile opened", EventParameter.from("From", "Summary"), EventParameter.from("Self", isCurrentUser));
        } else {
            SharedPreference.writeBoolean("seen_up_tut", true);
            upIntent = new Intent(didAuthActivity, CreateUserProfileActivity.class);
        }

        return upIntent;
    }

    /**
     * Reads Settings.Secure.ANDROID_ID through the context's content resolver.
     */
    public static String getAndroidUniqueID(Context mContext) {
        return Settings.Secure.getString(mContext.getContentResolver(),
                Settings.Secure.ANDROID_ID);
    }

    public static String getShortAppName(Context mContext) {
        String appName = mContext.getResources().getString(R.string.app_name);
        // Removes every " News" substring from the app name, so a name that lacks it is returned
        // unchanged.
        return appName.replace(" News", "");
    }

    /**
     * Changes only the left and right padding and keeps the existing top and bottom values.
     */
    public static void setSidePadding(View v, int sidePadding) {
        v.setPadding(sidePadding, v.getPaddingTop(), sidePadding, v.getPaddingBottom());
    }

    public static String getAppURL(Context context) {
        // Builds a store details link for this package with %1$s, the first format argument.
        return String.format("https://market.android.com/details?id=%1$s", context.getPackageName());
    }


    /**
     * Prefers the landing URL from the app config. When that is empty, it falls back to the value
     * stored under IOS_CONFIG_LADNING_PAGE, or "" if nothing is stored.
     */
    public static CharSequence getLandingPage(Context context) {
        final String configLandingPageURL = ((ElnoVikApplication) context.getApplicationContext()).getAppConfig().getAppURL();
        if (TextUtils.isEmpty(configLandingPageURL)) {
            return SharedPreference.readString("IOS_CONFIG_LADNING_PAGE", "");
        } else {
            return configLandingPageURL;
        }
    }


    /**
     * Reads an asset as UTF-8 text in one buffer sized by available(). If opening or reading
     * throws IOException, the trace is printed and null is returned.
     */
    public static String loadFromAsset(Context context, final String path) {
        String tContents = null;
        try {
            InputStream stream = context.getAssets().open(path);
            int size = stream.available();
            byte[] buffer = new byte[size];
            stream.read(buffer);
            stream.close();
            tContents = new String(buffer, "UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
        }
        return tContents;
    }


    /**
     * Writes the bitmap as PNG to images/shared_image.png under the cache directory. Each call
     * replaces the previous file, and I/O errors are printed and swallowed.
     */
    public static void saveBitmapToInternalCache(Context ctx, Bitmap bm) {
        try {
            File cachePath = new File(ctx.getCacheDir(), "images");
            cachePath.mkdirs(); // don't forget to make the directory
            FileOutputStream stream = new FileOutputStream(cachePath + "/shared_image.png"); // overwrites this image every time
            bm.compress(Bitmap.CompressFormat.PNG, 100, stream);
            stream.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Lowercases the app name and turns spaces into underscores: a name "My App" gives "#my_app".
     */
    public static String getAppNameHashTag(Context context) {
        return "#" + context.getString(R.string.app_name).toLowerCase().replace(" ", "_");
    }

    public static Uri ResourceToUri(Context context, int resID) {
        return Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE +
                "://" + context.getResources().getResourcePackageName(resID)
                + '/' + context.getResources().getResourceTypeName(resID) + '/'
                + context.getResources().getResourceEntryName(resID));
    }

    /**
     * Registration requires Google Play services to be available and the user to be logged in,
     * either normally or silently. It is then needed only after a version change or when a device
     * hash of -1 is stored.
     */
    public static boolean shouldRegisterForGCM(Context context) {
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(context);
        if (result != ConnectionResult.SUCCESS) {
            LogUtils.LOGI("GCM", "Should not register for GCM ");
            return false;
        }
        if ((CommentsManager.isLoggedIn() || CommentsManager.isLoggedInSilently())) {
            int appVersionCode = getAppVersion(context);
            // The current version is the default here, so a missing stored version does not force
            // re-registration. getRegistrationId treats the same case as a mismatch.
            int perviousVersionCode = SharedPreference.readInteger("registered_app_ver", appVersionCode);
            if (appVersionCode != perviousVersionCode) {
                LogUtils.LOGI("GCM", "New app version detected, re-registering for gcm");
                return true;
            } else if (SharedPreference.readLong("dev_hash", -2L) == -1L) {
                LogUtils.LOGI("GCM", "Invalid deviceHash, re-registering for gcm");
                return true;
            } else {
                LogUtils.LOGI("GCM", "Already registered with register id (regid)");
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Dispatches a tap on an item. Videos are marked read and played. With skipToSiteEnabled set,
     * items that are not proprietary open directly and are not marked read. All other items are
     * marked read, then open in a custom tab or in ItemViewActivity with no comment id.
     */
    public static void onRelatedItemClicked(final Context context, final RelatedItems clickedItem,
                                            Clusters clusterItem, long[] idList, boolean showingCluster) {
        if (clickedItem.getPhoto().getType() == ImageViewAspectRatioUtil.VIDEO) {
            String videoLink = clickedItem.getUri();
            markArticleAsRead(context, clickedItem);
            playVideo(context, videoLink);
        } else if (SharedPreference.readBoolean("skipToSiteEnabled", false) && !clickedItem.proprietaryContent) {
            readArticle(context, clickedItem);
        } else {
            markArticleAsRead(context, clickedItem);
            if (shouldNavigateToUrl(clickedItem)) {
                CustomTabActivityHelper.readArticle((Activity) context, clickedItem);
            } else {
                startItemViewActivity(context, clickedItem, -1, idList, showingCluster);
            }
        }
    }

    /**
     * True only for read-later items published 30 or more days ago. Those open their URL instead
     * of the in-app item view.
     */
    private static boolean shouldNavigateToUrl(RelatedItems relatedItem) {
        if (relatedItem.isReadLater() && DateTimeUtil.daysSince(relatedItem.publicationDate) >= 30)
            return true;
        else return false;

    }

    /**
     * A commentId of -1 means no comment to jump to, and the extra is left out. The context must
     * be an Activity because the screen is started for a result with ITEMVIEW_REQ_CODE.
     */
    public static void startItemViewActivity(Context context, RelatedItems clickedItem, long commentId, long[] idList, boolean showingCluster) {
        Intent intent = new Intent(context, ItemViewActivity.class);

        if (commentId != -1) {
            intent.putExtra("bundle_comment_id", commentId);

        }

        intent.putExtra("bundle_key_id", idList);
        // The index is the clicked item's position in idList. If the id is not in the list,
        // getIndex falls back to 0.
        intent.putExtra("bundle_index", getIndex(clickedItem.getItemID(), idList));
        intent.putExtra("bundle_rel_item_id", clickedItem.getItemID());
        intent.putExtra("bundle_showing_cluster", showingCluster);

        ((Activity) context).startActivityForResult(intent, Constants.ITEMVIEW_REQ_CODE);
    }

    /**
     * True when the view type is in Constants.adViewTypes.
     */
    public static boolean isAdType(int type) {
        return Constants.adViewTypes.contains(type);
    }


    /**
     * Applies the same rule as the soapbox name span: a reader badge or being the current user
     * opens the profile, and anyone else gets the no-profile dialog. Nothing happens when profiles
     * are not supported.
     */
    public static void handleAvatarClick(Context context, SoapboxEntry model) {
        if (!UserProfileManager.isSupported()) return;
        boolean canClick = UserProfileManager.hasBadgeOfType(model.badges, Badge.TYPE_READER);
        boolean isCurrentUser = CommentsManager.isCurrentUser(model.authorNetworkID);
        if (canClick || isCurrentUser) {
            context.startActivity(generateUserProfileIntent(context, model));
        } else {
            new AlertDialog.Builder(context)
                    .setPositiveButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .setMessage(R.string.no_profile)
                    .show();
        }
    }

    /**
     * Unboxes the list into a new array. A null list gives an empty array; a null element would
     * throw when unboxed.
     */
    public static long[] listToPrimitive(List<Long> items) {
        if (items == null) return new long[0];
        long[] res = new long[items.size()];
        for (int i = 0; i < items.size(); i++) {
            res[i] = items.get(i);
        }
        return res;

    }

    /**
     * Maps two known installer package names to store labels. Any other installer, a null
     * installer or an exception gives "".
     */
    public static String getInstallerName(Context context) {
        try {
            final String installer = context.getPackageManager().getInstallerPackageName(context.getPackageName());
            if ("com.android.vending".equals(installer)) return "PlayStore";
            else if ("com.amazon.venezia".equals(installer)) return "Amazon Appstore";
        } catch (Exception ignored) {

        }
        return "";
    }

    /**
     * Strips leading and trailing characters for which Character.isWhitespace is true: "  ab "
     * gives "ab". For input made only of whitespace, st reaches len and the result is empty.
     */
    public static CharSequence trim(CharSequence s) {
        int len = s.length();
        int st = 0;

        while ((st < len) && (Character.isWhitespace(s.charAt(st)))) {
            st++;
        }
        while ((st < len) && (Character.isWhitespace(s.charAt(len - 1)))) {
            len--;
        }
        return s.subSequence(st, len);
    }


    /**
     * Returns ISO 3166-1 alpha-2 country code for this device (or "Unknown" if not available)
     *
     * @param context Context reference to get the TelephonyManager instance from
     * @return country code or Unknown if not available
     */
    public static String getUserCountryCode(Context context) {
        try {
            // query first getSimCountryIso()
            final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String countryCode = tm.getSimCountryIso();
            // Only a two-letter code is accepted, and it is lowercased with Locale.US so the
            // result does not depend on the device locale.
            if (countryCode != null && countryCode.length() == 2)
                return countryCode.toLowerCase(Locale.US);

            // The network country is not consulted on CDMA phones, so such devices without a
            // usable SIM code end up with "Unknown".
            if (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) {
                // for 3G devices (with SIM) query getNetworkCountryIso()
                countryCode = tm.getNetworkCountryIso();

                if (countryCode != null && countryCode.length() == 2)
                    return countryCode.toLowerCase(Locale.US);
            }
        } catch (Exception ignored) {

        }
        return "Unknown";

    }

    /**
     * Appends one query parameter, encoded by the HttpUrl builder, only when both the name and the
     * value are non-empty. HttpUrl.parse returns null for a URL it cannot parse, so such a domain
     * throws a NullPointerException here.
     */
    public static String addURLParameter(String domain, String param, String value){
        HttpUrl.Builder builder =  HttpUrl.parse(domain).newBuilder();
        if(!TextUtils.isEmpty(param) && !TextUtils.isEmpty(value))
            builder.addQueryParameter(param, value);
        return  builder.build().toString();
    }

    /**
     * True when a default gyroscope sensor exists. Any exception while getting the sensor service
     * counts as no gyroscope.
     */
    public static boolean hasGyroscope(Context context){
        try {
            SensorManager manager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
            return manager.getDefaultSensor(Sensor.TYPE_GYROSCOPE) != null;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Finds URLs with the platform's WEB_URL pattern and keeps those ending in jpeg, jpg, gif or
     * png. The match is case-sensitive, so a URL ending in ".PNG" is dropped. Empty or null text
     * gives an immutable empty list.
     */
    public static List<String> extractAllImages(String txt){
        if (TextUtils.isEmpty(txt)) return Collections.emptyList();
        List<String> allMatches = new ArrayList<>();
        Matcher m = Patterns.WEB_URL.matcher(txt);
        while (m.find()) {
            String link = m.group();
            if (link.matches(".*\\.(jpeg|jpg|gif|png)$")) allMatches.add(link);
        }
        return allMatches;
    }

    /**
     * Returns a new default Gson on each call; no instance is shared.
     */
    public static Gson getGson(){
        return  new Gson();
    }

    /**
     * Returns the v query parameter of the link. A link that cannot be parsed makes parse return
     * null, which is caught and logged before "" is returned. A parsed link without v gives null.
     */
    public static String extractYoutubeVideoID(String youtubeLink){
        try {
            final HttpUrl parsedLink = HttpUrl.parse(youtubeLink);
            return parsedLink.queryParameter("v");
        } catch (Exception e) {
            LogUtils.LOGIP(TAG, "Could not extract youtube id for %s : %s", youtubeLink, e.getMessage());
        }
        return "";
    }


    /**
     * Form-encodes param.toString() as UTF-8, so a space becomes "+". If the encoding name is
     * rejected, the raw string is returned. A null param throws.
     */
    public static String encodeParam(Object param){
        try {
            return URLEncoder.encode(param.toString(), "utf-8");
        } catch (UnsupportedEncodingException e) {
            return param.toString();
        }
    }

    /**
     * Encodes each element in order. A null or empty input gives a one-element array holding "",
     * not an empty array.
     */
    public static String[] encodeParams(Object[] params){
        if(params == null || params.length == 0 )
            return new String[]{""};

        String[] encodedParams = new String[params.length];
        for (int i = 0; i < params.length; i++) {
            encodedParams[i] = encodeParam(params[i]);
        }
        return encodedParams;
    }

    /**
     * True as soon as any argument is null or empty. A null varargs array, or a call with no
     * arguments, returns false.
     */
    public static boolean isAnyEmpty(String... params){
        if(params == null) return false;
        if(params.length == 0) return false;
        for (String s : params) {
            if(TextUtils.isEmpty(s)) return true;
        }
        return false;
    }
}
