package com.elnovik.grow.crosspromo;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.elnovik.connection.HTTPSConnection;
import com.elnovik.locale.LocaleManager;
import com.elnovik.model.CrossPromoApp;
import com.elnovik.tasks.TaskListener;
import com.elnovik.utilities.LogUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

public class CrossPromoManager {
    private static final String TAG = CrossPromoManager.class.getName();
    private static CrossPromoManager instance;
    private final HTTPSConnection client;
    private final LocaleManager localeManager;
    private final Context context;
    private List<CrossPromoApp> crossPromoApps;
    private TaskListener<List<CrossPromoApp>> listener;

    public static CrossPromoManager getInstance(final Context context) {
        if (instance == null) {
            instance = new CrossPromoManager(context, LocaleManager.getInstance());
        }
        return instance;
    }

    public CrossPromoManager(final Context context, final LocaleManager localeManager) {
        this.context = context.getApplicationContext();
        client = new HTTPSConnection(context);
        this.localeManager = localeManager;

        fetchRecommendedApps();
    }

    /**
     * @param data
     * @return List of cross-promo apps parsed from the response. null if the response is empty or cannot be parsed
     */
    public List<CrossPromoApp> parseRecommendations(final String data) {
        if (!TextUtils.isEmpty(data)) {
            JsonObject jsonData = null;
            JsonArray appsArray = null;
            try {
                List<CrossPromoApp> results = new ArrayList<>();
                jsonData = new JsonParser().parse(data).getAsJsonObject();
                appsArray = jsonData.getAsJsonArray("apps_v2");
                if(appsArray != null) {
                    for (JsonElement cpApp : appsArray) {
                        String appName = cpApp.getAsJsonObject().get("displayName").getAsString();
                        String packageName = cpApp.getAsJsonObject().get("androidPackage").getAsString();
                        String downloadLink = cpApp.getAsJsonObject().get("androidDownloadLink").getAsString();

                        if(!TextUtils.isEmpty(appName) && !TextUtils.isEmpty(packageName) && !TextUtils.isEmpty(downloadLink))
                            results.add(new CrossPromoApp(appName, packageName, downloadLink));
                    }
                }
                return results;
            } catch (final Exception e) {
                LogUtils.LOGI(TAG, String.format("Could could not parse response %1$s", data));
            }
        }
        return null;
    }

    private String extractIconURL(final CrossPromoApp app) {
        String iconURL = null;
        try {
            Document doc = Jsoup.connect("https://play.google.com/store/apps/details?id=" + app.packageName).get();
            Elements iconEls = doc.select("div[class=details-info] > div[class=cover-container] > img[class=cover-image]");
            iconURL = iconEls.attr("abs:src");

        } catch (final IOException e) {
            LogUtils.LOGI(TAG, String.format("Could not extract icon for %1$s", app.displayName));
            e.printStackTrace();
        }
        return iconURL;
    }

    public void fetchRecommendedApps() {
        new AsyncTask<Object, Object, List<CrossPromoApp>>() {//Task to retrieve the recommended apps and their icons
            @Override
            protected List<CrossPromoApp> doInBackground(final Object... params) {
                String url = localeManager.getRecommendationsURL();
                String urlResponseStr = client.getDataFromServer(url);
                List<CrossPromoApp> recommendedApps = parseRecommendations(urlResponseStr);
                if (recommendedApps != null) {
                    Iterator<CrossPromoApp> iterator = recommendedApps.iterator();
                    while (iterator.hasNext()) {
                        CrossPromoApp app = iterator.next();
                        app.iconURL = extractIconURL(app);
                        if (TextUtils.isEmpty(app.iconURL)) {
                            iterator.remove();
                        } else {
                            LogUtils.LOGI(TAG, String.format("Parsed successfully cross-promo app %1$s %2$s %3$s %4$s", app.displayName, app.downloadLink, app.packageName, app.iconURL));
                        }
                    }
                }
                return recommendedApps;
            }

            @Override
            protected void onPostExecute(final List<CrossPromoApp> result) {
                crossPromoApps = result;
                if (listener != null) {
                    if (result != null) {
                        listener.onSuccess(crossPromoApps);
                    }
                    else{
                        listener.onError();
                    }
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void setListener(final TaskListener<List<CrossPromoApp>> listener) {
        this.listener = listener;
        LogUtils.LOGI(TAG, "Setting listener");
        if (crossPromoApps != null && !crossPromoApps.isEmpty()) {//takecare of the case where listener is set after populating data is complete
            listener.onSuccess(this.crossPromoApps);
        }
    }

    public void destroy() {
        LogUtils.LOGI(TAG, "Removing listener");
        listener = null;
    }

    public CrossPromoApp getAppWithTitle(final CharSequence title) {
        if(!TextUtils.isEmpty(title) && crossPromoApps != null) {
            for (CrossPromoApp app : crossPromoApps) {
                if (app.displayName.equals(title)) {
                    return app;
                }
            }
        }
        return null;
    }
}
