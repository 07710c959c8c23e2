/*
 * Checks how FuelAPI reports each request's outcome through the four RequestCallback methods.
 * Outcome turns whichever callback runs into one string, and countChallenges sends a
 * challenge-count request and waits for that string. Between calls the tests steer the back end:
 * they expire tokens, fail the next reply with a given status, or point the challenge API at a
 * port where nothing listens. Each test then compares the recorded outcome with the back end's
 * request log.
 */
package com.solvefen.lib.propeller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.os.Bundle;

import com.turbomanage.httpclient.HttpResponse;

import java.net.ServerSocket;
import java.util.Collections;
import java.util.Map;

import org.junit.Test;

import example.ExampleGame;

public class FuelAPITest extends SdkTestCase {

    /** Remembers which outcome the request had. */
    private static final class Outcome extends FuelAPI.RequestCallback {
        /**
         * Written by whichever callback runs and polled by await on the test thread, hence
         * volatile; it stays null until a callback fires.
         */
        volatile String result;

        @Override
        public void onCompleted(FuelAPI.Request request, Map<String, Object> resultData) {
            result = "completed";
        }

        @Override
        public void onError(FuelAPI.Request request, Map<String, Object> errorData) {
            // Carries the server's errorcode so a test can tell which error arrived, e.g. "error
            // INVALID_SECRET".
            result = "error " + errorData.get("errorcode");
        }

        @Override
        public void onFailed(FuelAPI.Request request, HttpResponse response) {
            result = "failed " + response.getStatus();
        }

        @Override
        public void onNonRecoverableError(FuelAPI.Request request, Exception exception) {
            result = "non-recoverable";
        }
    }

    private String countChallenges() {
        Outcome outcome = new Outcome();
        // Cleared before every request so a cooldown left by an earlier call cannot hold this one
        // back; httpFailuresAndEmptyRepliesFail sends three in a row.
        PropellerSDKCooldownManager.instance().clear(PropellerSDKDynamicData.COOLDOWN_SYNC_CHALLENGE_COUNTS.key());
        FuelAPI.instance().requestChallengeCounts(game, Collections.singletonList("0"), outcome);
        await("the reply", () -> outcome.result != null);
        return outcome.result;
    }

    @Test
    public void expiredTokenIsRenewedAndTheRequestRepeated() {
        startGame();
        // Read before the expiry so the last assertion can show that a different token was stored.
        String oldToken = PropellerSDKStorage.loadUserDetails(game).getString(PropellerSDKUserDetail.TOKEN.value());
        backEnd.expireTokens();
        assertEquals("completed", countChallenges());
        // Two calls to /groups/count are the rejected one and the repeat, and the single
        // /api/v1/games call is the renewal.
        assertEquals(2, backEnd.requestsTo("/groups/count").size());
        assertEquals(1, backEnd.requestsTo("/api/v1/games").size());
        assertNotEquals(oldToken, PropellerSDKStorage.loadUserDetails(game).getString(PropellerSDKUserDetail.TOKEN.value()));
    }

    @Test
    public void httpFailuresAndEmptyRepliesFail() {
        startGame();
        backEnd.failNext("/groups/count", 1, 503);
        assertEquals("failed 503", countChallenges());
        // A failed reply with status 200 is the empty-reply case, and it reaches onFailed just as
        // the 503 does.
        backEnd.failNext("/groups/count", 1, 200);
        assertEquals("failed 200", countChallenges());
        // Each failNext covered one request, so the third request gets a normal reply.
        assertEquals("completed", countChallenges());
    }

    @Test
    public void serverErrorCodeReachesOnError() throws Exception {
        startGame();
        // Started again with a wrong secret so the server rejects the user-info request with an
        // error code instead of an HTTP failure.
        restartProcess();
        PropellerSDK.onCreate(game);
        field(PropellerSDK.class, "sEnvironment").set(null, PropellerSDKEnvironment.DEBUG);
        PropellerSDK.initialize(ExampleGame.GAME_ID, "wrong-secret");
        Outcome outcome = new Outcome();
        FuelAPI.instance().requestUserInfo(game, "device", null, null, outcome);
        await("the reply", () -> outcome.result != null);
        assertEquals("error INVALID_SECRET", outcome.result);
    }

    @Test
    public void unreachableServerIsNonRecoverable() throws Exception {
        startGame();
        int closedPort;
        // Port 0 lets the system pick a free port, and closing the socket at once leaves nothing
        // listening there, so connections are refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        Bundle unreachable = new Bundle();
        unreachable.putString("ChallengeApiUrl", "{\"dataType\":\"string\",\"dataValue\":\"http://127.0.0.1:" + closedPort + "/v1\"}");
        PropellerSDKStorage.storeDynamicData(game, unreachable);
        assertEquals("non-recoverable", countChallenges());
    }
}
