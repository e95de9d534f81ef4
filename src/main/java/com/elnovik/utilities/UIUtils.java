/*
 * Static helpers for Android UI work with no state of their own. They report orientation and
 * preference-driven modes, and tint views and drawables with SRC_IN filters or color state lists.
 * They also set margins and padding after passing sizes through CommonUtilities.getSizeInDp, build
 * styled Spannables, draw a ringed circular bitmap and run small animations. List and night modes
 * read SharedPreference, and side-dependent spacing follows ElnoVikApplication.isHebrewApp or
 * CommonUtilities.isRTL. Some helpers chain: the count spannables end in
 * getTitleSubtitleSpannable, and tintAllTextViews goes through tintDrawables to tintDrawable.
 */
package com.elnovik.utilities;

import android.animation.Animator;
import android.animation.ArgbEvaluator;
import android.animation.Keyframe;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.graphics.drawable.PaintDrawable;
import android.os.Build;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.Property;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.elnovik.BaseActivity;
import com.elnovik.R;
import com.elnovik.extras.ElnoVikApplication;

import java.util.ArrayList;

// UI utilities
// Contains methods relevant to UI tasks
public class UIUtils
{
	public static boolean isLandscape(Context context)
	{
		return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
	}

	/**
	 * Landscape forces mode 1 whatever "list_mode" holds, so isCollapseMode is true in every
	 * landscape call; in portrait the stored value is returned, with 0 when nothing is stored.
	 */
	public static int getListMode(Context context)
	{
		if(isLandscape(context))
		{
			return 1;
		}
		return SharedPreference.readInteger("list_mode", 0);
	}

	public static boolean isCollapseMode(Context context)
	{
		return getListMode(context) == 1;
	}

	public static boolean isLollipopAndAbove()
	{
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
	}

	public static boolean isMAndAbove()
	{
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
	}

	// Returns a color whose lightness is 80% of the one provided
	public static int getDarkerColor(int colorId)
	{
		// The argument is a packed color passed to colorToHSL, not a resource; only lightness
		// changes, so a lightness of 0.5 becomes 0.4 while hue and saturation stay the same.
		final double factor = 0.8;
		float[] hsl = new float[3];
		ColorUtils.colorToHSL(colorId, hsl);
		hsl[2] *= factor;
		return ColorUtils.HSLToColor(hsl);
	}

	public static void tintNinePatch(View view, int color)
	{
		// Only nine-patch backgrounds are tinted; any other background, or none at all, leaves the
		// view unchanged.
		if(!(view.getBackground() instanceof NinePatchDrawable))
		{
			return;
		}

		NinePatchDrawable npd = (NinePatchDrawable) view.getBackground();
		npd.setColorFilter(color, PorterDuff.Mode.SRC_IN);
	}

	public static void tintImageView(ImageView view, int color)
	{
		if(view == null)
		{
			return;
		}

		view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
	}

	/**
	 * The int is a color-state-list resource id resolved by ContextCompat; an ImageView gets its
	 * drawable replaced, a TextView gets all four compound drawables rewrapped in left, top,
	 * right, bottom order, and other views are ignored.
	 */
	public static void tintViewWithColorStateList(View view, int colorStateList)
	{
		if(view instanceof ImageView)
		{
			ImageView imageView = (ImageView) view;
			Drawable tintedDrawable = tintDrawableWithColorStateList(view.getContext(), imageView.getDrawable(), colorStateList);
			// A null result means the ImageView had no drawable, so the current image is left as
			// is.
			if(tintedDrawable != null)
			{
				((ImageView) view).setImageDrawable(tintedDrawable);
			}
		}
		else if(view instanceof TextView)
		{
			TextView textView = (TextView) view;
			textView.setCompoundDrawablesWithIntrinsicBounds(tintDrawableWithColorStateList(view.getContext(), textView.getCompoundDrawables()[0], colorStateList),
				tintDrawableWithColorStateList(view.getContext(), textView.getCompoundDrawables()[1], colorStateList),
				tintDrawableWithColorStateList(view.getContext(), textView.getCompoundDrawables()[2], colorStateList),
				tintDrawableWithColorStateList(view.getContext(), textView.getCompoundDrawables()[3], colorStateList));
		}
	}

