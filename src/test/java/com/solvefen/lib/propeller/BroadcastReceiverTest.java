/*
 * Checks that a map survives PropellerSDKUtil.toBundle and a round trip through an Intent and a
 * Parcel. It must reach PropellerSDKBroadcastReceiver's map callback equal to the original and
 * with its action name.
 */
package com.solvefen.lib.propeller;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;
import android.os.Parcel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BroadcastReceiverTest {

    @Test
    public void receiverGetsTheActionAndItsExtrasAfterParcelling() {
        Map<String, Object> good = new HashMap<String, Object>();
        good.put("goodsId", "prize-1");
        good.put("quantity", 2);
        Map<String, Object> extras = new HashMap<String, Object>();
        extras.put("transactionID", "tx1");
        // A mixed list of a nested map, a String, a Long, a Boolean and a null, each of which must
        // come back with its own type.
        extras.put("virtualGoods", new ArrayList<Object>(Arrays.asList(good, "note", 3L, true, null)));
        extras.put("detail", new HashMap<String, Object>(good));

        Intent intent = new Intent("PropellerSDKVirtualGoodList").putExtras(PropellerSDKUtil.toBundle(extras));
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        // Rewinds the parcel so reading starts at the written intent.
        parcel.setDataPosition(0);
        Intent delivered = Intent.CREATOR.createFromParcel(parcel);
        // Unparcelling the extras needs a class loader that can see PrimitiveParcelable.
        delivered.setExtrasClassLoader(PrimitiveParcelable.class.getClassLoader());

        final List<Object> received = new ArrayList<Object>();
        new PropellerSDKBroadcastReceiver() {
            @Override
            public void onReceive(Context context, String action, Map<String, Object> map) {
                received.add(action);
                received.add(map);
            }
        }.onReceive(RuntimeEnvironment.getApplication(), delivered);
        // Map equality is deep and type-sensitive, so quantity 2 must come back as an Integer and
        // 3L as a Long.
        assertEquals(Arrays.asList("PropellerSDKVirtualGoodList", extras), received);
    }
}
