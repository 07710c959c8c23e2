/*
 * Tracks cooldown windows in a single in-memory map that lives for the process, keyed by event
 * name. start records a window of wall-clock milliseconds, hasExpired tests the current time
 * against it, getEndDate reports when it ends and clear drops it. The instance is created lazily
 * without synchronization. A key that was never started, or was cleared, counts as expired.
 */
package com.solvefen.lib.propeller;

import android.content.Context;
import android.text.TextUtils;
import android.util.Pair;

import java.util.HashMap;
import java.util.Map;

// This class manages cooldown where an event is allowed to be
// performed again only after a certain amount of time has passed.
class PropellerSDKCooldownManager {
    private static PropellerSDKCooldownManager sInstance;

    public static PropellerSDKCooldownManager instance() {
        if (sInstance == null) {
            sInstance = new PropellerSDKCooldownManager();
        }
        return sInstance;
    }

    /**
     * Maps each key to a pair: first is the start time, second is the start time plus the delay,
     * both from System.currentTimeMillis.
     */
    private Map<String, Pair<Long, Long>> mCache;

    private PropellerSDKCooldownManager() {
        mCache = new HashMap<>();
    }

    public void clear(String key) {
        mCache.remove(key);
    }

    public long getEndDate(String key) {
        // Returns 0 for an empty or unknown key, so callers cannot tell "no cooldown" from an end
        // time of 0.
        long result = 0;
        if (!TextUtils.isEmpty(key)) {
            Pair<Long, Long> value = mCache.get(key);
            if (value != null) {
                result = value.second;
            }
        }
        return result;
    }

    public boolean hasExpired(String key) {
        boolean result = true;
        if (!TextUtils.isEmpty(key)) {
            Pair<Long, Long> value = mCache.get(key);
            if (value != null) {
                long now = System.currentTimeMillis();
                // Example: a start at 1000 with delay 500 stores (1000, 1500). At 1200 this
                // returns false, and at 1600 it returns true. A clock moved back before the start,
                // or an end that overflowed below the start, also counts as expired.
                result = now < value.first || now > value.second || (value.second < value.first);
            }
        }
        return result;
    }

    public void start(Context context, String key, long expirationDelay) {
        // A null context, an empty key or a negative delay leaves any existing entry unchanged. A
        // delay of 0 makes the window a single millisecond.
        if (context != null && !TextUtils.isEmpty(key) && expirationDelay >= 0) {
            long now = System.currentTimeMillis();
            mCache.put(key, new Pair<>(now, now+expirationDelay));
        }
    }
}
