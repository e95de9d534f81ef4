package com.elnovik.connection;

import com.elnovik.locale.LocaleManager;

import java.io.IOException;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Sends each request to the host of the current locale: the content host, or the static content host
 * when the request carries the NetworkService.HOST_NAME_STATIC_NAME header.
 */
public class ElnovikInterceptor implements Interceptor {

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        // The whole request is passed so the static host header can be read.
        HttpUrl url = LocaleManager.getInstance().interceptURL(request, request.url());
        // The marker header is removed once the host is chosen, so it never reaches the server.
        Request localeRequest = request.newBuilder()
                .url(url)
                .removeHeader(NetworkService.HOST_NAME_STATIC_NAME)
                .build();
        return chain.proceed(localeRequest);
    }
}
