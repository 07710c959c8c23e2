/*
 * Drives ExampleGame through one full session against a local BackEnd. The session covers sign-in,
 * tournament info, a submitted score and challenge counts, then the SDK screen with scripted page
 * messages, then virtual goods and their acknowledgement. Each step waits with Device.await for a
 * broadcast outcome or a back-end record, so a step that never completes fails by timeout rather
 * than by assertion. The try-with-resources closes the back end at the end.
 */
package example;

import android.content.Intent;

import com.solvefen.lib.propeller.PropellerSDK;
import com.solvefen.lib.propeller.PropellerSDKActivity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.BackEnd;

/**
 * The README's start: the example game on a Robolectric device against the stand-in back end. It
 * prints each outcome as it arrives and fails unless every call came back.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleGameStart {

    @Test
    public void run() throws Exception {
        try (BackEnd backEnd = new BackEnd(ExampleGame.GAME_ID, ExampleGame.GAME_SECRET)) {
            print("stand-in back end at " + backEnd.baseUrl + ", transaction server at " + backEnd.transactionUrl);
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), ExampleGame.class)
                    .putExtra(ExampleGame.EXTRA_SERVERS, backEnd.debugServers());
            ActivityController<ExampleGame> controller = Robolectric.buildActivity(ExampleGame.class, intent).setup();
            final ExampleGame game = controller.get();

            // Waits for both the user broadcast and a user stored on the back end, so the iterator
            // on the next line finds an entry.
            Device.await("sign-in", () -> game.last("PropellerSDKUserChanged") != null && !backEnd.usersByDevice.isEmpty());
            print("signed in as user " + backEnd.usersByDevice.values().iterator().next().id);
            Device.await("dynamic data and loading screen images", () -> !backEnd.requestsTo("loading_portrait.png").isEmpty());

            PropellerSDK sdk = PropellerSDK.instance();
            sdk.syncTournamentInfo();
            Device.await("tournament info", () -> game.last("PropellerSDKTournamentInfo") != null);

            Map<String, Object> result = new HashMap<String, Object>();
            result.put("tournamentID", "t-weekly");
            result.put("matchID", "m-1");
            result.put("score", 4200L);
            print("submitMatchResult " + result + " -> " + sdk.submitMatchResult(result));
            Device.await("the submitted score", () -> !backEnd.requestsTo("/submit_score").isEmpty());
            // Index 0 is the score just submitted, the only one this run sends.
            print("stand-in stored score " + backEnd.scores.get(0).score + " for match " + backEnd.scores.get(0).matchId);

            sdk.syncChallengeCounts();
            Device.await("challenge counts", () -> game.last("PropellerSDKChallengeCountChanged") != null);

            print("launch -> " + sdk.launch(game.listener));
            ActivityController<PropellerSDKActivity> screen = Device.openSdkScreen(controller);
            print("SDK screen loads " + org.robolectric.Shadows.shadowOf(Device.webView(screen.get())).getLastLoadedUrl());
            // The result is printed, not checked, while the first screen is still open.
            print("second launch while open -> " + sdk.launch(game.listener));
            // The three messages go in the page's order: loaded with its size, then the result
            // post, then the respond carrying the next match's ids and URL-encoded params.
            Device.pageSays(screen.get(), "sdkAction=loaded&width=480&height=320&scale=1");
            Device.pageSays(screen.get(), "sdkAction=resultpost&status=true");
            Device.pageSays(screen.get(), "sdkAction=respond&tournamentID=t-weekly&matchID=m-2&paramsJSON=%7B%22round%22%3A%222%22%7D");
            // The screen must have finished by now or closeSdkScreen throws; its result then
            // reaches ExampleGame.onActivityResult.
            Device.closeSdkScreen(controller, screen);
            Device.await("the SDK screen's result", () -> game.last("sdkCompletedWithMatch") != null);

            print("syncVirtualGoods -> " + sdk.syncVirtualGoods());
            Device.await("virtual goods", () -> game.last("PropellerSDKVirtualGoodList") != null);
            // The goods broadcast carries the transaction id that acknowledgeVirtualGoods needs.
            String transactionId = (String) game.last("PropellerSDKVirtualGoodList").data.get("transactionID");
            print("acknowledgeVirtualGoods " + transactionId + " -> " + sdk.acknowledgeVirtualGoods(transactionId, true));
            Device.await("the goods consumed", () -> backEnd.scores.get(0).prizeConsumed);
            print("stand-in consumed the goods of transaction " + transactionId);

            List<ExampleGame.Outcome> outcomes = game.outcomes;
            print("done: " + outcomes.size() + " outcomes");
            // Destroying the game unregisters its receiver before the back end is closed.
            controller.pause().stop().destroy();
        }
    }

    private static void print(String line) {
        System.out.println("[start] " + line);
    }
}
