/*
 * Covers the SDK's start-up. It checks the sign-in details stored from the back end's reply, and
 * the dynamic data and tournament list fetched after sign-in. It also covers resubmitting a match
 * result an earlier run left in storage, and refusing empty or null credentials.
 */
package com.solvefen.lib.propeller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.os.Bundle;

import junit.framework.AssertionFailedError;

import org.junit.Test;
import org.robolectric.Robolectric;

import standin.BackEnd;

public class StartTest extends SdkTestCase {

    @Test
    public void signsInAndStoresWhatTheBackEndSent() {
        startGame();
        // Only this device has signed in, so the first user is the one whose details were stored.
        BackEnd.User user = backEnd.usersByDevice.values().iterator().next();
        Bundle details = PropellerSDKStorage.loadUserDetails(game);
        assertEquals(user.id, details.getString(PropellerSDKUserDetail.ID.value()));
        // A user can hold several tokens, so the stored one only has to be among them.
        assertTrue(user.tokens.contains(details.getString(PropellerSDKUserDetail.TOKEN.value())));
        assertEquals(user.analyticsId, details.getString(PropellerSDKUserDetail.ANALYTICS_ID.value()));
        assertEquals("example-secret", backEnd.requestsTo("/login").get(0).params.get("secret"));
        await("the user changed broadcast", () -> game.last("PropellerSDKUserChanged") != null);

        awaitDynamicData();
        assertEquals(backEnd.baseUrl + "/analytics", PropellerSDKDynamicData.ANALYTICS_API_URL.value(game));
        await("tournament info", () -> PropellerSDKStorage.loadTournamentInfoData(game) != null);
        assertTrue(PropellerSDKStorage.loadTournamentInfoData(game).contains("t-weekly"));
        // The default t-paris tournament is only offered in FR, so the stored list is expected to
        // leave it out.
        assertFalse(PropellerSDKStorage.loadTournamentInfoData(game).contains("t-paris"));
    }

    @Test
    public void resubmitsTheMatchResultLeftFromTheLastRun() throws Exception {
        startGame();
        Bundle result = new Bundle();
        result.putString("tournamentID", "t-weekly");
        result.putString("matchID", "m-left");
        result.putLong("score", 7L);
        // The result is stored before the activity is torn down, so it survives as stored data.
        // restartProcess then clears only the in-memory statics.
        PropellerSDKStorage.storeLastMatchResultData(game, result);
        controller.pause().stop().destroy();

        restartProcess();
        startGame();
        // The second start should find the stored result and submit it. It is the back end's only
        // score, hence index 0.
        await("the resubmitted result", () -> !backEnd.scores.isEmpty());
        assertEquals("m-left", backEnd.scores.get(0).matchId);
        // Once the result is accepted, the stored backlog is expected to be emptied so it is not
        // sent again.
        await("the backlog cleared", () -> PropellerSDKStorage.loadLastMatchResultData(game).isEmpty());
    }

    @Test
    public void checksTheGameIdAndSecret() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // onCreate is given a bare activity before initialize. An empty id and a null secret are
        // each expected to fail an assertion and leave no SDK instance.
        PropellerSDK.onCreate(activity);
        for (String[] credentials : new String[][] { { "", "secret" }, { "game", null } }) {
            try {
                PropellerSDK.initialize(credentials[0], credentials[1]);
                fail("initialized with " + credentials[0] + "/" + credentials[1]);
            } catch (AssertionFailedError expected) {
                assertNotNull(expected.getMessage());
            }
        }
        assertEquals(null, PropellerSDK.instance());
    }
}
