package com.elnovik.utilities.customtabs;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import androidx.browser.customtabs.CustomTabsCallback;
import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.browser.customtabs.CustomTabsServiceConnection;
import androidx.browser.customtabs.CustomTabsSession;

import com.elnovik.ActionBarFragmentActivity;
import com.elnovik.R;
import com.elnovik.model.RelatedItems;
import com.elnovik.utilities.LogUtils;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.List;

import okhttp3.HttpUrl;

public class CustomTabActivityHelper extends CustomTabsCallback
		implements ServiceConnectionCallback
{
	/**
	 * Shared by every helper instance, so only one redirect sequence is tracked at a time.
	 */
	private final static String TAG = CustomTabActivityHelper.class.getName();

	private CustomTabsSession mCustomTabsSession;
	private CustomTabsClient mClient;
	private CustomTabsServiceConnection mConnection;
	private ConnectionCallback mConnectionCallback;
	private Activity activity;
	/**
	 * 0 for the first attempt, 1 for the second redirect host, 2 for the direct URL.
	 * onNavigationEvent raises it and openCustomTab resets it.
	 */
	private static int redirectCount;
	/**
	 * Set as a side effect of getURL so that retries rebuild from the same source.
	 */
	private static Uri originalURL;
	private static CustomTabsIntent lastIntent;

	/**
	 * Without a Custom Tabs browser this only calls the fallback, and does nothing when the
	 * fallback is null.
	 */
	public static void openCustomTab(Activity activity,
									 CustomTabsIntent customTabsIntent,
									 Uri uri,
									 CustomTabFallback fallback)
	{
		String packageName = CustomTabsHelper.getPackageNameToUse(activity);

		//If we cant find a package name, it means there's no browser that supports
		//Chrome Custom Tabs installed. So, we fallback to the webview
		if (packageName == null)
		{
			if (fallback != null)
				fallback.openUri(activity, uri);
		}
		else
		{
			// Each new launch starts again at the first redirect host.
			redirectCount = 0;
			String url = getURL(uri);
			// Kept so onNavigationEvent can relaunch a retry with the same toolbar, actions and
			// animations.
			lastIntent = customTabsIntent;
			customTabsIntent.intent.setPackage(packageName);
			customTabsIntent.launchUrl(activity, Uri.parse(url));
		}
	}


	/**
	 * Returns the URL to load for the current redirectCount. Unparseable input returns at once,
	 * unwrapped, whatever the count.
	 */
	public static String getURL(Uri uri)
	{
		originalURL = uri;
		HttpUrl httpUrl = HttpUrl.parse(uri.toString());
		String url;
		try
		{
			URL java_URL = new URL(originalURL.toString());
			URI java_URI = new URI(java_URL.getProtocol(), java_URL.getUserInfo(), java_URL.getHost(),
					java_URL.getPort(), java_URL.getPath(), java_URL.getQuery(), java_URL.getRef());
			java_URL = java_URI.toURL();
			url = java_URL.toString();

		}
		catch (MalformedURLException | URISyntaxException e)
		{
			e.printStackTrace();
			url = httpUrl != null ? httpUrl.toString() : originalURL.toString();
			return url;
		}

		// The URL is appended after "#url=" in a fragment, which keeps it out of the request sent
		// to the redirect host.
		if (redirectCount == 0)
			url = String.format("http://out.redirector.example/redirect.html#url=%s", url);
		else if (redirectCount == 1)
			url = String.format("http://out2.redirector.example/redirect.html#url=%s", url);
		else
			url = httpUrl.toString();

		return url;
	}


	/**
	 * True on API 16 and above.
	 */
	public static boolean isCustomTabsAvailable()
	{
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
	}


	public static void readArticle(Activity activity,String url)
	{
		if (isCustomTabsAvailable())
			openCustomTab(activity, url);
		else {
			new WebviewFallback(url).
					openUri(activity, Uri.parse(url));
		}
	}


	public static void readArticle(Activity activity, RelatedItems item)
	{
		if (isCustomTabsAvailable())
			openCustomTab(activity, item);
		else
			new WebviewFallback(item).openUri(activity, Uri.parse(item.uri));
	}


	public static void openCustomTab(Activity activity, String url)
	{
		CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();

		builder.setToolbarColor(activity.getResources()
				.getColor(R.color.primary));
		builder.setShowTitle(true);
		builder.setStartAnimations(activity, R.anim.slide_in_right, R.anim.slide_out_left);
		builder.setExitAnimations(activity, android.R.anim.slide_in_left, android.R.anim.slide_out_right);
		CustomTabActivityHelper.openCustomTab(activity, builder.build(), Uri.parse(url),
				new WebviewFallback(url));
	}


	public static void openCustomTab(Activity activity, RelatedItems item)
	{
		// Callers must pass an ActionBarFragmentActivity, otherwise this cast throws
		// ClassCastException.
		ActionBarFragmentActivity actionBarActivity = (ActionBarFragmentActivity) activity;
		// A tab built on this session reports navigation events to that helper, which is what
		// drives the redirect retries. The String overload builds without a session, so it gets no
		// retries.
		CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder(
				actionBarActivity.mCustomTabActivityHelper.getSession());

		builder.setToolbarColor(activity.getResources()
				.getColor(R.color.primary));

		String shareLabel = activity.getString(R.string.share_article_with);

		Bitmap shareIcon = BitmapFactory.decodeResource(activity.getResources(), android.R.drawable.ic_menu_share);
		Intent receiverIntent = new Intent(activity.getApplicationContext(), ShareBroadcastReceiver.class);
		PendingIntent pending_share_intent = null;
		receiverIntent.putExtra(Intent.EXTRA_SUBJECT, item.title);
		receiverIntent.putExtra("itemID", item.getItemID());
		// The item ID is the request code, so each item keeps its own share PendingIntent.
		// FLAG_UPDATE_CURRENT refreshes the extras when the same ID is reused. The cast keeps only
		// the low 32 bits.
		pending_share_intent = PendingIntent.getBroadcast(activity.getApplicationContext(), (int) item.getItemID(),
				receiverIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		builder.setActionButton(shareIcon, shareLabel, pending_share_intent);

		builder.setShowTitle(true);
		builder.setStartAnimations(activity, R.anim.slide_in_right, R.anim.slide_out_left);
		builder.setExitAnimations(activity, android.R.anim.slide_in_left, android.R.anim.slide_out_right);

		CustomTabActivityHelper.openCustomTab(activity, builder.build(), Uri.parse(item.uri),
				new WebviewFallback(item));
	}

	/**
	 * @see CustomTabsCallback#onNavigationEvent(int, Bundle)
	 */
	@Override
	public void onNavigationEvent(int navigationEvent, Bundle extras)
	{
		super.onNavigationEvent(navigationEvent, extras);

		String status = String.format("Status is %d", navigationEvent);
		LogUtils.LOGV(TAG, status);
		// Retries at most twice, so one URL gets at most three attempts.
		if (navigationEvent == CustomTabsCallback.NAVIGATION_FAILED && redirectCount < 2)
		{
			redirectCount++;
			String url = getURL(originalURL);
			status = String.format("Failed to load page - trying %s , retry %d ", url, redirectCount);
			LogUtils.LOGW(TAG, status);
			// activity is set only while the service is bound, so no retry is launched after
			// unbind or disconnect.
			if (lastIntent != null && activity != null)
				lastIntent.launchUrl(activity, Uri.parse(url));
		}
	}

	/**
	 * Unbinds the Activity from the Custom Tabs Service.
	 *
	 * @param activity the activity that is connected to the service.
	 */
	public void unbindCustomTabsService(Activity activity)
	{
		// A no-op when bind found no package or was never called.
		if (mConnection == null) return;
		activity.unbindService(mConnection);
		mClient = null;
		mCustomTabsSession = null;
		mConnection = null;
		// Clearing activity also stops any later retry launches.
		this.activity = null;
	}


	/**
	 * Creates or retrieves an exiting CustomTabsSession.
	 *
	 * @return a CustomTabsSession.
	 */
	public CustomTabsSession getSession()
	{
		// Without a connected client any cached session is dropped and null is returned. Otherwise
		// one session is created and then reused.
		if (mClient == null)
		{
			mCustomTabsSession = null;
		}
		else if (mCustomTabsSession == null)
		{
			// Registers this helper as the session callback, so onNavigationEvent receives that
			// tab's events.
			mCustomTabsSession = mClient.newSession(this);
		}
		return mCustomTabsSession;
	}

	/**
	 * Register a Callback to be called when connected or disconnected from the Custom Tabs Service.
	 */
	public void setConnectionCallback(ConnectionCallback connectionCallback)
	{
		this.mConnectionCallback = connectionCallback;
	}

	/**
	 * Binds the Activity to the Custom Tabs Service.
	 *
	 * @param activity the activity to be binded to the service.
	 */
	public void bindCustomTabsService(Activity activity)
	{
		// A connected client means binding already succeeded.
		if (mClient != null) return;

		String packageName = CustomTabsHelper.getPackageNameToUse(activity);
		// Leaves mConnection null, so a later unbind does nothing.
		if (packageName == null) return;

		mConnection = new ServiceConnection(this);
		CustomTabsClient.bindCustomTabsService(activity, packageName, mConnection);
		this.activity = activity;
	}

	/**
	 * Call {@link CustomTabsSession#mayLaunchUrl(Uri, Bundle, List)} if possible.
	 *
	 * @return true for success.
	 */
	public boolean mayLaunchUrl(Uri url, Bundle extras, List<Bundle> otherLikelyBundles)
	{
		if (mClient == null) return false;

		CustomTabsSession session = getSession();
		if (session == null) return false;

		return session.mayLaunchUrl(url, extras, otherLikelyBundles);
	}

	@Override
	public void onServiceConnected(CustomTabsClient client)
	{
		mClient = client;
		// A flags value of 0 asks for a plain warmup.
		mClient.warmup(0L);
		if (mConnectionCallback != null) mConnectionCallback.onCustomTabsConnected();
	}

	@Override
	public void onServiceDisconnected()
	{
		// mConnection is kept so that unbindCustomTabsService can still release the binding.
		mClient = null;
		mCustomTabsSession = null;
		activity = null;
		if (mConnectionCallback != null) mConnectionCallback.onCustomTabsDisconnected();
	}

	/**
	 * A Callback for when the service is connected or disconnected. Use those callbacks to
	 * handle UI changes when the service is connected or disconnected.
	 */
	public interface ConnectionCallback
	{
		/**
		 * Called when the service is connected.
		 */
		void onCustomTabsConnected();

		/**
		 * Called when the service is disconnected.
		 */
		void onCustomTabsDisconnected();
	}

	/**
	 * To be used as a fallback to open the Uri when Custom Tabs is not available.
	 */
	public interface CustomTabFallback
	{
		/**
		 * @param activity The Activity that wants to open the Uri.
		 * @param uri      The uri to be opened by the fallback.
		 */
		void openUri(Activity activity, Uri uri);
	}
}
