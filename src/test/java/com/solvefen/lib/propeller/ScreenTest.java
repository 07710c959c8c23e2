/*
 * Exercises PropellerSDKActivity, the web screen the SDK opens on launch, through the messages its
 * page sends and the outcomes it reports to the game's listener. open starts the game, waits for
 * dynamic data, launches the SDK and returns the opened screen. Device.pageSays hands the activity
 * a query-string message as the page would send it, and after Device.closeSdkScreen the listener's
 * result is read from game.last or game.outcomes. Further tests cover which URLs the web view
 * loads in place, FuelCacheManager fetching again after a failed download, a pause/resume race in
 * PropellerSDKTimer, the listener's lifecycle order and the loading-timeout dialog.
 */
package com.solvefen.lib.propeller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import example.Device;

public class ScreenTest extends SdkTestCase {

    private ActivityController<PropellerSDKActivity> open(PropellerSDKListener listener) {
        startGame();
        awaitDynamicData();
        // null means the game's own listener; a refused launch stops the test here.
        assertTrue(PropellerSDK.instance().launch(listener == null ? game.listener : listener));
        return Device.openSdkScreen(controller);
    }

    @Test
    public void loadsTheOnlinePageAndExitsOnDismiss() {
        ActivityController<PropellerSDKActivity> screen = open(null);
        String url = shadowOf(Device.webView(screen.get())).getLastLoadedUrl();
        // The page loads from the back end's /sdk/ path with the action, game ID and language as
        // query parameters.
        assertTrue(url, url.startsWith(backEnd.baseUrl + "/sdk/?"));
        assertTrue(url, url.contains("sdkAction=launch") && url.contains("gameID=example-game") && url.contains("lang=en"));
        // A second launch while the screen is open is refused.
        assertFalse(PropellerSDK.instance().launch(game.listener));

        Device.pageSays(screen.get(), "sdkAction=dismiss");
        Device.closeSdkScreen(controller, screen);
        assertNotNull(game.last("sdkCompletedWithExit"));
        // After the screen closes, launch is accepted again.
        assertTrue(PropellerSDK.instance().launch(game.listener));
    }

    @Test
    public void respondHandsTheMatchToTheGame() {
        ActivityController<PropellerSDKActivity> screen = open(null);
        Device.pageSays(screen.get(), "sdkAction=respond&tournamentID=t-weekly&matchID=m-9&paramsJSON=%7B%22round%22%3A%223%22%7D");
        Device.closeSdkScreen(controller, screen);
        java.util.Map<String, Object> match = game.last("sdkCompletedWithMatch").data;
        assertEquals("m-9", match.get("matchID"));
        // The string "3" from paramsJSON arrives in params as the integer 3.
        assertEquals(3, ((java.util.Map<?, ?>) match.get("params")).get("round"));
    }

    @Test
    public void failedReportsTheFailureWithItsData() {
        ActivityController<PropellerSDKActivity> screen = open(null);
        Device.pageSays(screen.get(), "sdkAction=failed&reason=maintenance");
        Device.closeSdkScreen(controller, screen);
        // The failure is reported under the message Propeller SDK server error, with the page's
        // reason in its data.
        assertEquals("maintenance", game.last("sdkFailed Propeller SDK server error").data.get("reason"));
    }

    @Test
    public void pageMessagesUpdateTheScreenAndTheSdk() throws Exception {
        ActivityController<PropellerSDKActivity> screen = open(null);
        PropellerSDKActivity activity = screen.get();
        Device.pageSays(activity, "sdkAction=loadedamount&amount=50");
        // A width of 400 at scale 2 makes the web view's container 800 wide.
        Device.pageSays(activity, "sdkAction=loaded&width=400&height=300&scale=2");
        assertEquals(800, ((android.view.View) Device.webView(activity).getParent()).getLayoutParams().width);
        Device.pageSays(activity, "sdkAction=challengecount&myturn=4");
        // myturn=4 lands in the private challenge count, read by reflection.
        assertEquals(4, field(PropellerSDK.class, "mChallengeCount").getInt(PropellerSDK.instance()));
        Device.pageSays(activity, "sdkAction=setuserdetail&nickname=Ace");
        assertEquals("Ace", PropellerSDKStorage.loadUserDetails(activity).getString("nickname"));
        Device.pageSays(activity, "sdkAction=interruptible&enable=true");
        assertTrue(field(PropellerSDKActivity.class, "mHardwareButtonsEnabled").getBoolean(activity));
        // The whitelist is a URL-encoded JSON list of regex entries; afterwards a back-end URL
        // loads in place, so shouldOverrideUrlLoading returns false.
        Device.pageSays(activity, "sdkAction=whitelist&whitelist=" + java.net.URLEncoder.encode("[{\"regex\":\"http://127\\\\.0\\\\.0\\\\.1:.*\"}]", "UTF-8"));
        WebView webView = Device.webView(activity);
        assertFalse(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, backEnd.baseUrl + "/sdk/next"));

