package com.elnovik;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.elnovik.extras.ElnoVikApplication;
import com.elnovik.stubs.ContentServer;
import com.elnovik.stubs.DeviceArea;
import com.elnovik.utilities.SharedPreference;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import static com.elnovik.AppStart.launchFromSplash;
import static com.elnovik.AppStart.waitFor;
import static com.elnovik.FeedTest.titles;
import static com.elnovik.SignInTest.chooseIdentity;
import static com.elnovik.SignInTest.chooseNetwork;
import static com.elnovik.SignInTest.openCommentSettings;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Push registration: the device's FCM token and followed topics reach the server at login (silent or social), on topic
 * changes and at the start after a failed registration; a language change makes the server forget it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h2400dp")
public class RegistrationTest {

    private ContentServer server;

    @After
    public void stopServer() throws Exception {
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void tokenAndTopicsReachTheServerWhichALanguageChangeMakesForgetThem() throws Exception {
        // FCM hands the app its token while the server is unreachable: the registration fails
        Robolectric.setupService(FCMMessagingService.class).onNewToken("token-1");
        // dev_hash -1 marks a failed registration. The default of 0 differs, so the wait needs the
        // app's write.
        waitFor(() -> SharedPreference.readLong("dev_hash", 0) == -1, 5000);

        // the start's silent login registers the kept token with the user's identity
        server = ContentServer.start();
        Activity main = launchFromSplash();
        // The kept token is registered at start, now that the server answers.
        waitFor(() -> device("token-1") != null, 8000);
        assertEquals(SharedPreference.readString("tags_un", ""), device("token-1").get("userName").getAsString());
        // No topic is followed yet.
        assertEquals(new JsonArray(), device("token-1").get("topics"));

        // following the first card's topic from its long tap registers it again, with the topic
        waitFor(() -> titles(main).size() == 10, 8000);
        // The first card's topic is Politics.
        topicRow(main, 0).findViewById(R.id.imgFavoriteTopic).performClick();
        doneTopics(main);
        waitFor(() -> device("token-1").get("topics").getAsJsonArray().size() == 1, 5000);
        assertEquals(array("Politics"), device("token-1").get("topics"));
        // After a registration succeeds, the device keeps the server's hash.
        assertEquals(device("token-1").get("deviceHash").getAsLong(), SharedPreference.readLong("dev_hash", -1));

        // signing in with Twitter registers it again, with the Twitter identity
        chooseNetwork(openCommentSettings(main), R.id.radio_twitter);
        chooseIdentity(0);
        waitFor(() -> "Twitter".equals(device("token-1").get("networkName").getAsString()), 5000);
        assertEquals(SharedPreference.readString("comments_un", ""), device("token-1").get("userName").getAsString());

        // a new token fails to register; the next start on a device with Play Services registers it
        server.stop();
        Robolectric.setupService(FCMMessagingService.class).onNewToken("token-2");
        waitFor(() -> SharedPreference.readLong("dev_hash", 0) == -1, 5000);
        server = ContentServer.start();
        // In this test the start retries the failed registration only after Play Services is
        // installed.
        installPlayServices();
        Activity restarted = launchFromSplash();
        waitFor(() -> device("token-2") != null, 8000);
        // Topics followed earlier go with the new token.
        assertEquals(array("Politics"), device("token-2").get("topics"));

        // choosing the other language deletes the registration in the old one
        shadowOf(restarted).clickMenuItem(R.id.action_manage_locale);
        Intent manageLocale = shadowOf(restarted).getNextStartedActivity();
        Activity locales = Robolectric.buildActivity(ManageLocaleActivity.class, manageLocale).setup().get();
        RadioGroup group = locales.findViewById(R.id.radio_group);
        // Child 1 is the language not in use.
        group.getChildAt(1).performClick();
        // Leaving the screen applies the choice.
        locales.onBackPressed();
        waitFor(() -> device("token-2") == null, 5000);
        assertNull(device("token-2"));
    }

    private JsonObject device(String token) {
        return server.area(DeviceArea.class).device(token);
    }

    private static JsonArray array(String... values) {
        JsonArray array = new JsonArray();
        for (String value : values) {
            array.add(value);
        }
        return array;
    }

    /** The device has Play Services, as a phone with Google's apps: it and the Play Store signed with Google's certificate. */
    static void installPlayServices() throws Exception {
        // play-services-basement 18.1.0 keeps Google's certificates in zzm.zza, each giving its bytes by zzf()
        Field certificates = Class.forName("com.google.android.gms.common.zzm").getDeclaredField("zza");
        // The field and method aren't public, so setAccessible lets the test reach them.
        certificates.setAccessible(true);
        Method bytes = Class.forName("com.google.android.gms.common.zzj").getDeclaredMethod("zzf");
        bytes.setAccessible(true);
        // zza is static and read with null. Its first certificate signs both packages.
        Signature google = new Signature((byte[]) bytes.invoke(((Object[]) certificates.get(null))[0]));
        for (String name : new String[]{"com.google.android.gms", "com.android.vending"}) {
            PackageInfo app = new PackageInfo();
            app.packageName = name;
            app.versionCode = 20000000;
            app.signatures = new Signature[]{google};
            app.applicationInfo = new ApplicationInfo();
            app.applicationInfo.packageName = name;
            app.applicationInfo.enabled = true;
            shadowOf(ElnoVikApplication.getinstance().getPackageManager()).installPackage(app);
        }
    }

    /** Long-taps the feed's card at this position and gives the first topic row of the dialog it opens. */
    private static View topicRow(Activity main, int position) {
        RecyclerView list = main.findViewById(R.id.recycler_view);
        list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.parent).performLongClick();
        // The long tap's dialog shows once the main looper runs its queue.
        shadowOf(Looper.getMainLooper()).idle();
        return ((ViewGroup) dialog(main).findViewById(R.id.linearLayoutTopics)).getChildAt(0);
    }

    private static View dialog(Activity main) {
        // The topics dialog is a fragment tagged "dialog".
        return ((DialogFragment) ((FragmentActivity) main).getSupportFragmentManager().findFragmentByTag("dialog")).getView();
    }

    private static void doneTopics(Activity main) {
        dialog(main).findViewById(R.id.btnDone).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
