// Stand-in for Twitter Kit 3.x (com.twitter.sdk.android.core): plain sign-in, no network.
package com.twitter.sdk.android.core;

import android.net.Uri;
import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.GeneralSecurityException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * OAuth 1.0a (HMAC-SHA1) echo headers: the service provider URL, then the signed authorization header for it.
 */
public class OAuthSigning {
    private final TwitterAuthConfig authConfig;
    private final TwitterAuthToken authToken;

    public OAuthSigning(TwitterAuthConfig authConfig, TwitterAuthToken authToken) {
        this.authConfig = authConfig;
        this.authToken = authToken;
    }

    public Map<String, String> getOAuthEchoHeaders(String method, String url, Map<String, String> postParams) {
        Map<String, String> headers = new LinkedHashMap<>();
        headers.put("X-Auth-Service-Provider", url);
        headers.put("X-Verify-Credentials-Authorization", getAuthorizationHeader(method, url, postParams));
        return headers;
    }

    private String getAuthorizationHeader(String method, String url, Map<String, String> postParams) {
        Map<String, String> oauth = new TreeMap<>();
        oauth.put("oauth_consumer_key", authConfig.getConsumerKey());
        oauth.put("oauth_nonce", UUID.randomUUID().toString().replace("-", ""));
        oauth.put("oauth_signature_method", "HMAC-SHA1");
        oauth.put("oauth_timestamp", String.valueOf(System.currentTimeMillis() / 1000));
        oauth.put("oauth_token", authToken.token);
        oauth.put("oauth_version", "1.0");

        Uri uri = Uri.parse(url);
        Map<String, String> params = new TreeMap<>(oauth);
        for (String name : uri.getQueryParameterNames()) {
            params.put(encode(name), encode(uri.getQueryParameter(name)));
        }
        if (postParams != null) {
            for (Map.Entry<String, String> param : postParams.entrySet()) {
                params.put(encode(param.getKey()), encode(param.getValue()));
            }
        }
        StringBuilder paramString = new StringBuilder();
        for (Map.Entry<String, String> param : params.entrySet()) {
            if (paramString.length() > 0) {
                paramString.append('&');
            }
            paramString.append(param.getKey()).append('=').append(param.getValue());
        }
        String baseUrl = uri.buildUpon().clearQuery().fragment(null).build().toString();
        String baseString = method.toUpperCase() + "&" + encode(baseUrl) + "&" + encode(paramString.toString());
        oauth.put("oauth_signature", sign(baseString));

        StringBuilder header = new StringBuilder("OAuth ");
        for (Map.Entry<String, String> param : oauth.entrySet()) {
            if (header.length() > 6) {
                header.append(", ");
            }
            header.append(encode(param.getKey())).append("=\"").append(encode(param.getValue())).append('"');
        }
        return header.toString();
    }

    private String sign(String baseString) {
        try {
            String key = encode(authConfig.getConsumerSecret()) + "&" + encode(authToken.secret);
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(key.getBytes("UTF-8"), "HmacSHA1"));
            return Base64.encodeToString(mac.doFinal(baseString.getBytes("UTF-8")), Base64.NO_WRAP);
        } catch (GeneralSecurityException | UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value == null ? "" : value, "UTF-8")
                    .replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
