package com.solvefen.lib.propeller;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;

import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void initializes() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Method m = PropellerSDK.class.getDeclaredMethod("useDebugServers", String.class, String.class, String.class, String.class, String.class, String.class, String.class);
        m.setAccessible(true);
        String u = "http://127.0.0.1:9";
        m.invoke(null, u + "/sdk/", u + "/api", u + "/api", u + "/ch", u + "/cdn", u, "UA");
        PropellerSDK.onCreate(activity);
        PropellerSDK.initialize("game", "secret");
        ShadowLooper.idleMainLooper();
        assertNotNull(PropellerSDK.instance());
        System.out.println("package " + activity.getPackageName() + " target " + activity.getApplicationInfo().targetSdkVersion);
    }
}