        Device.pageSays(activity, "sdkAction=getCredentials&callback=gotCredentials");
        String call = shadowOf(Device.webView(activity)).getLastLoadedUrl();
        // The reply is a javascript: URL that calls the named callback only if it is a function,
        // passing the credentials as JSON.
        assertTrue(call, call.startsWith("javascript:if (typeof(gotCredentials) === 'function') gotCredentials({"));
        // Cuts the JSON object out from the first { to the last } of that call.
        JSONObject credentials = new JSONObject(call.substring(call.indexOf('{'), call.lastIndexOf('}') + 1));
        assertEquals(PropellerSDKStorage.loadUserDetails(activity).getString("userID"), credentials.getString("userId"));

        // website and email each start an activity, a view of the URL and a chooser, and neither
        // one finishes the screen.
        Device.pageSays(activity, "sdkAction=website&url=" + java.net.URLEncoder.encode("http://127.0.0.1/help", "UTF-8"));
        assertEquals("http://127.0.0.1/help", shadowOf(activity).getNextStartedActivity().getDataString());
        Device.pageSays(activity, "sdkAction=email&email=help%40example.com&subject=Hi");
        assertEquals(android.content.Intent.ACTION_CHOOSER, shadowOf(activity).getNextStartedActivity().getAction());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void malformedMessagesAreIgnoredOrFailTheScreen() {
        ActivityController<PropellerSDKActivity> screen = open(null);
        PropellerSDKActivity activity = screen.get();
        // An unknown action returns false and leaves the screen open.
        assertFalse(activity.handleProtocolAction("sdkAction=nosuchaction"));
        assertFalse(activity.isFinishing());
        // myturn without a value also returns false, but it finishes the screen and reports the
        // missing parameter to the game.
        assertFalse(activity.handleProtocolAction("sdkAction=challengecount&myturn"));
        assertTrue(activity.isFinishing());
        Device.closeSdkScreen(controller, screen);
        assertTrue(game.outcomes.toString(), game.outcomes.toString().contains("Missing expected query parameter myturn"));

        // Built with no extras, the activity finishes itself during create.
        ActivityController<PropellerSDKActivity> withoutExtras = Robolectric.buildActivity(PropellerSDKActivity.class).create();
        assertTrue(withoutExtras.get().isFinishing());
        withoutExtras.destroy();
    }

