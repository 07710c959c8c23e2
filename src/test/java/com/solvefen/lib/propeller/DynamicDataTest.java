/*
 * Tests dynamic data. Stored values are parsed by their dataType and fall back to their defaults
 * when malformed, a matching checksum keeps locally stored data, and cooldowns saved before a
 * restart are restored but capped at the current limit.
 */
package com.solvefen.lib.propeller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import org.junit.Test;

public class DynamicDataTest extends SdkTestCase {

    /**
     * Builds a stored entry in the dataType and dataValue form, always with the value as a string.
     */
    private static String value(String type, String value) {
        return "{\"dataType\":\"" + type + "\",\"dataValue\":\"" + value + "\"}";
    }

    @Test
    public void storedValuesAreTypedAndBadOnesFallBackToTheDefaults() {
        startGame();
        Bundle data = new Bundle();
        data.putString("LoadingScreenTimeout", value("integer", "30"));
        // "1.5" is not a valid integer, so the sampling factor reads its default of 1; likewise
        // the colour entry and the non-JSON cooldown give #021525 and 180.
        data.putString("AnalyticsDivisor", value("integer", "1.5"));
        data.putString("LoadingScreenColor", value("colour", "#ffffff"));
        data.putString("SyncChallengeCountsCooldown", "not json");
        PropellerSDKStorage.storeDynamicData(game, data);

        assertEquals(30L, PropellerSDKDynamicData.TIMEOUT_LOADING_SCREEN.value(game));
        assertEquals(1L, PropellerSDKDynamicData.ANALYTICS_SAMPLING_FACTOR.value(game));
        assertEquals("#021525", PropellerSDKDynamicData.COLOR_LOADING_SCREEN.value(game));
        assertEquals(180L, PropellerSDKDynamicData.COOLDOWN_SYNC_CHALLENGE_COUNTS.value(game));
        assertEquals(backEnd.baseUrl + "/sdk/", PropellerSDKDynamicData.ONLINE_SDK_URL.defaultValue());
        assertEquals(Boolean.TRUE, PropellerSDKDynamicData.parseValue(value("boolean", "TRUE")));
        assertEquals(0.25, PropellerSDKDynamicData.parseValue(value("decimal", "0.25")));
        // An entry without dataValue parses to null.
        assertNull(PropellerSDKDynamicData.parseValue("{\"dataType\":\"string\"}"));
    }

    @Test
    public void sameChecksumKeepsTheStoredData() throws Exception {
        startGame();
        awaitDynamicData();
        String checksum = PropellerSDKStorage.loadDynamicData(game).getString("checksum");
        Bundle changed = new Bundle();
        changed.putString("AnalyticsApiUrl", value("string", "http://127.0.0.1:1/elsewhere"));
        PropellerSDKStorage.storeDynamicData(game, changed);

        // Cleared so the cooldown left from start-up does not refuse the request.
        PropellerSDKCooldownManager.instance().clear(PropellerSDKDynamicData.COOLDOWN_REQUEST_DYNAMIC_DATA.key());
        assertTrue(PropellerSDK.instance().requestDynamicData());
        await("the dynamic data request", () -> backEnd.requestsTo("/dynamic_information").size() == 2);
        settle();
        // The second request sends the checksum stored from the first, and the edited URL survives
        // because the stored data is kept.
        assertEquals(checksum, backEnd.requestsTo("/dynamic_information").get(1).params.get("checksum"));
        assertEquals("http://127.0.0.1:1/elsewhere", PropellerSDKDynamicData.ANALYTICS_API_URL.value(game));
    }

    @Test
    public void storedCooldownIsRestoredNoLongerThanTheCurrentLimit() throws Exception {
        startGame();
        String key = PropellerSDKDynamicData.COOLDOWN_SYNC_TOURNAMENT_INFO.key();
        long now = System.currentTimeMillis();
        // Ten days ahead, far beyond the limit of at most 900 seconds that the test expects.
        PropellerSDKStorage.storeCooldownData(game, key, now + 10L * 24L * 3600L * 1000L);
        // This cooldown has already passed, so the restarted game asks for dynamic data again,
        // which makes the two requests counted below.
        PropellerSDKStorage.storeCooldownData(game, PropellerSDKDynamicData.COOLDOWN_REQUEST_DYNAMIC_DATA.key(), now - 1000L);
        controller.pause().stop().destroy();
        restartProcess();
        startGame();

        long end = PropellerSDKCooldownManager.instance().getEndDate(key);
        assertTrue(end > now && end <= System.currentTimeMillis() + 900L * 1000L);
        // A key with no cooldown counts as expired.
        assertTrue(PropellerSDKCooldownManager.instance().hasExpired("never-started"));
        assertEquals(2, backEnd.requestsTo("/dynamic_information").size());
    }
}