	public static Drawable tintDrawableWithColorStateList(Context context, Drawable drawable, int colorStateList)
	{
		if(drawable == null)
		{
			return null;
		}

		// The tint is applied to the wrapper that DrawableCompat returns, so callers must put that
		// returned drawable back on the view, as both branches above do.
		Drawable wrappedDrawable = DrawableCompat.wrap(drawable);
		DrawableCompat.setTintMode(wrappedDrawable, PorterDuff.Mode.SRC_IN);
		DrawableCompat.setTintList(wrappedDrawable, ContextCompat.getColorStateList(context, colorStateList));

		return wrappedDrawable;
	}

	public static void tintDrawables(TextView textView, int color)
	{
		for(int i = 0; i < textView.getCompoundDrawables().length; i++)
		{
			// Tinting happens in place on each compound drawable, so nothing has to be set back on
			// the TextView; empty slots are skipped by tintDrawable.
			tintDrawable(textView.getCompoundDrawables()[i], color);
		}
	}

	public static void tintDrawable(Drawable drawable, int color)
	{
		if(drawable == null)
		{
			return;
		}

		// Mutating first keeps the color filter from spreading to other drawables that share state
		// from the same resource.
		drawable.mutate();
		drawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
	}

	/**
	 * The returned animator is not started; translationX goes 0, -20, 20, -20, 20, 0 pixels over
	 * 500 ms, reaching -20 at 50 ms, 20 at 130 ms, -20 at 370 ms and 20 at 450 ms.
	 */
	public static ObjectAnimator nope(View view)
	{
		Property<View, Float> translation = View.TRANSLATION_X;

		Keyframe k0 = Keyframe.ofFloat(0f, 0);
		Keyframe k1 = Keyframe.ofFloat(.10f, -20);
		Keyframe k2 = Keyframe.ofFloat(.26f, 20);
		Keyframe k3 = Keyframe.ofFloat(.74f, -20);
		Keyframe k4 = Keyframe.ofFloat(.90f, 20);
		Keyframe k5 = Keyframe.ofFloat(1f, 0);

		PropertyValuesHolder shake = PropertyValuesHolder.ofKeyframe(translation, k0, k1, k2, k3, k4, k5);
		return ObjectAnimator.ofPropertyValuesHolder(view, shake).setDuration(500);
	}

	/**
	 * The value goes through getSizeInDp and is written to both left and right margins; layout
	 * params without margins are left untouched, and the params object is changed in place.
	 */
	public static void setSidesMargin(View view, int margin)
	{
		ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
		if(layoutParams instanceof ViewGroup.MarginLayoutParams)
		{
			int sizeInDp = CommonUtilities.getSizeInDp(view.getContext(), margin);
			((ViewGroup.MarginLayoutParams) layoutParams).rightMargin = sizeInDp;
			((ViewGroup.MarginLayoutParams) layoutParams).leftMargin = sizeInDp;
		}
	}

	/**
	 * The side is chosen by app language, not layout direction: the right margin in the Hebrew
	 * app, the left margin otherwise; the given context, not the view's, does the size conversion.
	 */
	public static void setStartMargin(Context context, View view, int margin)
	{
		ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
		if(layoutParams instanceof ViewGroup.MarginLayoutParams)
		{
			int sizeInDp = CommonUtilities.getSizeInDp(context, margin);
			if(ElnoVikApplication.isHebrewApp())
			{
				((ViewGroup.MarginLayoutParams) layoutParams).rightMargin = sizeInDp;
			}
			else
			{
				((ViewGroup.MarginLayoutParams) layoutParams).leftMargin = sizeInDp;
			}
		}
	}

	/**
	 * Only the bottom margin changes, and only when the params carry margins.
	 */
	public static void setBottomMargin(View view, int margin)
	{
		ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
		if(layoutParams instanceof ViewGroup.MarginLayoutParams)
		{
			int sizeInDp = CommonUtilities.getSizeInDp(view.getContext(), margin);
			((ViewGroup.MarginLayoutParams) layoutParams).bottomMargin = sizeInDp;
		}
	}


	/**
	 * Only the top margin changes, and only when the params carry margins.
	 */
	public static void setTopMargin(View view, int margin)
	{
		ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
		if(layoutParams instanceof ViewGroup.MarginLayoutParams)
		{
			int sizeInDp = CommonUtilities.getSizeInDp(view.getContext(), margin);
			((ViewGroup.MarginLayoutParams) layoutParams).topMargin = sizeInDp;
		}
	}

	/**
	 * Left and right padding get the converted size while top and bottom keep their current
	 * values.
	 */
	public static void setSidePadding(View view, int padding)
	{
		int sizeInDp = CommonUtilities.getSizeInDp(view.getContext(), padding);
		view.setPadding(sizeInDp, view.getPaddingTop(), sizeInDp, view.getPaddingBottom());
	}

