package com.solvefen.lib.propeller;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import example.Device;
import example.ExampleGame;
import io.socket.SocketIO;
import standin.BackEnd;

/**
 * Each test gets a fresh stand-in back end and an SDK without the statics an earlier test left, as
 * after a process restart; the example game is the host.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestCase {

    /**
     * Statics of these classes are cleared before each test; a class that gains static state must
     * be added here, or that state leaks from one test into the next.
     */
    private static final Class<?>[] CLASSES_WITH_STATE = { PropellerSDK.class, FuelAPI.class, FuelTransactionAPI.class,
            PropellerSDKAnalytics.class, PropellerSDKCooldownManager.class, PropellerSDKUtil.class, LocalizedString.class,
            FuelCacheManager.class, PropellerSDKNotificationActivity.class };

    protected BackEnd backEnd;
    protected ActivityController<? extends ExampleGame> controller;
    protected ExampleGame game;

    @Before
    public void startBackEnd() throws Exception {
        restartProcess();
        backEnd = new BackEnd(ExampleGame.GAME_ID, ExampleGame.GAME_SECRET);
    }

    @After
    public void stopBackEnd() throws Exception {
        // Let the replies still on their way reach this test's looper, not the next test's
        settle();
        // restartProcess only drops the references, so a transaction socket still open here would
        // stay connected after the servers close.
        FuelTransactionAPI transactions = FuelTransactionAPI.instance();
        if (transactions != null && transactions.vgServerActive()) {
            ((SocketIO) field(FuelTransactionAPI.class, "socketio").get(transactions)).disconnect();
        }
        backEnd.close();
    }

    protected ExampleGame startGame() {
        return startGame(ExampleGame.class);
    }

    /** Starts the host game and waits until the SDK has signed in. */
    protected <T extends ExampleGame> T startGame(Class<T> type) {
        // The extra hands the SDK this back end's server URLs.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), type).putExtra(ExampleGame.EXTRA_SERVERS, backEnd.debugServers());
        ActivityController<T> started = Robolectric.buildActivity(type, intent).setup();
        // Kept so tests can open and close the SDK screen on top of the game.
        controller = started;
        game = started.get();
        await("sign-in", () -> PropellerSDKUtil.hasValidUser(game));
        return started.get();
    }

    /** Waits until the dynamic data and the loading screen images are stored. */
    protected void awaitDynamicData() {
        await("dynamic data", () -> PropellerSDKStorage.loadCachedImageData(game).containsKey("LoadingScreenPortrait"));
    }

    protected static java.util.Map<String, Object> matchResult(String tournamentId, String matchId, long score) {
        java.util.Map<String, Object> result = new java.util.HashMap<String, Object>();
        result.put("tournamentID", tournamentId);
        result.put("matchID", matchId);
        result.put("score", score);
        return result;
    }

    protected static void await(String what, BooleanSupplier condition) {
        Device.await(what, condition);
    }

    /** Runs the main looper until the stand-in has had no new request for 300 ms. */
    protected void settle() throws InterruptedException {
        long end = System.currentTimeMillis() + 300L;
        // seen starts at -1 so the first pass counts as a change; every change in the request
        // count restarts the 300 ms quiet window.
        for (int seen = -1; System.currentTimeMillis() < end; Thread.sleep(10L)) {
            ShadowLooper.idleMainLooper();
            if (seen != backEnd.requests.size()) {
                seen = backEnd.requests.size();
                end = Math.min(System.currentTimeMillis() + 300L, end + 3000L);
            }
        }
    }

    /** The live threads with a frame of this text in their stack. */
    protected static List<Thread> threadsIn(String frame) {
        List<Thread> threads = new ArrayList<Thread>();
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            // Matches the text of the whole stack, so any class, method or file name containing
            // frame counts; the calling thread is included too.
            if (Arrays.toString(thread.getValue()).contains(frame)) {
                threads.add(thread.getKey());
            }
        }
        return threads;
    }

    protected static void idle() {
        ShadowLooper.idleMainLooper();
    }

    protected static Looper mainLooper() {
        return Looper.getMainLooper();
    }

    /** The SDK's in-memory state is gone; what it stored stays. */
    protected static void restartProcess() throws Exception {
        for (Class<?> type : CLASSES_WITH_STATE) {
            for (Field field : type.getDeclaredFields()) {
                int modifiers = field.getModifiers();
                // Only non-final statics named s or m followed by a capital are reset, since
                // Field.set throws on a static final. Only boolean and int get a zero; any other
                // primitive type here makes set throw.
                if (Modifier.isStatic(modifiers) && !Modifier.isFinal(modifiers) && field.getName().matches("[sm][A-Z].*")) {
                    field.setAccessible(true);
                    Class<?> fieldType = field.getType();
                    field.set(null, fieldType == boolean.class ? (Object) false : fieldType == int.class ? (Object) 0 : null);
                }
            }
        }
        // Dropping the singleton makes the next getInstance build a fresh manager, so receivers
        // registered in an earlier test are gone.
        field(LocalBroadcastManager.class, "mInstance").set(null, null);
    }

    protected static Field field(Class<?> type, String name) throws NoSuchFieldException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
