/*
 * Checks which tournament a sync broadcasts and which local notification alarms it schedules. Each
 * test starts the game and waits for the first sync that start-up forces. It then replaces the
 * back end's tournament list and calls sync(), which clears the sync cooldown so the request goes
 * out and returns the broadcast data as a Bundle. Dates come from noon() relative to today, and
 * alarms are told apart by the last path segment of their intents' data URI.
 */
package com.solvefen.lib.propeller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;

public class TournamentInfoTest extends SdkTestCase {

    /** Epoch seconds at noon, days from today, so no alarm falls in the night hours. */
    private static long noon(int days) {
        // Example: for days = 2 at 09:30 today, this gives 12:00:00 two days later in the default
        // time zone. Milliseconds are not reset, but dividing by 1000 drops them.
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_YEAR, days);
        calendar.set(Calendar.HOUR_OF_DAY, 12);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        return calendar.getTimeInMillis() / 1000L;
    }

    /**
     * Dates go in as strings of epoch seconds, as in the back end's own tournaments. A null
     * countries array leaves the key out, for tournaments limited by user id instead.
     */
    private static JSONObject tournament(String id, long start, long end, JSONArray countries) throws Exception {
        JSONObject tournament = new JSONObject().put("id", id).put("name", id)
                .put("startDate", String.valueOf(start)).put("endDate", String.valueOf(end));
        return (countries == null) ? tournament : tournament.put("countries", countries);
    }

    private List<String> alarmPaths() {
        List<String> paths = new ArrayList<String>();
        AlarmManager alarmManager = (AlarmManager) game.getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarmManager).getScheduledAlarms()) {
            // The assertions below expect this segment to be the notification class name, an
            // underscore, the notification kind, another underscore and the tournament id.
            paths.add(shadowOf(alarm.operation).getSavedIntent().getData().getLastPathSegment());
        }
        return paths;
    }

    /** Starts the game and lets the sync that enabling local notifications forces at start finish. */
    private void startGameAndFirstSync() throws Exception {
        startGame();
        await("the first sync", () -> PropellerSDKStorage.loadTournamentInfoData(game) != null);
        // Lets replies still in flight from the start-up sync arrive, so they cannot be taken for
        // the answer to a test's own sync.
        settle();
    }

    private Bundle sync() {
        // Clearing the cooldown lets this sync reach the back end right after the first one.
        // Clearing the outcomes makes last() see only this sync's broadcast.
        PropellerSDKCooldownManager.instance().clear(PropellerSDKDynamicData.COOLDOWN_SYNC_TOURNAMENT_INFO.key());
        game.outcomes.clear();
        PropellerSDK.instance().syncTournamentInfo();
        await("tournament info", () -> game.last("PropellerSDKTournamentInfo") != null);
        // When no tournament qualifies, endedTournamentsAreNotBroadcast expects null here.
        return PropellerSDKUtil.toBundle(game.last("PropellerSDKTournamentInfo").data);
    }

    @Test
    public void syncBroadcastsTheNearestTournamentAndSchedulesItsNotifications() throws Exception {
        startGameAndFirstSync();
        // t-soon ends on day 2, before t-later on day 5, so it is the nearest running tournament.
        // t-next has not started yet, and t-paris is for FR only.
        backEnd.tournaments = new JSONArray()
                .put(tournament("t-later", noon(-1), noon(5), new JSONArray().put("US")))
                .put(tournament("t-soon", noon(-2), noon(2), new JSONArray().put("US"))
                        .put("notifications", new JSONObject().put("tournamentEnd", "The cup ends now")))
                .put(tournament("t-next", noon(3), noon(9), new JSONArray().put("US")))
                .put(tournament("t-paris", noon(-1), noon(1), new JSONArray().put("FR")));
        Bundle nearest = sync();
        assertEquals("t-soon", nearest.getString("id"));
        assertEquals(noon(2), nearest.getLong("endDate"));
        assertFalse(PropellerSDKStorage.loadTournamentInfoData(game).contains("t-paris"));

        // Expected alarms are an end and an end warning for t-soon and a start for t-next, but no
        // start warning for t-next. None are expected for t-later or t-paris.
        List<String> alarms = alarmPaths();
        String prefix = PropellerSDKLocalNotification.class.getName() + "_";
        assertTrue(alarms.toString(), alarms.contains(prefix + "tournamentEnd_t-soon"));
        assertTrue(alarms.toString(), alarms.contains(prefix + "tournamentEndWarn_t-soon"));
        assertTrue(alarms.toString(), alarms.contains(prefix + "tournamentStart_t-next"));
        assertFalse(alarms.toString(), alarms.contains(prefix + "tournamentEnd_t-later"));
        assertFalse(alarms.toString(), alarms.contains(prefix + "tournamentStartWarn_t-next"));
        assertFalse(alarms.toString(), alarms.contains(prefix + "tournamentEndWarn_t-paris"));

        AlarmManager alarmManager = (AlarmManager) game.getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarmManager).getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            if (intent.getData().getLastPathSegment().endsWith("tournamentEnd_t-soon")) {
                // The end alarm fires at the tournament's end, converted to milliseconds, and
                // carries the tournamentEnd text from its notifications object.
                assertEquals(noon(2) * 1000L, alarm.getTriggerAtMs());
                assertEquals("The cup ends now", intent.getStringExtra("text"));
                assertEquals(PropellerSDKLocalNotificationReceiver.class.getName(), intent.getComponent().getClassName());
            }
        }
    }

    @Test
    public void testTournamentsForThisUserReplaceTheGeneralOnes() throws Exception {
        startGameAndFirstSync();
        String userId = PropellerSDKStorage.loadUserDetails(game).getString(PropellerSDKUserDetail.ID.value());
        // t-general would be nearer, ending on day 2 against day 3. Getting t-test therefore shows
        // that the tournaments listing this user replaced the general ones rather than joining
        // them. The empty id ahead of this user's id means the whole list must be searched.
        backEnd.tournaments = new JSONArray()
                .put(tournament("t-general", noon(-1), noon(2), new JSONArray().put("US")))
                .put(tournament("t-other-tester", noon(-1), noon(1), null).put("userIDList", new JSONArray().put("u-other")))
                .put(tournament("t-test", noon(-1), noon(3), null).put("userIDList", new JSONArray().put("").put(userId)));
        assertEquals("t-test", sync().getString("id"));
        assertFalse(PropellerSDKStorage.loadTournamentInfoData(game).contains("t-general"));
    }

    @Test
    public void storedCountryOverridesTheDeviceCountry() throws Exception {
        startGameAndFirstSync();
        Bundle details = PropellerSDKStorage.loadUserDetails(game);
        // The stored FR should win over the device country. t-us ends sooner, so picking t-fr
        // shows that the filter used FR.
        details.putString(PropellerSDKUserDetail.COUNTRY.value(), "FR");
        PropellerSDKStorage.storeUserDetails(game, details);
        backEnd.tournaments = new JSONArray()
                .put(tournament("t-us", noon(-1), noon(1), new JSONArray().put("US")))
                .put(tournament("t-fr", noon(-1), noon(2), new JSONArray().put("FR")));
        assertEquals("t-fr", sync().getString("id"));
    }

    @Test
    public void endedTournamentsAreNotBroadcast() throws Exception {
        startGameAndFirstSync();
        // Both dates are in the past, so nothing qualifies and the broadcast carries no data.
        backEnd.tournaments = new JSONArray().put(tournament("t-over", noon(-5), noon(-1), new JSONArray().put("US")));
        assertNull(sync());
    }
}
