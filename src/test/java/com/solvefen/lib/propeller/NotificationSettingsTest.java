/*
 * Checks that notification settings are kept per type, reported to a
 * PropellerSDKNotificationListener, and acted on. Turning PUSH off or on removes or sends the push
 * token on the user's back-end record. Disabling LOCAL clears the scheduled alarms. mListener logs
 * each callback as text such as "disabled PUSH" in mCalls, so a single toString comparison checks
 * both which callbacks ran and their order.
 */
package com.solvefen.lib.propeller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import standin.BackEnd;

public class NotificationSettingsTest extends SdkTestCase {

    private final List<String> mCalls = new ArrayList<String>();

    private final PropellerSDKNotificationListener mListener = new PropellerSDKNotificationListener() {
        @Override
        public void sdkOnNotificationEnabled(Context context, PropellerSDKNotificationType type) {
            mCalls.add("enabled " + type);
        }

        @Override
        public void sdkOnNotificationDisabled(Context context, PropellerSDKNotificationType type) {
            mCalls.add("disabled " + type);
        }
    };

    @Test
    public void settingsAreKeptAndThePushTokenFollowsThem() {
        startGame();
        PropellerSDK.setNotificationListener(mListener);
        assertTrue(PropellerSDK.isNotificationEnabled(game, PropellerSDKNotificationType.PUSH));
        // The push fields are read from this user's record on the back end.
        BackEnd.User user = backEnd.usersByDevice.values().iterator().next();

        PropellerSDK.setNotificationToken("push-1");
        await("the push token", () -> "push-1".equals(user.push.get("pushToken")));
        // The provider is recorded as gcms next to the token.
        assertEquals("gcms", user.push.get("pushProvider"));

        assertTrue(PropellerSDK.disableNotification(PropellerSDKNotificationType.PUSH));
        assertFalse(PropellerSDK.isNotificationEnabled(game, PropellerSDKNotificationType.PUSH));
        assertTrue(PropellerSDK.isNotificationEnabled(game, PropellerSDKNotificationType.LOCAL));
        // Disabling PUSH empties the push fields on the user record while LOCAL stays on.
        await("the push token removed", () -> user.push.isEmpty());

        assertTrue(PropellerSDK.enableNotification(PropellerSDKNotificationType.PUSH));
        await("the push token again", () -> "push-1".equals(user.push.get("pushToken")));
        // Only the two setting changes are logged; setNotificationToken did not call the listener.
        assertEquals("[disabled PUSH, enabled PUSH]", mCalls.toString());
    }

    @Test
    public void allAndNoneCoverEveryType() {
        startGame();
        // ALL expands to both types, so two disabled calls are logged, PUSH first.
        assertTrue(PropellerSDKNotificationManager.setEnabled(game, false, mListener, PropellerSDKNotificationType.ALL));
        assertFalse(PropellerSDK.isNotificationEnabled(game, PropellerSDKNotificationType.ALL));
        assertEquals("[disabled PUSH, disabled LOCAL]", mCalls.toString());

        mCalls.clear();
        // NONE, the repeated LOCAL and the null entry add nothing, so exactly one enabled LOCAL
        // call is logged.
        assertTrue(PropellerSDKNotificationManager.setEnabled(game, true, mListener, PropellerSDKNotificationType.NONE,
                PropellerSDKNotificationType.LOCAL, PropellerSDKNotificationType.LOCAL, null));
        assertEquals("[enabled LOCAL]", mCalls.toString());
        // With only LOCAL on, ALL now counts as enabled, although it was false with both off.
        assertTrue(PropellerSDK.isNotificationEnabled(game, PropellerSDKNotificationType.ALL));
        assertFalse(PropellerSDK.isNotificationEnabled(game, PropellerSDKNotificationType.NONE));
        // A null type is refused with false.
        assertFalse(PropellerSDK.enableNotification(null));
    }

    @Test
    public void disablingLocalNotificationsCancelsTheTournamentAlarms() {
        startGame();
        AlarmManager alarmManager = (AlarmManager) game.getSystemService(Context.ALARM_SERVICE);
        await("the tournament alarms", () -> !shadowOf(alarmManager).getScheduledAlarms().isEmpty());
        assertTrue(PropellerSDK.disableNotification(PropellerSDKNotificationType.LOCAL));
        // Checked with no wait, so the alarms are cancelled within disableNotification.
        assertTrue(shadowOf(alarmManager).getScheduledAlarms().isEmpty());
        assertNull(shadowOf(alarmManager).peekNextScheduledAlarm());
    }
}
