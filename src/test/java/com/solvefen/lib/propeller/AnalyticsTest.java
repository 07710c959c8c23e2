/*
 * Tests analytics against the local BackEnd. Each posted batch must carry an MD5 token of its data
 * plus the salt, and its events must name the game and the user's analytics id. Events raised
 * offline are cached in storage and sent ahead of the next event once online. An event that cannot
 * be stored is not cached.
 */
package com.solvefen.lib.propeller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.util.Base64;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import standin.BackEnd;

public class AnalyticsTest extends SdkTestCase {

    private List<String> eventNames() {
        List<String> names = new ArrayList<String>();
        // The lock is held while iterating because the list is also filled as requests arrive;
        // names keep arrival order, so an index here matches analyticsEvents.
        synchronized (backEnd.analyticsEvents) {
            for (JSONObject event : backEnd.analyticsEvents) {
                names.add(event.optString("event"));
            }
        }
        return names;
    }

    @Test
    public void eventsArePostedWithTheirToken() throws Exception {
        startGame();
        awaitDynamicData();
        PropellerSDK.instance().launch(game.listener);
        await("the launch event", () -> eventNames().contains("Launch"));
        for (BackEnd.Request track : backEnd.requestsTo("/analytics/track")) {
            // Every track request is checked, not only the one carrying Launch.
            assertEquals(PropellerSDKUtil.md5(track.params.get("data") + PropellerSDKConstant.ANALYTICS_SALT), track.params.get("token"));
        }
        JSONObject properties = backEnd.analyticsEvents.get(eventNames().indexOf("Launch")).getJSONObject("properties");
        assertEquals("example-game", properties.getString("gameId"));
        assertEquals(PropellerSDKStorage.loadUserDetails(game).getString("userAnalID"), properties.getString("userAnalyticsId"));
    }

    @Test
    public void offlineEventsAreCachedAndSentWithTheNext() throws Exception {
        startGame();
        awaitDynamicData();
        ConnectivityManager connectivity = (ConnectivityManager) game.getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo network = connectivity.getActiveNetworkInfo();
        // A null active network makes the SDK see no connection, so the events raised by the pause
        // and resume below go to the cache.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        controller.pause().resume();
        assertEquals(2, PropellerSDKStorage.loadCachedAnalyticsEvents(game).size());

        shadowOf(connectivity).setActiveNetworkInfo(network);
        controller.pause().resume();
        // The two cached events plus the App run from this resume arrive as one batch of three,
        // with the cached ones first.
        await("the cached events", () -> batches().contains("[App run, Active User, App run]"));
        // Once the cache is sent it is removed, so loading returns null rather than an empty list.
        assertEquals(null, PropellerSDKStorage.loadCachedAnalyticsEvents(game));
    }

    @Test
    public void eventsThatCannotBeStoredAreNotCached() {
        List<Object> events = new ArrayList<Object>();
        // org.json rejects NaN, so this event cannot be written and storing reports false.
        events.add(java.util.Collections.singletonMap("seconds", Double.NaN));
        assertFalse(PropellerSDKStorage.storeCachedAnalyticsEvents(RuntimeEnvironment.getApplication(), events));
    }

    /** The event names of each batch the stand-in received. */
    private List<String> batches() {
        List<String> batches = new ArrayList<String>();
        for (BackEnd.Request track : backEnd.requestsTo("/analytics/track")) {
            // Each batch's data is Base64-encoded JSON whose events array is read here; flag 0 is
            // Base64.DEFAULT.
            JSONArray events = JSONHelper.parseJSONObject(new String(Base64.decode(track.params.get("data"), 0))).optJSONArray("events");
            List<String> names = new ArrayList<String>();
            for (int i = 0; i < events.length(); i++) {
                names.add(events.optJSONObject(i).optString("event"));
                assertTrue(events.optJSONObject(i).optJSONObject("properties").optLong("secondsSinceTimestamp") <= 0);
            }
            batches.add(names.toString());
        }
        return batches;
    }
}
