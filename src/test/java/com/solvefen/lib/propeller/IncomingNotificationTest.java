/*
 * Follows incoming notifications from arrival to the game: a local alarm handed to
 * PropellerSDKLocalNotificationReceiver, and a push payload passed to handleGCMNotification.
 * Whether something is posted depends on how the app's process looks. appNotRunning makes it
 * appear cached, and posted reads back what the SDK put in the notification manager. alarm builds
 * the receiver intent with a grantooId marker and a tournament deep link. The first test walks the
 * whole path: posted notification, tap intent, notification activity, relaunched game,
 * implicit-launch event, and the deep link in the SDK screen's URL.
 */
package com.solvefen.lib.propeller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.Collections;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import example.Device;
import example.ExampleGame;

public class IncomingNotificationTest extends SdkTestCase {

    private static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** The receiver runs in the app's process, which is in the background. */
    private static void appNotRunning() {
        // Robolectric's ActivityManager shadow reports only the processes set here, so the SDK
        // sees one process for this package with IMPORTANCE_CACHED.
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        process.processName = context().getPackageName();
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        ActivityManager activityManager = (ActivityManager) context().getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(activityManager).setProcesses(Collections.singletonList(process));
    }

    private static Notification posted() {
        NotificationManager notificationManager = (NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE);
        // Reads the notification posted with PropellerSDK's class name as tag and id 0; this is
        // null when nothing was posted, as several tests assert.
        return shadowOf(notificationManager).getNotification(PropellerSDK.class.getName(), 0);
    }

    /**
     * In these tests the marker faddface leads to a posting and cafebabe is refused.
     */
    private static Intent alarm(String marker) {
        Bundle deepLink = new Bundle();
        // sdkAction and type are the keys that reappear as query parameters of the SDK screen URL
        // at the end of the first test.
        deepLink.putString("sdkAction", "tournament");
        deepLink.putString("type", "tournamentStart");
        return new Intent(context(), PropellerSDKLocalNotificationReceiver.class)
                .putExtra("grantooId", marker)
                .putExtra("ticker", "Cup starts").putExtra("title", "Example").putExtra("text", "The cup has begun")
                .putExtra("number", 0).putExtra("deepLink", deepLink);
    }

    @Test
    public void alarmPostsANotificationWhoseTapLaunchesTheSdkFromTheDeepLink() {
        startGame();
        // The game activity is torn down and the process marked as background, so the alarm
        // arrives as if the app were closed.
        controller.pause().stop().destroy();
        appNotRunning();

        // onReceive is called directly rather than through a broadcast, and posted() reads the
        // result with no wait.
        new PropellerSDKLocalNotificationReceiver().onReceive(context(), alarm("faddface"));
        Notification notification = posted();
        assertEquals("The cup has begun", shadowOf(notification).getContentText().toString());
        // contentIntent is a PendingIntent, and its saved intent is what a tap would start.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(PropellerSDKNotificationActivity.class.getName(), tap.getComponent().getClassName());

        ActivityController<PropellerSDKNotificationActivity> opened = Robolectric.buildActivity(PropellerSDKNotificationActivity.class, tap).setup();
        // The notification activity finishes during setup and only hands off to the game activity.
        assertTrue(opened.get().isFinishing());
        Intent launch = shadowOf(opened.get()).getNextStartedActivity();
        assertEquals(ExampleGame.class.getName(), launch.getComponent().getClassName());

        // The relaunch intent gets the back end's server list. controller and game then switch to
        // the new instance so the shared helpers act on it.
        ActivityController<ExampleGame> relaunched = Robolectric.buildActivity(ExampleGame.class, launch.putExtra(ExampleGame.EXTRA_SERVERS, backEnd.debugServers())).setup();
        controller = relaunched;
        game = relaunched.get();
        await("the implicit launch", () -> game.last("PropellerSDKImplicitLaunch") != null);
        // Here the state is starting because the game came up from the tap;
        // pushWhileRunningOnlyRoutesTheDeepLink sees running instead.
        assertEquals("starting", game.last("PropellerSDKImplicitLaunch").data.get("applicationState"));

        awaitDynamicData();
        assertTrue(PropellerSDK.instance().launch(game.listener));
        String url = shadowOf(Device.webView(Device.openSdkScreen(controller).get())).getLastLoadedUrl();
        assertTrue(url, url.contains("sdkAction=tournament") && url.contains("type=tournamentStart"));
    }

    @Test
    public void tapWithoutAKnownGameActivityOnlyFinishes() {
        // No game was started in this test, so the activity has nothing to launch and only
        // finishes.
        ActivityController<PropellerSDKNotificationActivity> opened = Robolectric.buildActivity(PropellerSDKNotificationActivity.class,
                new Intent(context(), PropellerSDKNotificationActivity.class).putExtra("grantooId", "faddface")).setup();
        assertTrue(opened.get().isFinishing());
        assertNull(shadowOf(opened.get()).getNextStartedActivity());
    }

    @Test
    public void pushWhileRunningOnlyRoutesTheDeepLink() {
        startGame();
        // grantooId marker, a deepLink, and an aps block with the alert text and the badge count.
        Intent push = new Intent().putExtra("payload", "{\"grantooId\":\"faddface\",\"deepLink\":{\"sdkAction\":\"tournament\"},"
                + "\"aps\":{\"alert\":\"Your turn\",\"badge\":2}}");
        // With the app in front the push is only routed as an implicit launch, so posted() stays
        // null.
        assertTrue(PropellerSDK.handleGCMNotification(game, push, new Intent()));
        await("the implicit launch", () -> game.last("PropellerSDKImplicitLaunch") != null);
        assertEquals("running", game.last("PropellerSDKImplicitLaunch").data.get("applicationState"));
        assertNull(posted());
    }

    @Test
    public void pushWhileNotRunningIsPosted() {
        startGame();
        appNotRunning();
        // customData gives the title, aps.alert the text and aps.badge the notification number.
        Intent push = new Intent().putExtra("payload", "{\"grantooId\":\"faddface\",\"aps\":{\"alert\":\"Your turn\",\"badge\":2}}")
                .putExtra("customData", "{\"title\":\"Cup\"}");
        // The SDK fills in the receiver intent passed here, and the last assertion finds grantooId
        // copied onto it.
        Intent receiverIntent = new Intent(context(), PropellerSDKNotificationActivity.class);
        assertTrue(PropellerSDK.handleGCMNotification(game, push, receiverIntent));
        Notification notification = posted();
        assertEquals("Your turn", shadowOf(notification).getContentText().toString());
        assertEquals("Cup", shadowOf(notification).getContentTitle().toString());
        assertEquals(2, notification.number);
        assertEquals("faddface", receiverIntent.getStringExtra("grantooId"));
    }

    @Test
    public void foreignOrDisabledNotificationsAreNotPosted() {
        startGame();
        appNotRunning();
        // A foreign marker and payload text that is not JSON both return false.
        assertFalse(PropellerSDK.handleLocalNotification(context(), alarm("cafebabe"), new Intent()));
        assertFalse(PropellerSDK.handleGCMNotification(context(), new Intent().putExtra("payload", "not json"), new Intent()));
        PropellerSDK.disableNotification(PropellerSDKNotificationType.LOCAL);
        // Returns true even though LOCAL is disabled, and nothing is posted.
        assertTrue(PropellerSDK.handleLocalNotification(context(), alarm("faddface"), new Intent()));
        assertNull(posted());
    }
}
