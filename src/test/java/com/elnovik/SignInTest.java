package com.elnovik;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import com.elnovik.stubs.CommentArea;
import com.elnovik.stubs.ContentServer;
import com.elnovik.utilities.SharedPreference;
import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.FacebookSdk;
import com.facebook.Profile;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Method;
import java.util.Collections;

import static com.elnovik.AppStart.launchFromSplash;
import static com.elnovik.AppStart.screen;
import static com.elnovik.AppStart.waitFor;
import static com.elnovik.CommentsTest.PARLIAMENT;
import static com.elnovik.CommentsTest.openArticle;
import static com.elnovik.CommentsTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Signing in to comments with each network from the comment settings (MainActivity's menu); the sign-in screens
 * of Facebook and Google hand back their results (the host's part), Twitter signs in through its stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h2400dp")
public class SignInTest {

    private ContentServer server;

    @After
    public void stopServer() throws Exception {
        // The server is null when the test failed before starting it.
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void signInWithEachNetwork() throws Exception {
        server = ContentServer.start();
        FragmentActivity main = (FragmentActivity) launchFromSplash();
        TextView login = openCommentSettings(main);

        // Facebook: its login screen answers through the SDK's callback manager, then the Graph API gives the profile
        chooseNetwork(login, R.id.radio_facebook);
        // The token and user id passed here are what the server replacement is expected to derive
        // the user name from below.
        facebookAnswers(main, "facebook-token-ana", "fb-ana", "Ana Levi");
        chooseIdentity(0);
        waitFor(() -> "Facebook".equals(SharedPreference.readString("comments_nn", "")), 3000);
        // The expected name is whatever the server replacement assigns to this network and token.
        assertEquals(server.area(CommentArea.class).userName("Facebook", "facebook-token-ana"), SharedPreference.readString("comments_un", ""));
        assertTrue(screen(main).contains(main.getString(R.string.signed_in_with, "Facebook")));

        // signing out, then Google: the user backs out of its sign-in screen, which hands back no data
        login.performClick();
        assertEquals("", SharedPreference.readString("comments_nn", ""));
        chooseNetwork(login, R.id.radio_google);
        waitFor(() -> shadowOf(main).peekNextStartedActivityForResult() != null, 2000);
        // RESULT_CANCELED with null data is a backed-out sign-in. The network name must stay
        // empty.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals("", SharedPreference.readString("comments_nn", ""));

        // then its sign-in screen hands back the signed-in account of request 9091
        chooseNetwork(login, R.id.radio_google);
        googleAnswers(main, "google-token-rex", "Rex");
        chooseIdentity(0);
        waitFor(() -> "Google".equals(SharedPreference.readString("comments_nn", "")), 3000);
        assertEquals("u-rex", SharedPreference.readString("comments_un", ""));

        // Rex is banned: his comment gets the ban's message
        Activity article = openArticle(main, PARLIAMENT);
        type(article, "Let me in");
        article.findViewById(R.id.input_send).performClick();
        // Formatted with an empty argument and trimmed, the ban message is reduced to its fixed
        // prefix. A line starting with it matches whatever the server filled in.
        String banned = article.getString(R.string.banned, "").trim();
        waitFor(() -> screen(article).stream().anyMatch(line -> line.startsWith(banned)), 3000);
        assertTrue(screen(article).stream().anyMatch(line -> line.startsWith(banned)));

        // Twitter, through the Twitter Kit stand-in
        login.performClick();
        chooseNetwork(login, R.id.radio_twitter);
        chooseIdentity(0);
        waitFor(() -> "Twitter".equals(SharedPreference.readString("comments_nn", "")), 3000);
        assertEquals(SharedPreference.readString("comments_un_tw", ""), SharedPreference.readString("comments_un", ""));
        assertTrue(screen(main).contains(main.getString(R.string.signed_in_with, "Twitter")));
    }

    /** MainActivity's menu → comment settings; its sign-in/sign-out button. */
    static TextView openCommentSettings(Activity main) throws InterruptedException {
        shadowOf(main).clickMenuItem(R.id.action_comment_settings);
        waitFor(() -> main.findViewById(R.id.login_button) != null, 2000);
        return main.findViewById(R.id.login_button);
    }

    /** Sign in → the network chosen in the dialog, the terms agreed, OK. */
    static void chooseNetwork(TextView login, int radio) throws InterruptedException {
        login.performClick();
        // The latest dialog may still be an earlier one. The radio's presence and the showing
        // state identify the network dialog.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(radio) != null
                && ShadowDialog.getLatestDialog().isShowing(), 2000);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.findViewById(radio).performClick();
        dialog.findViewById(R.id.checkbox).performClick();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /** The identity at that place of the choose-identity dialog the app shows after the login. */
    static void chooseIdentity(int index) throws InterruptedException {
        // A list view sets the choose-identity dialog apart from the network dialog that precedes
        // it.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ((AlertDialog) ShadowDialog.getLatestDialog()).getListView() != null, 8000);
        ListView identities = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // The index is passed as the position and as the id.
        identities.performItemClick(identities.getChildAt(index), index, index);
    }

    /**
     * The host's part of a Facebook login: FacebookActivity's result for the request the SDK started (a token for that
     * user), then the Graph API's answer to the SDK's profile request.
     */
    static void facebookAnswers(Activity activity, String token, String userId, String name) throws Exception {
        waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null, 2000);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // The SDK starts FacebookActivity for a result. The test plays that activity's part.
        assertEquals("com.facebook.FacebookActivity", started.intent.getComponent().getClassName());
        // The request the SDK put in the intent is taken back, so the result answers that same
        // request.
        Bundle extras = started.intent.getBundleExtra("com.facebook.LoginFragment:Request");
        Parcelable request = extras.getParcelable("request");
        AccessToken accessToken = new AccessToken(token, FacebookSdk.getApplicationId(), userId,
                Collections.singletonList("public_profile"), null, null, AccessTokenSource.FACEBOOK_APPLICATION_WEB,
                null, null, null);
        // createTokenResult is not public, so it is reached by reflection. Its parameter type is
        // taken from the request's runtime class.
        Method result = Class.forName("com.facebook.login.LoginClient$Result")
                .getDeclaredMethod("createTokenResult", request.getClass(), AccessToken.class);
        result.setAccessible(true);
        Intent data = new Intent().putExtra("com.facebook.LoginFragment:Result", (Parcelable) result.invoke(null, request, accessToken));
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, data);
        // The profile is set directly, standing for the Graph API's answer to the profile request.
        Profile.setCurrentProfile(new Profile(userId, null, null, null, name, null));
    }

    /** The host's part of a Google sign-in: the sign-in screen's result for request 9091, a signed-in account. */
    static void googleAnswers(Activity activity, String idToken, String name) throws Exception {
        waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null, 2000);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // The app starts its Google sign-in with request code 9091. A different code would not
        // reach its handler.
        assertEquals(9091, started.requestCode);
        // expirationTime is in seconds, one hour past now. For example, a clock of
        // 1,700,000,000,000 ms gives 1,700,003,600.
        GoogleSignInAccount account = GoogleSignInAccount.zaa("{\"id\":\"g-" + name + "\",\"tokenId\":\"" + idToken
                + "\",\"email\":\"" + name.toLowerCase() + "@example.com\",\"displayName\":\"" + name
                + "\",\"expirationTime\":\"" + (System.currentTimeMillis() / 1000 + 3600)
                + "\",\"obfuscatedIdentifier\":\"g-" + name + "\",\"grantedScopes\":[\"profile\",\"email\"]}");
        // These are the extras under which the sign-in library reads its result.
        Intent data = new Intent().putExtra("googleSignInAccount", account).putExtra("googleSignInStatus", Status.RESULT_SUCCESS);
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, data);
    }
}
