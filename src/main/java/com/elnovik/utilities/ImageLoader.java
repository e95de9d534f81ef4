/*
 * Loads photos, video thumbnails and comment avatars into ImageViews through Glide. The main
 * constructor prepares three reusable request builders, one per model type, each with a
 * centre-crop transform and source disk caching. The loading methods clone, configure or return
 * these builders. Avatar loading can draw the bitmap inside a badge-coloured composite drawable
 * instead of letting Glide set it, and the current user's avatar is looked up from whichever
 * network is logged in. Static helpers turn stored image names into resolutions and URLs and build
 * video preview URLs.
 */
package com.elnovik.utilities;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ImageView;

import com.bumptech.glide.BitmapRequestBuilder;
import com.bumptech.glide.DrawableRequestBuilder;
import com.bumptech.glide.GenericRequestBuilder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.facebook.Profile;
import com.elnovik.R;
import com.elnovik.extras.ElnoVikApplication;
import com.elnovik.locale.LocaleManager;
import com.elnovik.model.Badge;
import com.elnovik.model.Comment;
import com.elnovik.model.ElnovikConfig;
import com.elnovik.model.Photo;
import com.elnovik.model.VideoThumbnail;
import com.elnovik.social.CommentsManager;
import com.elnovik.social.SocialManager;
import com.elnovik.social.UserProfileManager;
import com.elnovik.views.CommentAvatarDrawable;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterSession;

public class ImageLoader {

    /**
     * This field is static and set by every constructor, so the value from the most recently
     * created loader is the one all callers see.
     */
    private static boolean canDisplayLargeImages = false;
    public static final int PRE_LOAD_COUNT = 3;

    private static String TAG = "ImageLoader";
    private final TopCrop mTopCrop;
    private final CenterCrop mCenterCrop;
    private final DrawableRequestBuilder<Photo> mGlideModelRequest;
    private final BitmapRequestBuilder<Comment, Bitmap> mGlideAvatarRequest;
    private final BitmapRequestBuilder<VideoThumbnail,Bitmap> glideVideoThumbnailRequest;
    /**
     * -1 means no custom placeholder, and only the listener overload of loadImage reads it.
     */
    private int mPlaceHolderResId = -1;

    /**
     * Starts from the application-wide setting, and the boolean constructors override it for this
     * instance.
     */
    private boolean mCropToTop;

    public ImageLoader(Context context) {
        canDisplayLargeImages = UIUtils.isHighMemoryClass(context);
        mCenterCrop = new CenterCrop(Glide.get(context).getBitmapPool());
        mTopCrop = new TopCrop(context, canDisplayLargeImages);
        mCropToTop = ElnoVikApplication.isCropToTop();
        // These builders are shared by later calls on this loader. Methods that configure them
        // without cloning leave their settings on the shared builder.
        mGlideModelRequest = Glide.with(context)
                .from(Photo.class)
                .transform(mCenterCrop)
                .diskCacheStrategy(DiskCacheStrategy.SOURCE);

        mGlideAvatarRequest = Glide.with(context)
                .from(Comment.class)
                .asBitmap()
                .placeholder(R.drawable.emptyavatar)
                .transform(mCenterCrop)
                .diskCacheStrategy(DiskCacheStrategy.SOURCE);

        glideVideoThumbnailRequest= Glide.with(context)
                .from(VideoThumbnail.class)
                .asBitmap()
                .transform(mCenterCrop)
                .diskCacheStrategy(DiskCacheStrategy.SOURCE);


        // Each construction also sets the Google API key on the SocialManager singleton.
        SocialManager socialManager = SocialManager.getInstance();
        socialManager.getGoogleSocial()
                .setApiKey(context.getResources().getString(R.string.google_api_key));

        LogUtils.LOGI(TAG, "canDisplayLargeImages = " + canDisplayLargeImages);
    }

    public ImageLoader(Context context, int dragMode) {
        this(context);
    }

    public ImageLoader(Context context, boolean cropToTop) {
        this(context);
        mCropToTop = cropToTop;
    }

