/*
 * An OkHttp interceptor that writes each request as a curl command to the debug log, then passes
 * the request on unchanged.
 */
package com.elnovik.connection;

import com.elnovik.utilities.LogUtils;

import java.io.IOException;

import okhttp3.Headers;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okio.Buffer;

/**
 * Logs every request as a curl command line
 */
public class CurlLoggingInterceptor implements Interceptor {
    private static final String TAG = "Curl";

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();

        StringBuilder curl = new StringBuilder("curl -X ").append(request.method());
        Headers headers = request.headers();
        for (int i = 0; i < headers.size(); i++) {
            curl.append(" -H \"").append(headers.name(i)).append(": ").append(headers.value(i)).append("\"");
        }
        RequestBody body = request.body();
        if (body != null) {
            if (body.contentType() != null) {
                // The body's content type is added as its own header, since it may not be among
                // the request headers.
                curl.append(" -H \"Content-Type: ").append(body.contentType()).append("\"");
            }
            Buffer buffer = new Buffer();
            body.writeTo(buffer);
            // The body is copied into a buffer and read as UTF-8. Single quotes are escaped with a
            // backslash, so it's is logged as it\'s.
            curl.append(" --data '").append(buffer.readUtf8().replace("'", "\\'")).append("'");
        }
        curl.append(" \"").append(request.url()).append("\"");
        LogUtils.LOGD(TAG, curl.toString());

        return chain.proceed(request);
    }
}