	/**
	 * The converted size is applied to all four sides, replacing any existing padding.
	 */
	public static void setPadding(View view, int padding)
	{
		int sizeInDp = CommonUtilities.getSizeInDp(view.getContext(), padding);
		view.setPadding(sizeInDp, sizeInDp, sizeInDp, sizeInDp);
	}

	/**
	 * Only top padding is replaced; left, right and bottom keep their current values.
	 */
	public static void setPaddingTop(View view, int padding)
	{
		int sizeInDp = CommonUtilities.getSizeInDp(view.getContext(), padding);
		view.setPadding(view.getPaddingLeft(), sizeInDp, view.getPaddingRight(), view.getPaddingBottom());
	}

	/**
	 * Only bottom padding is replaced; left, right and top keep their current values.
	 */
	public static void setPaddingBottom(View view, int padding)
	{
		int sizeInDp = CommonUtilities.getSizeInDp(view.getContext(), padding);
		view.setPadding(view.getPaddingLeft(), view.getPaddingTop(), view.getPaddingRight(), sizeInDp);
	}

	/**
	 * Padding is set by absolute side, so the end is mapped by hand: the left side when
	 * CommonUtilities.isRTL is true, the right side otherwise.
	 */
	public static void setEndPadding(View view, int padding)
	{
		int sizeInDp = CommonUtilities.getSizeInDp(view.getContext(), padding);
		if(CommonUtilities.isRTL())
		{
			view.setPadding(sizeInDp, view.getPaddingTop(), view.getPaddingRight(), view.getPaddingBottom());
		}
		else
		{
			view.setPadding(view.getPaddingLeft(), view.getPaddingTop(), sizeInDp, view.getPaddingBottom());
		}
	}

	// Builds a spannable of the count followed by the given text,
	// separated by a newline or a space, with the count scaled by the given size
	public static Spannable getCountAndTextSpannable(Context context, int count, int textRes, boolean inNewLine, float size)
	{
		return getCountAndTextSpannable(count, context.getString(textRes), inNewLine, size);
	}

	/**
	 * The count becomes the title text, so it is the part that gets scaled.
	 */
	public static Spannable getCountAndTextSpannable(int count, String text, boolean inNewLine, float size)
	{
		return getTitleSubtitleSpannable(String.valueOf(count), text, inNewLine, size);
	}