    public ImageLoader(Context context, int placeHolderResId, boolean cropToTop) {
        this(context);
        mPlaceHolderResId = placeHolderResId;
        mCropToTop = cropToTop;
    }

    public GenericRequestBuilder loadPhoto(Photo model) {
        return null;
    }

    public void loadImage(final Photo model, final ImageView view, boolean cropToTop, RequestListener listener) {
        // Working on a clone keeps this call's placeholder, transform and listener off the shared
        // builder. Here the cropToTop argument decides the crop, not the instance field.
        DrawableRequestBuilder<Photo> request = mGlideModelRequest.clone();
        if(mPlaceHolderResId != -1)
            request.placeholder(mPlaceHolderResId);
        request.load(model)
                .transform(cropToTop ? mTopCrop : mCenterCrop);
        if (listener != null)
            request.listener(listener);
        request.dontAnimate()
                .into(view);
    }

    public void loadImage(Photo model, int linkDrawable, ImageView imgView) {
        mGlideModelRequest.placeholder(R.drawable.gradient_placeholder)
                .load(model)
                .transform(mCropToTop ? mTopCrop : mCenterCrop)
                .into(imgView);
    }

    /**
     * A null model gets back the builder with only the placeholder set, so callers can still chain
     * onto it.
     */
    public DrawableRequestBuilder<Photo> loadImage(Photo model) {
        if (model == null) {
            return mGlideModelRequest.placeholder(R.drawable.gradient_placeholder);
        } else {
            return mGlideModelRequest
                .placeholder(R.drawable.gradient_placeholder)
                    .transform(mCropToTop ? mTopCrop : mCenterCrop)
                    .load(model);
        }
    }

    /**
     * Follows the loadImage pattern but always centre-crops. A null thumbnail gets back the
     * builder with only the placeholder set.
     */
    public BitmapRequestBuilder<VideoThumbnail,Bitmap> loadVideoThumbnail(VideoThumbnail videoThumbnail){
        if(videoThumbnail==null){
            return glideVideoThumbnailRequest.placeholder(R.drawable.gradient_placeholder);
        } else {
            return glideVideoThumbnailRequest.placeholder(R.drawable.gradient_placeholder)
                    .transform(mCenterCrop)
                    .load(videoThumbnail);
        }
    }



    /**
     * When inAppNetwork is false, Glide sets the bitmap itself. When it is true, the listener
     * wraps the bitmap in a CommentAvatarDrawable and returns true so Glide does not overwrite it.
     * Load failures return false, leaving Glide's normal failure handling.
     */
    public void loadAvatar(final ImageView avatar, final Comment comment, final boolean inAppNetwork) {
        mGlideAvatarRequest.load(comment)
                .listener(new RequestListener<Comment, Bitmap>() {

                    @Override
                    public boolean onException(Exception e, Comment model,
                                               Target<Bitmap> target, boolean isFirstResource) {
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Bitmap resource, Comment model,
                                                   Target<Bitmap> target, boolean isFromMemoryCache,
                                                   boolean isFirstResource) {
                        if (inAppNetwork) {
                            Badge badge = comment.getReaderBadge();
                            Context context = avatar.getContext();
                            Drawable avatarDrawable = new BitmapDrawable(context.getResources(), resource);
                            Drawable shapeDrawable = null;

                            // Without a badge the colour stays the app's primary colour and no
                            // icon is drawn. A badge with an empty subsystem is treated as "root".
                            int color = context.getResources().getColor(R.color.primary);
                            if (badge != null) {
                                String subsystem = badge.subsystem;
                                if (TextUtils.isEmpty(subsystem)) {
                                    subsystem = "root";
                                }

                                UserProfileManager profileManager = UserProfileManager.getInstance(context);
                                color = profileManager.getColorOfSystem(subsystem);
                                int iconResourceId = profileManager.getAppIconResourceId(subsystem);
                                // A resource id of 0 means no icon, so the shape drawable stays
                                // null.
                                if (iconResourceId != 0) {
                                    shapeDrawable = context.getResources().getDrawable(iconResourceId);
                                }
                            }

                            CommentAvatarDrawable drawable = new CommentAvatarDrawable(context, avatarDrawable, shapeDrawable, color);
                            avatar.setImageDrawable(drawable);
                            return true;
                        } else {
                            // let glide set the drawable
                            return false;
                        }
                    }

                }).dontAnimate()
                .into(avatar);
    }

