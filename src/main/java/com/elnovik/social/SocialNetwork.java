/*
 * SilentLoginTask calls loginSilently with the network id taken from a stored credential and then
 * checks isLoggedIn. CommentAvatarFetcher passes a comment author's network id to getAvatarURL.
 */
package com.elnovik.social;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.auth.api.credentials.Credential;
import com.elnovik.model.LoginIdentity;

/**
 * A login provider (Facebook, Google, Twitter) used for the comments / community identity.
 */
public interface SocialNetwork {

    void login(Context context);

    void logout(Context context);

    void loginSilently(Context context, String expectedNetworkId);

    boolean isLoggedIn();

    String getAccessToken();

    String getAccessSecret();

    String getAvatarURL(String socialID);

    String getUsername();

    String getNetworkName();

    Credential getCredential(LoginIdentity identity);

    void onActivityResult(int requestCode, int resultCode, Intent data);

    void share(Context context, String title, String uri, String msg);
}
