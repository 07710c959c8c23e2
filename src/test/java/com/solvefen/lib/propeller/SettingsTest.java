/*
 * Checks that the language, orientation and notification icon set on the running SDK reach the
 * launch intent, the URL the SDK screen loads, the localized strings and posted notifications, and
 * that bad values are refused. Each test starts the example game through the base class, which
 * signs it in against a fresh back end.
 */
package com.solvefen.lib.propeller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import junit.framework.AssertionFailedError;

import org.junit.Test;

import example.Device;

public class SettingsTest extends SdkTestCase {

    @Test
    public void languageOrientationAndIconReachTheScreenAndTheNotifications() {
        startGame();
        // Waits until the loading-screen image is cached, so the launch below runs with the
        // dynamic data already in place.
        awaitDynamicData();
        PropellerSDK sdk = PropellerSDK.instance();
        // The code is in mixed case on purpose: the checks below still expect the French strings
        // and lang=fr in the loaded URL.
        sdk.setLanguageCode("FR-ca");
        sdk.setOrientation("landscape");
        assertTrue(sdk.setNotificationIcon(android.R.drawable.ic_dialog_info));

        assertTrue(sdk.launch(game.listener));
        Intent started = shadowOf(game).peekNextStartedActivityForResult().intent;
        assertEquals("landscape", started.getStringExtra(game.getPackageName() + ".intent_extra_psdk_launch_orientation"));
        String url = shadowOf(Device.webView(Device.openSdkScreen(controller).get())).getLastLoadedUrl();
        assertTrue(url, url.contains("lang=fr") && url.contains("gameOrientation=landscape"));
        assertEquals("Finir", LocalizedString.sharedInstance().localString(LocalizedStringEnum.LSE_Close));

        // The lookup below finds this notification under the SDK class name as its tag and id 0,
        // and expects the small icon set above.
        PropellerSDKUtil.postNotification(game, null, PropellerSDKUtil.getNotificationSmallIconResId(game), "t", null, "title", "text", 0);
        NotificationManager notificationManager = (NotificationManager) game.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(notificationManager).getNotification(PropellerSDK.class.getName(), 0);
        assertEquals(android.R.drawable.ic_dialog_info, notification.getSmallIcon().getResId());
    }

    @Test
    public void badSettingsAreRefused() {
        startGame();
        PropellerSDK sdk = PropellerSDK.instance();
        // A one-letter code and null are both expected to be ignored, so the close label keeps its
        // English default.
        sdk.setLanguageCode("d");
        sdk.setLanguageCode(null);
        assertEquals("Close", LocalizedString.sharedInstance().localString(LocalizedStringEnum.LSE_Close));
        assertFalse(sdk.setNotificationIcon("no_such_icon"));
        // An unknown orientation is expected to fail through a JUnit assertion whose message names
        // gameOrientation, not through a return value.
        try {
            sdk.setOrientation("sideways");
            fail("accepted an unknown orientation");
        } catch (AssertionFailedError expected) {
            assertTrue(expected.getMessage().contains("gameOrientation"));
        }
    }
}