    public void loadAvatar(final ImageView avatar, final Comment comment) {
        loadAvatar(avatar, comment, false);
    }

    /**
     * Builds a throwaway comment carrying only the network and id, so the avatar path can resolve
     * the image from them.
     */
    public void loadUserAvatar(ImageView avatar, String networkName, String networkId) {
        Comment model = new Comment();
        model.setAuthorNetwork(networkName);
        model.setAuthorNetworkID(networkId);
        loadAvatar(avatar, model, false);
    }


    /**
     * When no one is logged in, or the network is none of the three handled here, the avatar loads
     * from a comment with no network id. For a handled network whose session or id is missing, the
     * method returns without starting any load.
     */
    public void loadUserAvatar(ImageView avatar) {
        if (avatar == null) {
            return;
        }

        Comment comment = new Comment();
        if (CommentsManager.isLoggedIn()) {
            String network = CommentsManager.getNetworkName();
            comment.setAuthorNetwork(network);
            if (network.equals("Facebook")) {
                if (SocialManager.getInstance().isFacebookLoggedIn()) {
                    Profile profile = Profile.getCurrentProfile();
                    if (profile != null) {
                        comment.setAuthorNetworkID(profile.getId());
                    } else {
                        return;
                    }
                } else {
                    return;
                }
            } else if (network.equals("Twitter")) {
                if (SocialManager.getInstance().isTwitterLoggedInIn()) {
                    TwitterSession session = TwitterCore.getInstance().getSessionManager().getActiveSession();
                    comment.setAuthorNetworkID(String.valueOf(session.getUserId()));
                } else {
                    return;
                }
            } else if (network.equals("Google") ) {
                String userId = SocialManager.getInstance().getGoogleSocial().getUsedId();
                if (TextUtils.isEmpty(userId)) {
                    return;
                } else {
                    comment.setAuthorNetworkID(userId);
                }
            }
        }
        loadAvatar(avatar, comment, false);
    }


    /**
     * Parses sizes from names shaped like name_width_height.ext, so "pic_640_480.jpg" gives {640,
     * 480}. The parse exceptions are caught, so an empty name, "None", a name without a dot, too
     * few parts or non-numeric parts leave {-1, -1}.
     */
    public static int[] getImageResolution(String imageName) {
        int[] dims = new int[] {-1, -1};

        try {
            if (!TextUtils.isEmpty(imageName) && !imageName.equalsIgnoreCase("None")) {
                String queryStrings[] = imageName.substring(0, imageName.indexOf(".")).split("_");
                dims[0] = Integer.parseInt(queryStrings[1]);
                dims[1] = Integer.parseInt(queryStrings[2]);
            }
        } catch (RuntimeException e) {
            Log.w(TAG, "Could not parse image resolution");
        }

        return dims;
    }

    /**
     * Joins the locale's static content host, the configured image base path, the part before the
     * first underscore and the text after the first dot, so "pic_640_480.jpg" ends in "pic.jpg".
     * Null or "None" returns null, and a name with no dot throws.
     */
    public static String getImageUrl(String imageName) {
        String url = null;

        if (imageName == null || imageName.equalsIgnoreCase("None")) {
            // address unavailable
        } else {
            ElnovikConfig config = ElnoVikApplication.getinstance().config;
            url = LocaleManager.getInstance().getCurrentLocale().getStaticContentHost() +
                    config.getAppConfig().getImageBasePath() + imageName.split("_")[0];
            url = url + "." + imageName.split("\\.")[1];

        }

        return url;
    }

    public static boolean canDisplayLargeImages() {
        return canDisplayLargeImages;
    }

    /**
     * The video id fills the template's only placeholder, and a null id becomes the text "null".
     */
    public static String getYoutubeImageUrl(String videoId){
        String url="";
        String urlBase="https://img.youtube.com/vi/%1$s/0.jpg";
            url=String.format(urlBase,videoId);
        return url;
    }
}
