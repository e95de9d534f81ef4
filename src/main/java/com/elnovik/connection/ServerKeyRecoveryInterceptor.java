package com.elnovik.connection;

import com.elnovik.extras.ElnoVikApplication;
import com.elnovik.social.CommentsManager;
import com.elnovik.utilities.LogUtils;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Response;

/**
 * When the content host rejects the server key of the signed-in or silent identity (HTTP 401), logs in again,
 * once per locale: the identity belongs to the content host of the locale it was obtained on.
 */
public class ServerKeyRecoveryInterceptor implements Interceptor {
    private static final String TAG = "ServerKeyRecovery";

    /**
     * Set on the first 401 and cleared only by onLocaleChanged, so further 401s on the same locale
     * pass through without another login.
     */
    private static volatile boolean recoveryAttempted;

    public static void onLocaleChanged() {
        LogUtils.LOGI(TAG, "Locale changed, server key may be recovered again");
        recoveryAttempted = false;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Response response = chain.proceed(chain.request());
        // This request is not retried; its 401 response still goes back to the caller.
        if (response.code() == 401 && !recoveryAttempted) {
            recoveryAttempted = true;
            LogUtils.LOGW(TAG, "Server key rejected, logging in again");
            CommentsManager.getInstance(ElnoVikApplication.getinstance()).reLogin(false);
        }
        return response;
    }
}