    @Test
    public void onlyTheTrustedHostsLoadInTheScreen() {
        PropellerSDKActivity activity = open(null).get();
        WebView webView = Device.webView(activity);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // The first two URLs load in place. The last two only carry the portal names in their
        // query strings, so they are intercepted (true), and that finishes the screen.
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://www.sdkportal.example:8080/sdk/"));
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://s3.amazonaws.com/sdkportal-1/maintenance.html"));
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://other.example/?next=.sdkportal.example/"));
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://other.example?.amazonaws.com/sdkportal/maintenance.html"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void cachedFilesAreDownloadedAgainAfterAFailure() throws Exception {
        PropellerSDKActivity activity = open(null).get();
        FuelCacheManager cache = FuelCacheManager.instance();
        // Empty URL and names give null.
        assertNull(cache.load(activity, "", "", ""));

        String url = backEnd.baseUrl + "/images/banner.png";
        backEnd.failNext("/images/banner.png", 1, 503);
        // load returns null until the file is cached, yet it has already asked the back end; the
        // 503 fails the first fetch, and polling load brings a second fetch that succeeds.
        assertNull(cache.load(activity, url, "banner.png", ""));
        await("the failed download", () -> backEnd.requestsTo("/images/banner.png").size() == 1);
        await("the second download", () -> cache.load(activity, url, "banner.png", "") != null);

        // Binding port 0 on loopback and closing it at once gives a port where connections are
        // refused.
        java.net.ServerSocket closed = new java.net.ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress());
        closed.close();
        String refused = "http://127.0.0.1:" + closed.getLocalPort() + "/banner.png";
        assertNull(cache.load(activity, refused, "banner.png", ""));
        Map<?, ?> entries = (Map<?, ?>) field(FuelCacheManager.class, "cacheEntries").get(cache);
        // After the refused download, the entry keyed by the URL's MD5 is dropped from the private
        // cacheEntries map.
        await("the refused download forgotten", () -> !entries.containsKey(PropellerSDKUtil.md5(refused)));
    }

    @Test
    public void timerResumedJustBeforeItsPauseWaitStillFires() throws Exception {
        CountDownLatch fired = new CountDownLatch(1);
        // fired counts down when the timer's action runs; the test passes if that happens within
        // five seconds.
        PropellerSDKTimer timer = new PropellerSDKTimer(fired::countDown, 50L, 20L, false);
        timer.start();
        timer.pause();
        // Read by reflection so this thread can hold the task's monitor.
        Object task = field(PropellerSDKTimer.class, "mTimerTask").get(timer);
        synchronized (task) {
            // The task has seen the pause and waits for its own monitor, which this thread holds
            await("the paused task", () -> threadsIn("PropellerSDKTimerTask").stream().anyMatch(thread -> thread.getState() == Thread.State.BLOCKED));
            // resume comes while the task is still blocked ahead of its pause wait, and the action
            // must still fire once the monitor is released.
            timer.resume();
        }
        assertTrue(fired.await(5L, TimeUnit.SECONDS));
        timer.cancel();
    }

    @Test
    public void listenerFollowsTheScreenLifecycle() {
        final List<String> calls = new ArrayList<String>();
        PropellerSDKListener listener = new PropellerSDKListener() {
            @Override public void sdkCompletedWithExit() { calls.add("exit"); }
            @Override public void sdkCompletedWithMatch(java.util.Map<String, Object> matchInfo) { }
            @Override public void sdkFailed(String errorMessage, java.util.Map<String, Object> errorInfo) { }
            @Override public void sdkOnCreate(Context context, Bundle state) { calls.add("create"); }
            @Override public void sdkOnStart(Context context) { calls.add("start"); }
            @Override public void sdkOnResume(Context context) { calls.add("resume"); }
            @Override public void sdkOnPause(Context context) { calls.add("pause"); }
            @Override public void sdkOnStop(Context context) { calls.add("stop"); }
            @Override public void sdkOnDestroy(Context context) { calls.add("destroy"); }
        };
        ActivityController<PropellerSDKActivity> screen = open(listener);
        Device.pageSays(screen.get(), "sdkAction=dismiss");
        Device.closeSdkScreen(controller, screen);
        // The callbacks follow the activity lifecycle, and exit comes last, after destroy.
        assertEquals("[create, start, resume, pause, stop, destroy, exit]", calls.toString());
    }

    @Test
    public void loadingTimeoutOffersRetryAndClose() throws Exception {
        startGame();
        awaitDynamicData();
        Bundle timeout = new Bundle();
        // Stored in the integer dynamic-data format, so the dialog appears before the page reports
        // that it has loaded.
        timeout.putString("LoadingScreenTimeout", "{\"dataType\":\"integer\",\"dataValue\":\"1\"}");
        PropellerSDKStorage.storeDynamicData(game, timeout);
        assertTrue(PropellerSDK.instance().launch(game.listener));
        ActivityController<PropellerSDKActivity> screen = Device.openSdkScreen(controller);
        await("the timeout dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Timeout", shadowOf(dialog).getTitle().toString());
        // The negative button cancels the loading, which ends the screen with the network-latency
        // failure.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Lets the main looper run the click's work before the screen is closed.
        idle();
        Device.closeSdkScreen(controller, screen);
        assertTrue(game.outcomes.toString(), game.outcomes.toString().contains("Loading cancelled due to network latency"));
    }
}
