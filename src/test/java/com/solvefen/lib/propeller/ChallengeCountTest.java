/*
 * Two submitted scores make a challenge count of 2. A second sync within the cooldown broadcasts
 * the held count again without a second /groups/count request.
 */
package com.solvefen.lib.propeller;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ChallengeCountTest extends SdkTestCase {

    @Test
    public void syncBroadcastsTheCountAndHoldsItDuringTheCooldown() {
        startGame();
        PropellerSDK.instance().submitMatchResult(matchResult("t-weekly", "m-1", 10L));
        PropellerSDK.instance().submitMatchResult(matchResult("t-next", "m-2", 20L));
        await("the stored scores", () -> backEnd.scores.size() == 2);

        PropellerSDK.instance().syncChallengeCounts();
        await("the challenge count", () -> game.last("PropellerSDKChallengeCountChanged") != null);
        assertEquals(2, game.last("PropellerSDKChallengeCountChanged").data.get("count"));
        assertEquals("[\"0\"]", backEnd.requestsTo("/groups/count").get(0).params.get("glist"));

        // Clearing ensures that last finds only the second sync's broadcast.
        game.outcomes.clear();
        PropellerSDK.instance().syncChallengeCounts();
        await("the count again", () -> game.last("PropellerSDKChallengeCountChanged") != null);
        assertEquals(2, game.last("PropellerSDKChallengeCountChanged").data.get("count"));
        // There is still only one request, so the second count came from the held value.
        assertEquals(1, backEnd.requestsTo("/groups/count").size());
    }
}
