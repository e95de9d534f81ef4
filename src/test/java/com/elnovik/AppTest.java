/*
 * Checks the application singleton's start-up values, the topic and source tables, and the feed
 * URLs LocaleManager builds, all without starting a ContentServer. Each test reads the singletons
 * from ElnoVikApplication.getinstance() or LocaleManager.getInstance(), so it asserts on the state
 * set up when Robolectric created the application. The URL test depends on the config's
 * staticContentHost, checked in the first test, as the prefix of every URL.
 */
package com.elnovik;

import com.elnovik.database.SourceDBAdapter;
import com.elnovik.database.TopicDBAdapter;
import com.elnovik.extras.ElnoVikApplication;
import com.elnovik.locale.LocaleManager;
import com.elnovik.model.Topic;
import com.facebook.FacebookSdk;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.messaging.FirebaseMessaging;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The application's start, its local storage and the feed URLs it builds from its config. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {

    @Test
    public void applicationStartsWithConfigLocalesAndComponent() {
        ElnoVikApplication app = ElnoVikApplication.getinstance();
        // Every URL expected in feedUrlsFollowTheConfigAndThePerspective starts with this host.
        assertEquals("http://127.0.0.1:8089/static/", app.config.staticContentHost);
        assertEquals(2, app.getSourceLocales().size());
        assertEquals("en", LocaleManager.getInstance().getCurrentLocale().getLang());
        assertNotNull(app.getAppComponent().provideNetworkService());
        assertNotNull(app.getAppComponent().provideManagersProvider().getSoapboxManager());
        // the SDKs the app's code calls are set up with the config's keys
        FirebaseCrashlytics.getInstance().recordException(new Exception("reported"));
        assertNotNull(FirebaseMessaging.getInstance());
        assertTrue(FacebookSdk.isInitialized());
        assertEquals("0000000000000000", FacebookSdk.getApplicationId());
    }

    @Test
    public void topicsAndSourcesAreStoredChangedAndReadBack() {
        TopicDBAdapter topics = TopicDBAdapter.getInstance(ElnoVikApplication.getinstance());
        // Politics, written with false, is the only name getBlockedTopicName reports, so false is
        // what marks a topic blocked.
        topics.updateOrCreate("Sports", true, 0);
        topics.updateOrCreate("Politics", false, 1);
        assertEquals(Collections.singletonList("Politics"), topics.getBlockedTopicName());
        // A second write to the same name updates its row: the blocked list empties and
        // getTopicsByType(0) counts two topics, Sports and Politics, not three.
        topics.updateOrCreate("Politics", true, 0);
        assertTrue(topics.getBlockedTopicName().isEmpty());
        assertEquals(2, topics.getTopicsByType(0).size());
        // With Sports deleted, Politics is left as the first of getAllTopics.
        topics.deleteByTopicName("Sports");
        assertEquals("Politics", topics.getAllTopics().get(0).getTopicName());

        SourceDBAdapter sources = SourceDBAdapter.getInstance(ElnoVikApplication.getinstance());
        // getSourceByName must find Tech Wire both while blocked and after unblocking, yet
        // getAllSources is still expected empty.
        sources.addBlockedSource("Tech Wire");
        assertTrue(sources.getSourceByName("Tech Wire").isBlocked());
        sources.removeBlockedSource("Tech Wire");
        assertFalse(sources.getSourceByName("Tech Wire").isBlocked());
        assertTrue(sources.getAllSources().isEmpty());
    }

    @Test
    public void feedUrlsFollowTheConfigAndThePerspective() {
        LocaleManager locale = LocaleManager.getInstance();
        // Arguments are offset, count and perspective. 102 gives period 0 and sortBy=newest, so
        // (0, 10, 102) yields 0/All%20Topics/0/10.json?sortBy=newest. 101 gives period 24 and no
        // sortBy, so (10, 25, 101) yields 24/All%20Topics/10/25.json.
        assertEquals("http://127.0.0.1:8089/static/api6/news/get_mixed_summary_global/0/All%20Topics/0/10.json?sortBy=newest&proprietaryContent=1",
                locale.getAllNewsURL(0, 10, 102));
        assertEquals("http://127.0.0.1:8089/static/api6/news/get_mixed_summary_global/24/All%20Topics/10/25.json?proprietaryContent=1",
                locale.getAllNewsURL(10, 25, 101));
        Topic science = new Topic();
        science.setTopicName("Science");
        Topic sports = new Topic();
        sports.setTopicName("Sports");
        // Perspective 103 maps to period 168 with sortBy=discussed. The topics are passed as
        // Sports, Science but appear as Science/Sports, in alphabetical order.
        assertEquals("http://127.0.0.1:8089/static/api6/news/get_my_news_global/168/0/10/Science/Sports.json?sortBy=discussed&proprietaryContent=1",
                locale.getMyTopicsURL(0, 10, 103, java.util.Arrays.asList(sports, science)));
        assertEquals("http://127.0.0.1:8089/static/api6/news/get_my_news_global/24/0/10/Science.json?proprietaryContent=1",
                locale.getTopicURL(0, 10, "Science", 101));
        // The cluster URL carries only the id and the proprietaryContent flag, with no period or
        // paging.
        assertEquals("http://127.0.0.1:8089/static/api6/news/get_cluster_global/10020.json?proprietaryContent=1",
                locale.getSingleClusterURL(10020));
    }
}
