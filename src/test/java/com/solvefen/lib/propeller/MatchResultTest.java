/*
 * Drives PropellerSDK.submitMatchResult against the back end. A valid result is stored locally,
 * posted to /submit_score, and removed from storage once the post succeeds; the next launch then
 * shows it on the result page. A result missing a field, or with an empty tournament ID, is
 * refused and neither stored nor posted. A score that cannot be stored leaves nothing behind, and
 * a failed post stays stored until a later retry succeeds.
 */
package com.solvefen.lib.propeller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.Map;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import example.Device;

public class MatchResultTest extends SdkTestCase {

    @Test
    public void submittedResultIsPostedAndOpensTheNextLaunch() {
        startGame();
        awaitDynamicData();
        assertTrue(PropellerSDK.instance().submitMatchResult(matchResult("t-weekly", "m-1", 4200L)));
        await("the stored score", () -> !backEnd.scores.isEmpty());
        assertEquals(4200L, backEnd.scores.get(0).score);
        assertEquals("m-1", backEnd.scores.get(0).matchId);
        await("the backlog cleared", () -> PropellerSDKStorage.loadLastMatchResultData(game).isEmpty());

        // The next launch opens the result page, whose URL carries the submitted match ID and
        // score.
        assertTrue(PropellerSDK.instance().launch(game.listener));
        ActivityController<PropellerSDKActivity> screen = Device.openSdkScreen(controller);
        String url = shadowOf(Device.webView(screen.get())).getLastLoadedUrl();
        assertTrue(url, url.contains("sdkAction=result") && url.contains("matchID=m-1") && url.contains("score=4200"));
        // The page's resultpost with status=true acknowledges the result, after which the stored
        // online result is empty.
        Device.pageSays(screen.get(), "sdkAction=resultpost&status=true");
        assertTrue(PropellerSDKStorage.loadLastOnlineMatchResultData(game).isEmpty());
    }

    @Test
    public void incompleteResultIsRefused() {
        startGame();
        // Removes each required field in turn from an otherwise valid result, and every case must
        // be refused.
        for (String key : new String[] { "tournamentID", "matchID", "score" }) {
            Map<String, Object> result = matchResult("t-weekly", "m-1", 1L);
            result.remove(key);
            assertFalse(key, PropellerSDK.instance().submitMatchResult(result));
        }
        // An empty tournament ID is refused too.
        Map<String, Object> result = matchResult("", "m-1", 1L);
        assertFalse(PropellerSDK.instance().submitMatchResult(result));
        assertTrue(PropellerSDKStorage.loadLastMatchResultData(game).isEmpty());
        assertTrue(backEnd.requestsTo("/submit_score").isEmpty());
    }

    @Test
    public void resultThatCannotBeStoredIsNotKept() {
        startGame();
        Map<String, Object> result = matchResult("t-weekly", "m-3", 1L);
        // The return value is not checked here; only the empty storage is.
        result.put("score", Double.NaN);
        PropellerSDK.instance().submitMatchResult(result);
        assertTrue(PropellerSDKStorage.loadLastMatchResultData(game).isEmpty());
    }

    @Test
    public void transportFailureIsRetriedAfterTheRetryDelay() {
        startGame();
        // Only the first post fails; the retry gets a normal reply.
        backEnd.failNext("/submit_score", 1, 503);
        assertTrue(PropellerSDK.instance().submitMatchResult(matchResult("t-weekly", "m-2", 5L)));
        await("the failed post", () -> backEnd.requestsTo("/submit_score").size() == 1);
        assertEquals("m-2", PropellerSDKStorage.loadLastMatchResultData(game).getString("matchID"));

        // The retry waits on the main looper's clock, which only moves when the test moves it
        await("the retried post", () -> {
            // Each poll moves the clock 30 seconds, so the retry fires after as many polls as its
            // delay needs.
            shadowOf(mainLooper()).idleFor(Duration.ofSeconds(30));
            return !backEnd.scores.isEmpty();
        });
        // The failed post plus the one retry.
        assertEquals(2, backEnd.requestsTo("/submit_score").size());
        await("the backlog cleared", () -> PropellerSDKStorage.loadLastMatchResultData(game).isEmpty());
    }
}
