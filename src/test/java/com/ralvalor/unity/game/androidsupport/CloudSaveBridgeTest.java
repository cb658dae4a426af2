/*
 * Drives the CloudSaveManager that bridge.onCreate creates, calling its suspend functions on the
 * test thread through block. The single case runs in order: a load with nobody signed in fails and
 * saves are refused; after sign-in a load adopts the cloud copy; the first save uploads while a
 * second is only staged; the staged value goes up when the activity goes to the background; and
 * markUnsynced clears the local copy and blocks saves again.
 */
package com.ralvalor.unity.game.androidsupport;

import static com.zenratra.storage.Await.cloud;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.zenratra.storage.Await;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.HashMap;
import java.util.Map;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScope;
import standin.StandinServers;

/** Cloud save through the bridge: the cloud save manager after onCreate. */
@RunWith(RobolectricTestRunner.class)
public class CloudSaveBridgeTest {
    private final AndroidWithUnity bridge = AndroidWithUnity.getInstance();
    private ActivityController<Activity> activity;

    @Before
    public void setUp() throws Exception {
        StandinServers.start();
        activity = Robolectric.buildActivity(Activity.class).setup();
        bridge.onCreate(activity.get());
        shadowOf(Looper.getMainLooper()).idle();
        Await.freshClock();
    }

    @After
    public void tearDown() {
        if (bridge.getActivity() != null) bridge.onDestroy();
    }

    /**
     * runBlocking with EmptyCoroutineContext runs the suspend lambda on the calling thread and
     * returns its result.
     */
    private static <T> T block(Function2<CoroutineScope, Continuation<? super T>, Object> call) throws Exception {
        return BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, call);
    }

    private static Map<String, String> values(String key, String value) {
        // Hands the manager a mutable HashMap rather than the immutable map that Map.of builds.
        return new HashMap<>(Map.of(key, value));
    }

    @Test
    public void loadAdoptsCloudCopyThenSaveUploadsOnceInTwoMinutesAndOnBackground() throws Exception {
        CloudSaveManager manager = bridge.getCloudSaveManager();
        manager.openArchive();
        block((scope, c) -> manager.loadCloudData(c));  // nobody signed in: the sync fails
        assertFalse(manager.isSynced() || manager.isBusy());
        // A save is refused until a load has succeeded.
        assertFalse(block((scope, c) -> manager.saveData(values("b2", "0"), c)));

        String user = Await.register().getUserid();
        Await.cloudPut(user, Map.of("a1", "cloud", "m", "1000"));
        // Cloud values stay hidden until a load succeeds.
        assertNull(manager.getCloudString("a1"));
        block((scope, c) -> manager.loadCloudData(c));
        assertTrue(manager.isSynced());
        assertFalse(manager.isBusy());
        assertEquals("cloud", manager.getCloudString("a1"));

        assertTrue(block((scope, c) -> manager.saveData(values("b2", "1"), c)));
        assertEquals(Map.of("a1", "cloud", "b2", "1"), cloud(user));
        // A second save right after the first updates the local value, but the server still holds
        // 1.
        assertTrue(block((scope, c) -> manager.saveData(values("b2", "2"), c)));  // only staged
        assertEquals("2", manager.getCloudString("b2"));
        assertEquals("1", cloud(user).get("b2"));
        activity.pause().stop();  // going to the background submits what was staged
        // Polls for up to 100 × 50 ms = 5 s for the staged value to reach the server.
        for (int i = 0; i < 100 && cloud(user).get("b2").equals("1"); i++) Thread.sleep(50);
        assertEquals("2", cloud(user).get("b2"));

        // After markUnsynced the local copy is cleared and saves are refused again until the next
        // load.
        manager.markUnsynced();
        assertNull(manager.getCloudString("b2"));
        assertFalse(block((scope, c) -> manager.saveData(values("b2", "3"), c)));
    }
}