	/**
	 * Only the title is scaled; for title "12", subtitle "items", inNewLine false and size 1.5 the
	 * text is "12 items" with a 1.5x span over indexes 0 to 2, while the space and "items" stay at
	 * normal size.
	 */
	public static Spannable getTitleSubtitleSpannable(String title, String subtitle, boolean inNewLine, float size)
	{
		String inBetween = inNewLine ? "\n" : " ";
		// get final string which appends the subtitle to the title
		String finalText = String.format("%s%s%s", title, inBetween, subtitle);

		Spannable spannable = new SpannableString(finalText);

		// Title is scaled by the given size
		RelativeSizeSpan sizeSpan = new RelativeSizeSpan(size);


		// title start
		int startIndex = 0;
		// title end, without the separator
		int endIndex = title.length();
		// INCLUSIVE_EXCLUSIVE lets text inserted at the title's start join the span, but text
		// inserted at its end does not.
		spannable.setSpan(sizeSpan, startIndex, endIndex, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

		return spannable;
	}

	/**
	 * The source is stretched to a targetSize square without keeping aspect ratio, then masked to
	 * a centered circle whose diameter comes from 88 through getSizeInDp, independent of
	 * targetSize, and ringed with a white stroke.
	 */
	public static Bitmap getCircularCroppedBitmap(Context context, Bitmap originalBitmap, int targetSize)
	{
		Bitmap squareCropped = Bitmap.createScaledBitmap(originalBitmap, targetSize, targetSize, false);

		// Diameter of the circle
		int imageSize = CommonUtilities.getSizeInDp(context, 88);
		int strokeWidth = CommonUtilities.getSizeInDp(context, 2);

		// Output bitmap
		Bitmap output = Bitmap.createBitmap(targetSize, targetSize, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas();
		canvas.setBitmap(output);

		Paint paint = new Paint();
		paint.setAntiAlias(true);
		// Background circle used as the mask for the image
		paint.setColor(0xFF424242);

		// Integer division happens before the float conversion, so a targetSize of 201 puts the
		// center at 100.0 rather than 100.5.
		float radius = targetSize / 2;
		float circleRadius = imageSize / 2;
		// The opaque circle is drawn first because the SRC_IN pass below keeps only pixels where
		// this circle already exists.
		canvas.drawCircle(radius, radius, circleRadius, paint);

		// Clipping the image in a circular form
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		// With SRC_IN the bitmap shows only inside the circle and everything outside stays
		// transparent.
		canvas.drawBitmap(squareCropped, 0, 0, paint);

		// Draw a circle with stroke around the image
		paint.setXfermode(null);
		// The stroke straddles the circle's edge, half inside and half outside, so it covers the
		// rim of the cropped image.
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(Color.WHITE);
		paint.setStrokeWidth(strokeWidth);
		canvas.drawCircle(radius, radius, circleRadius, paint);

		return output;
	}

	public static boolean isHighMemoryClass(Context context)
	{
		ActivityManager actManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// The memory class is in megabytes, so 192 MB or more counts as high.
		return actManager.getMemoryClass() >= 192;
	}

	public static int getNightMode()
	{
		// A stored 1, or no stored value because the default is 1, means day mode; any other
		// number selects night mode.
		if(SharedPreference.readInteger("night_mode", 1) == 1)
		{
			return AppCompatDelegate.MODE_NIGHT_NO;
		}
		return AppCompatDelegate.MODE_NIGHT_YES;
	}

	/**
	 * Only direct children are visited, so TextViews inside nested groups are not tinted; TextView
	 * subclasses among the children are included.
	 */
	public static void tintAllTextViews(ViewGroup layout, int color)
	{
		if(layout == null || layout.getChildCount() == 0)
		{
			return;
		}

		for(int i = 0; i < layout.getChildCount(); i++)
		{
			View viewChild = layout.getChildAt(i);
			if(viewChild instanceof TextView)
			{
				tintDrawables((TextView)viewChild, color);
			}
		}
	}

	public static int getStatusBarHeight(Context context)
	{
		int result = 0;
		// The status bar height is looked up by name among platform dimensions, and 0 is returned
		// when no such resource exists.
		int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
		if(resourceId > 0)
		{
			result = context.getResources().getDimensionPixelSize(resourceId);
		}
		return result;
	}

	public static int getToolbarHeight(Activity activity)
	{
		TypedValue tv = new TypedValue();
		// The action bar size comes from the activity theme; if the theme lacks it, the fallback
		// is 48 passed through getSizeInDp.
		if(activity.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true))
		{
			return TypedValue.complexToDimensionPixelSize(tv.data, activity.getResources().getDisplayMetrics());
		}

		return CommonUtilities.getSizeInDp(activity, 48);
	}

	public static void hideKeyboard(View view)
	{
		if(view == null)
		{
			return;
		}

		final Context context = view.getContext();
		final InputMethodManager imm =
			(InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Focus is cleared before the keyboard is hidden, so the view stops holding input focus as
		// well.
		view.clearFocus();

		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	/**
	 * Summaries up to 150 characters, or null (returned as an empty spannable), come back whole;
	 * longer ones are cut at the last space within the first 150 characters, then "... " and the
	 * colored read-more label are appended.
	 */
	public static Spannable trimToReadMore(String summary, Context context)
	{
		Spannable spannable = new SpannableString(summary == null ? "" : summary);

		if(TextUtils.isEmpty(summary) || summary.length() <= 150)
		{
			return spannable;
		}

		String trimmed = summary.substring(0, 150);
		// A result of -1 (no space) or 0 (space only at the start) would leave nothing before the
		// ellipsis, so the full text is kept instead.
		if(trimmed.lastIndexOf(" ") <= 0)
		{
			return spannable;
		}

		int readMoreColor = ContextCompat.getColor(context, R.color.read_more);
		String buttonText = context.getString(R.string.read_more);
		String finalString = trimmed.substring(0, trimmed.lastIndexOf(" "))
			.concat("... ")
			.concat(buttonText);
		spannable = new SpannableString(finalString);
		// create color span for 'read more'
		ForegroundColorSpan span = new ForegroundColorSpan(readMoreColor);
		// If the first 150 characters have their last space at index 140, the text is characters 0
		// to 139, then "... ", then the label, and the color span covers only the label's length
		// at the end.
		spannable.setSpan(span, finalString.length() - buttonText.length(), finalString.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

		return spannable;
	}

	/**
	 * The change waits for the next global layout, then loads the drawable, gives it square bounds
	 * and sets it as the right compound drawable; left, top and bottom are cleared because null is
	 * passed for them.
	 */
	public static void resizeRightDrawable(final TextView textView, final int sizeInDp, final int drawable)
	{
		ViewTreeObserver viewTreeObserver = textView.getViewTreeObserver();
		viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
		{
			@Override
			public void onGlobalLayout()
			{
				int size = CommonUtilities.getSizeInDp(textView.getContext(), sizeInDp);
				Drawable d = ContextCompat.getDrawable(textView.getContext(), drawable);
				d.setBounds(0, 0, size, size);
				// setCompoundDrawables is used rather than the intrinsic-bounds variant, so the
				// size set just above is kept.
				textView.setCompoundDrawables(null, null, d, null);
				// The listener removes itself so it runs once; otherwise every later layout pass
				// would reload and reset the drawable.
				textView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			}
		});
	}

	@SuppressWarnings("deprecation")
	public static Spanned fromHtml(String htmlString)
	{
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
		{
			// Legacy mode on newer platforms matches what the one-argument call does on older
			// ones.
			return Html.fromHtml(htmlString, Html.FROM_HTML_MODE_LEGACY);
		}
		else
		{
			return Html.fromHtml(htmlString);
		}
	}

	public static void initToolbar(BaseActivity activity, Toolbar toolbar, int title, boolean hasBackToolbar)
	{
		// Nothing is configured when there is no toolbar or no support action bar.
		if(toolbar == null || activity.getSupportActionBar() == null)
		{
			return;
		}

		// The toolbar's own title is cleared and the title is set through the action bar, where a
		// title id of 0 gives an empty title.
		toolbar.setTitle("");
		activity.getSupportActionBar().setHomeButtonEnabled(hasBackToolbar);
		activity.getSupportActionBar().setDisplayHomeAsUpEnabled(hasBackToolbar);
		if(hasBackToolbar)
		{
			activity.getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back);
		}
		if(title != 0)
		{
			activity.getSupportActionBar().setTitle(activity.getString(title));
		}
		else
		{
			activity.getSupportActionBar().setTitle("");
		}
	}

	public static void animateListItemForeground(Context context, final RecyclerView.ViewHolder holder, int fromColor, int toColor)
	{
		// Marking the item view as having transient state keeps RecyclerView from recycling it
		// mid-animation; both onAnimationEnd and onAnimationCancel clear the mark.
		if (!ViewCompat.hasTransientState(holder.itemView))
		{
			ViewCompat.setHasTransientState(holder.itemView, true);
		}

		// The start color keeps its RGB but gets alpha 10 out of 255, about 4 percent opacity, so
		// the background fades in to toColor over the 2 seconds.
		fromColor = ColorUtils.setAlphaComponent(fromColor, 10);
		// animate the item's background color from the faded color to the target color
		ObjectAnimator animator = ObjectAnimator
			.ofObject(holder.itemView,
				"backgroundColor",  /* propertyName */
				new ArgbEvaluator(),
				fromColor, toColor);
		animator.setDuration(2000L);
		animator.addListener(new Animator.AnimatorListener()
		{
			@Override
			public void onAnimationStart(Animator animation)
			{
			}

			@Override
			public void onAnimationEnd(Animator animation)
			{
				ViewCompat.setHasTransientState(holder.itemView, false);
			}

			@Override
			public void onAnimationCancel(Animator animation)
			{
				ViewCompat.setHasTransientState(holder.itemView, false);
			}

			@Override
			public void onAnimationRepeat(Animator animation)
			{

			}
		});
		animator.start();
	}

	public static String concatWithDivider(ArrayList<String> data)
	{
		if(data == null || data.isEmpty())
		{
			return "";
		}
		// Items are joined with two spaces, a bar and two spaces, so ["a", "b"] becomes "a  |  b";
		// null or an empty list gives "".
		return TextUtils.join("  |  ", data);
	}

	// Returns a drawable which is rounded in its corners
	public static Drawable getRoundedCornerDrawable(Context context, int colorId, int cornerRadiusInDp)
	{
		// The color is a resource id resolved by ContextCompat, and the single radius from
		// getSizeInDp applies to all four corners.
		PaintDrawable paintDrawable = new PaintDrawable(ContextCompat.getColor(context, colorId));
		paintDrawable.setCornerRadius(CommonUtilities.getSizeInDp(context, cornerRadiusInDp));

		return paintDrawable;
	}
}
