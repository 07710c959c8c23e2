/*
 * Exercises how the SDK hands social login, share and invite to the host game. SocialGame starts
 * the SDK with three extra true flags, which these tests treat as turning on the game's own social
 * handling. The plain example game is used where the SDK's own post dialog is expected instead.
 * Each test drives the SDK screen through Device helpers that open it, feed it page messages and
 * close it. It then reads what the game's listener recorded and what the back end received.
 */
package com.solvefen.lib.propeller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import example.Device;
import example.ExampleGame;

public class SocialTest extends SdkTestCase {

    /** A game that hands login, invite and share to its own social network. */
    public static class SocialGame extends ExampleGame {
        @Override
        protected void initializeSdk() {
            PropellerSDK.initialize(GAME_ID, GAME_SECRET, true, true, true);
        }
    }

    /**
     * Builds the map the game would hand back after its own sign-in. Provider and token are fixed
     * and only the id varies, so socialLoginDataNeedsProviderIdAndToken can remove the token to
     * get invalid data.
     */
    private static Map<String, Object> login(String id) {
        Map<String, Object> login = new HashMap<String, Object>();
        login.put("provider", "facebook");
        login.put("id", id);
        login.put("token", "fb-token");
        return login;
    }

    @Test
    public void loggedOutPlayerIsAskedToConnectBeforeTheLaunch() throws Exception {
        startGame(SocialGame.class);
        awaitDynamicData();
        assertTrue(PropellerSDK.instance().launch(game.listener));
        ActivityController<PropellerSDKActivity> screen = Device.openSdkScreen(controller);
        // The page asks to log out, so the SDK is expected to close with an exit and broadcast a
        // user change.
        Device.pageSays(screen.get(), "sdkAction=logout");
        Device.closeSdkScreen(controller, screen);
        assertNotNull(game.last("sdkCompletedWithExit"));
        await("the user changed broadcast", () -> game.last("PropellerSDKUserChanged") != null);

        // This second launch happens while logged out. Instead of the screen, a connect prompt is
        // expected, and its positive button should pass a login request to the game.
        assertTrue(PropellerSDK.instance().launch(game.listener));
        // Runs the main looper so the prompt dialog exists before it is looked up.
        idle();
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Facebook - Connect to play your friends", shadowOf(prompt).getMessage().toString());
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertNotNull(game.last("sdkSocialLogin true"));

        // The game reports its login. This should cause a second /login request, the first being
        // the sign-in at start, carrying the given id inside the JSON login parameter.
        assertTrue(PropellerSDK.instance().sdkSocialLoginCompleted(login("fb-1")));
        await("the social login", () -> backEnd.requestsTo("/login").size() == 2);
        assertEquals("fb-1", new JSONObject(backEnd.requestsTo("/login").get(1).params.get("login")).getString("id"));
        await("the signed in user", () -> PropellerSDKUtil.hasValidUser(game));
        String url = shadowOf(Device.webView(Device.openSdkScreen(controller).get())).getLastLoadedUrl();
        // hostLogin carries URL-encoded JSON, so the expected value is encoded the same way before
        // matching.
        assertTrue(url, url.contains("hostLogin=" + java.net.URLEncoder.encode("{\"facebook\":true}", "UTF-8")));
    }

    @Test
    public void shareIsHandedToTheGameAndRelaunchesWhenDone() {
        startGame(SocialGame.class);
        awaitDynamicData();
        assertTrue(PropellerSDK.instance().launch(game.listener));
        ActivityController<PropellerSDKActivity> screen = Device.openSdkScreen(controller);
        // The long value is percent-encoded here, and the game is expected to receive it decoded
        // as "Join me".
        Device.pageSays(screen.get(), "sdkAction=socialshare&subject=Cup&long=Join%20me");
        Device.closeSdkScreen(controller, screen);
        assertEquals("Join me", game.last("sdkSocialShare").data.get("long"));

        // Completing the share is expected to relaunch the SDK screen, which the next line finds
        // open. Completing the invite also returns true.
        assertTrue(PropellerSDK.instance().sdkSocialShareCompleted());
        assertNotNull(Device.openSdkScreen(controller));
        assertTrue(PropellerSDK.instance().sdkSocialInviteCompleted());
    }

    @Test
    public void gameWithoutSocialSharingGetsThePostDialog() {
        startGame();
        awaitDynamicData();
        assertTrue(PropellerSDK.instance().launch(game.listener));
        ActivityController<PropellerSDKActivity> screen = Device.openSdkScreen(controller);
        // Without SocialGame's flags, an invite is expected to open the SDK's own post dialog
        // while the screen stays open underneath.
        Device.pageSays(screen.get(), "sdkAction=socialinvite&subject=Cup&long=Join%20me&short=Join&link=http%3A%2F%2F127.0.0.1%2Fcup");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof PropellerSDKSocialPostDialog);
        assertTrue(dialog.isShowing());
        assertFalse(screen.get().isFinishing());
        assertFalse(PropellerSDK.instance().hasSocialLogin());
    }

    @Test
    public void socialLoginDataNeedsProviderIdAndToken() {
        startGame(SocialGame.class);
        // Valid data is a JSON object with non-empty string provider, id and token. The list below
        // covers null, non-JSON text, missing keys, a numeric id and an empty or null provider,
        // and each of them must be rejected.
        assertTrue(PropellerSDK.validateSocialLoginData("{\"provider\":\"facebook\",\"id\":\"1\",\"token\":\"t\"}"));
        for (String data : new String[] { null, "not json", "{}", "{\"provider\":\"facebook\",\"id\":\"1\"}",
                "{\"provider\":\"facebook\",\"id\":1,\"token\":\"t\"}", "{\"provider\":\"\",\"id\":\"1\",\"token\":\"t\"}",
                "{\"provider\":null,\"id\":\"1\",\"token\":\"t\"}" }) {
            assertFalse(data, PropellerSDK.validateSocialLoginData(data));
        }
        // A completed login without a token must be refused, and nothing may be stored for the
        // next start.
        Map<String, Object> noToken = login("fb-2");
        noToken.remove("token");
        assertFalse(PropellerSDK.instance().sdkSocialLoginCompleted(noToken));
        assertEquals(null, PropellerSDKStorage.loadSocialLoginData(game));
    }
}
