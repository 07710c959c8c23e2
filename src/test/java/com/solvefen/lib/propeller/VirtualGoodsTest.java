/*
 * Tests the virtual goods flow over the transaction socket: listing goods, accepting or declining
 * them, and closing the session. listGoods submits a score, syncs, and returns the transaction id
 * from the list broadcast. The back end offers one prize per unconsumed score of the user. It
 * consumes them only for the client's open transaction, and only while none of them is already
 * consumed.
 */
package com.solvefen.lib.propeller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import java.util.List;
import java.util.Map;

import org.junit.Test;

import example.ExampleGame;
import standin.BackEnd;

public class VirtualGoodsTest extends SdkTestCase {

    private String listGoods() {
        // The back end lists one good per unconsumed score, so a score is needed for the list to
        // be non-empty.
        PropellerSDK.instance().submitMatchResult(matchResult("t-weekly", "m-1", 10L));
        await("the stored score", () -> !backEnd.scores.isEmpty());
        assertTrue(PropellerSDK.instance().syncVirtualGoods());
        await("the goods list", () -> game.last("PropellerSDKVirtualGoodList") != null);
        return (String) game.last("PropellerSDKVirtualGoodList").data.get("transactionID");
    }

    @Test
    public void goodsAreListedAndConsumedOnAcknowledgement() {
        startGame();
        String transactionId = listGoods();
        List<?> goods = (List<?>) game.last("PropellerSDKVirtualGoodList").data.get("virtualGoods");
        assertEquals("prize-m-1", ((Map<?, ?>) goods.get(0)).get("goodsId"));
        // While the session is open, a second sync is refused, and so is acknowledging an unknown
        // transaction id.
        assertFalse(PropellerSDK.instance().syncVirtualGoods());
        assertFalse(PropellerSDK.instance().acknowledgeVirtualGoods("tx-unknown", true));

        assertTrue(PropellerSDK.instance().acknowledgeVirtualGoods(transactionId, true));
        // Success shows on the back end's score flag, and no rollback may reach the game.
        await("the goods consumed", () -> backEnd.scores.get(0).prizeConsumed);
        await("the session closed", () -> !FuelTransactionAPI.instance().vgServerActive());
        assertNull(game.last("PropellerSDKVirtualGoodRollback"));
    }

    @Test
    public void refusedConsumeIsRolledBack() {
        startGame();
        String transactionId = listGoods();
        // Marking the prizes consumed on the back end makes its consume reply fail. The game must
        // then get a rollback for the same transaction.
        for (BackEnd.Score score : backEnd.scores) {
            score.prizeConsumed = true;
        }
        assertTrue(PropellerSDK.instance().acknowledgeVirtualGoods(transactionId, true));
        await("the rollback", () -> game.last("PropellerSDKVirtualGoodRollback") != null);
        assertEquals(transactionId, game.last("PropellerSDKVirtualGoodRollback").data.get("transactionID"));
        await("the session closed", () -> !FuelTransactionAPI.instance().vgServerActive());
    }

    @Test
    public void emptyListClosesTheSessionByItself() {
        startGame();
        // These are the scheduler threads alive before the sync. After the session closes, every
        // such thread must be one of these, so no delayed-disconnect thread may be left over.
        List<Thread> schedulers = threadsIn("DelayedWorkQueue");
        assertTrue(PropellerSDK.instance().syncVirtualGoods());
        await("the goods list", () -> game.last("PropellerSDKVirtualGoodList") != null);
        assertTrue(((List<?>) game.last("PropellerSDKVirtualGoodList").data.get("virtualGoods")).isEmpty());
        await("the session closed", () -> !FuelTransactionAPI.instance().vgServerActive());
        await("the disconnect timer's thread ended", () -> schedulers.containsAll(threadsIn("DelayedWorkQueue")));
    }

    @Test
    public void failedConnectLeavesNoSession() {
        startGame();
        awaitDynamicData();
        Bundle url = new Bundle();
        // A URL containing a space cannot be used, so after re-initializing with this stored value
        // the connect is expected to return false and leave no active session.
        url.putString("TransactionApiUrl", "{\"dataType\":\"string\",\"dataValue\":\"http://127.0.0.1/not a url\"}");
        PropellerSDKStorage.storeDynamicData(game, url);
        FuelTransactionAPI.init(game, PropellerSDK.instance(), ExampleGame.GAME_ID, ExampleGame.GAME_SECRET);
        assertFalse(FuelTransactionAPI.instance().sendMessageToVGServer(game, FuelTransactionAPI.VGServerMessage.VGSM_CONNECT));
        assertFalse(FuelTransactionAPI.instance().vgServerActive());
    }

    @Test
    public void declinedGoodsStayUnconsumed() {
        startGame();
        String transactionId = listGoods();
        // Passing false declines the goods. The session still closes, but the prize stays
        // unconsumed.
        assertTrue(PropellerSDK.instance().acknowledgeVirtualGoods(transactionId, false));
        await("the session closed", () -> !FuelTransactionAPI.instance().vgServerActive());
        assertFalse(backEnd.scores.get(0).prizeConsumed);
    }

    @Test
    public void refusedConnectionEndsTheSession() {
        startGame();
        // With the tokens expired, the socket handshake's authorization fails. No goods list may
        // arrive, yet the session must still end.
        backEnd.expireTokens();
        assertTrue(PropellerSDK.instance().syncVirtualGoods());
        await("the session closed", () -> !FuelTransactionAPI.instance().vgServerActive());
        assertNull(game.last("PropellerSDKVirtualGoodList"));
    }
}
