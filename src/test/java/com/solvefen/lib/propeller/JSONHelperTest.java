/*
 * Pins how JSONHelper converts between JSON text, JSONObject and JSONArray, Maps, Lists and
 * Bundles, using one sample object that holds every JSON value type. The checks cover bad text
 * parsing to null, numbers keeping Integer, Long or Double, nested objects becoming Maps or
 * Bundles, and the round trip back to JSON. The last test stores and reloads a match result
 * through PropellerSDKStorage. Robolectric supplies Bundle and the application context.
 */
package com.solvefen.lib.propeller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class JSONHelperTest {

    /**
     * date is above the int limit of 2147483647 and so needs a Long; none is a JSON null; list
     * mixes an object, a string and a number.
     */
    private static final String JSON = "{\"ok\":true,\"count\":3,\"date\":1800000000000,\"rate\":1.5,\"name\":\"cup\",\"none\":null,"
            + "\"user\":{\"id\":\"u1\"},\"list\":[{\"id\":\"t1\"},\"x\",2]}";

    @Test
    public void badTextParsesToNull() {
        // Null input, or text of the wrong kind for the parser called, gives null instead of
        // throwing.
        assertNull(JSONHelper.parseJSONObject(null));
        assertNull(JSONHelper.parseJSONObject("[1]"));
        assertNull(JSONHelper.parseJSONArray("{\"a\":1}"));
        assertEquals(1, JSONHelper.parseJSONArray("[1]").length());
    }

    @Test
    public void mapsKeepTheJsonTypes() throws Exception {
        Map<String, Object> map = JSONHelper.toMap(new JSONObject(JSON));
        assertEquals(Boolean.TRUE, map.get("ok"));
        // assertEquals compares boxed types, so count must come back as Integer 3, date as Long
        // and rate as Double.
        assertEquals(3, map.get("count"));
        assertEquals(1800000000000L, map.get("date"));
        assertEquals(1.5, map.get("rate"));
        assertTrue(map.containsKey("none") && map.get("none") == null);
        assertEquals("u1", ((Map<?, ?>) map.get("user")).get("id"));
        assertEquals(Arrays.asList("x", 2), ((List<?>) map.get("list")).subList(1, 3));
        // Only lengths are compared, so entry order does not matter; a lost entry or a changed
        // number form would still change the length.
        assertEquals(new JSONObject(JSON).toString().length(), JSONHelper.toJSONObject(map).toString().length());
    }

    @Test
    public void bundlesHoldNestedObjectsAndListsAsTheSdkReadsThem() throws Exception {
        Bundle bundle = JSONHelper.toBundle(new JSONObject(JSON));
        assertEquals(3, bundle.getInt("count"));
        assertEquals(1800000000000L, bundle.getLong("date"));
        assertEquals("u1", bundle.getBundle("user").getString("id"));
        assertEquals(Arrays.asList(JSONHelper.toMap(new JSONObject("{\"id\":\"t1\"}")), "x", 2), PropellerSDKUtil.toMap(bundle).get("list"));
        assertEquals(JSONHelper.toMap(new JSONObject(JSON)).get("list"), JSONHelper.toMap(JSONHelper.toJSONObject(bundle)).get("list"));

        // The boolean picks the form of object elements: true gives Bundles and false gives Maps.
        List<Object> tournaments = JSONHelper.toList(new JSONArray("[{\"id\":\"t1\",\"endDate\":1800000000000}]"), true);
        assertEquals(1800000000000L, ((Bundle) tournaments.get(0)).getLong("endDate"));
        assertTrue(JSONHelper.toList(new JSONArray("[{\"id\":\"t1\"}]"), false).get(0) instanceof Map);
    }

    @Test
    public void storedMatchResultComesBackWithALongScore() {
        Bundle result = new Bundle();
        result.putString("matchID", "m1");
        result.putLong("score", 12L);
        assertTrue(PropellerSDKStorage.storeLastMatchResultData(RuntimeEnvironment.getApplication(), result));
        Bundle loaded = PropellerSDKStorage.loadLastMatchResultData(RuntimeEnvironment.getApplication());
        // Compared with 12L through get, so the long type must survive storage and not just the
        // value.
        assertEquals(12L, loaded.get("score"));
        assertEquals("m1", loaded.getString("matchID"));
    }
}
