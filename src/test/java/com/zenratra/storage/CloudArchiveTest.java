/*
 * Robolectric tests of the cloud-archive SDK through YFStorageAgent and StorageBaseAgent. They
 * cover key rules and persistence on disk, sync result codes and the saves they unlock, query and
 * delete, destroy, and saves that are refused or sent to another user. setUp starts the servers,
 * reinitialises the agent, moves the clock past earlier tests, registers a fresh user and opens
 * cloud archiving, in that order. As a result, each test works with its own user and an empty
 * cloud copy. Results are read from the lists Await.call returns.
 */
package com.zenratra.storage;

import static com.zenratra.storage.Await.call;
import static com.zenratra.storage.Await.cloud;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.zenratra.storage.d.StorageBaseAgent;
import com.zenratra.storage.m.GameStorage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import standin.StandinServers;

@RunWith(RobolectricTestRunner.class)
public class CloudArchiveTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final StorageBaseAgent agent = StorageBaseAgent.getInstance();
    private String user;

    @Before
    public void setUp() throws Exception {
        StandinServers.start();
        YFStorageAgent.onApploctionCreated(app);
        // Must come before any save, so that this test's save times lie after those of every
        // earlier test.
        Await.freshClock();
        user = Await.register().getUserid();
        YFStorageAgent.openCloudArchive(true);
    }

    private static List<Object> sync() throws Exception {
        // get(1) is the sync code; when a newer cloud copy is offered, get(2) is the local
        // GameStorage and get(3) the cloud one.
        return call(SyncCallBack.class, YFStorageAgent::syncCompareStorage);
    }

    private static String save() throws Exception {
        // get(0) is the callback method's name, such as "onSavedSuccess" or "onSavedFailed".
        return (String) call(SaveCallBack.class, YFStorageAgent::save).get(0);
    }

    private static void after15s() {
        // Sixteen seconds, one more than the 15 s the SDK requires between two saves.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
    }

    @Test
    public void setOnlyLetterDigitKeysAndKeepThemOnDisk() throws Exception {
        assertTrue(YFStorageAgent.set("a1", 5));
        assertTrue(YFStorageAgent.set("b2", 2.5));
        assertTrue(YFStorageAgent.set("c3", true));
        assertTrue(YFStorageAgent.set("D4", 1234567890123L));
        assertTrue(YFStorageAgent.set("e5", "text"));
        // Accepted keys here are one letter then one digit: "a" is too short, "1a" starts with a
        // digit, "ab" has no digit, "a12" is too long, and "" is empty.
        for (String bad : new String[]{"a", "1a", "ab", "a12", ""}) assertFalse(bad, YFStorageAgent.set(bad, 1));
        assertFalse(YFStorageAgent.set("f6", null));
        // The disk writes must finish before the re-initialisation below, or it could read the
        // disk copy without them.
        Await.flushDisk();

        YFStorageAgent.onApploctionCreated(app);  // a restart reads the disk copy
        assertEquals(5, YFStorageAgent.getIntValue("a1"));
        assertEquals(2.5, YFStorageAgent.getDoubleValue("b2"), 0);
        // The same stored 2.5 also reads back as a float.
        assertEquals(2.5f, YFStorageAgent.getFloatValue("b2"), 0);
        assertTrue(YFStorageAgent.getBooleanValue("c3"));
        assertEquals(1234567890123L, YFStorageAgent.getLongValue("D4"));
        assertEquals("text", YFStorageAgent.getStringValue("e5"));
        // A key that was never set reads as an empty string.
        assertEquals("", YFStorageAgent.getStringValue("z9"));
        // e5 holds "text", which is not an int, so the default 7 comes back.
        assertEquals(7, YFStorageAgent.getIntValue("e5", 7));
        assertFalse(YFStorageAgent.containsKey("a12"));
    }

    @Test
    public void syncCodesSaveOnlyChangedAndSetStorage() throws Exception {
        // A fresh user with nothing set locally or in the cloud gives code 0.
        assertEquals(0, sync().get(1));
        YFStorageAgent.set("a1", 1);
        // One local change and nothing newer in the cloud gives code 3.
        assertEquals(3, sync().get(1));
        assertEquals("onSavedSuccess", save());
        assertEquals(Map.of("a1", "1"), cloud(user));
        YFStorageAgent.set("b2", 2);
        assertEquals("onSavedFailed", save());  // within 15 s

        Await.cloudPut(user, Map.of("a1", "other"));  // another device, same save time
        // A cloud change made at the same save time gives code 1; the local a1 stays 1, as the
        // upload of the local copy further down shows.
        assertEquals(1, sync().get(1));
        after15s();
        // Succeeds once the 15 s gap has passed and uploads only b2, the one key set since the
        // last save.
        assertEquals("onSavedSuccess", save());
        assertEquals(Map.of("a1", "other", "b2", "2"), cloud(user));  // a1 was unchanged here

        // One hour (3,600,000 ms) ahead of now, so the cloud copy counts as newer.
        String later = String.valueOf(System.currentTimeMillis() + 3600000);
        Await.cloudPut(user, Map.of("c3", "3", "m", later));
        List<Object> offer = sync();
        // A newer cloud copy gives code 2 and offers both copies.
        assertEquals(2, offer.get(1));
        assertEquals("3", ((GameStorage) offer.get(3)).getStringValue("c3"));
        // keeping the local copy deletes the cloud's and uploads all of it
        assertEquals("onSavedSuccess", call(SaveCallBack.class, cb -> YFStorageAgent.setStorage((GameStorage) offer.get(2), cb)).get(0));
        assertEquals(Map.of("a1", "1", "b2", "2"), cloud(user));

        // Appending "0" multiplies the millisecond value by ten, so the cloud copy is newer again
        // even after the local upload.
        Await.cloudPut(user, Map.of("c3", "3", "m", later + "0"));
        GameStorage remote = (GameStorage) sync().get(3);
        // Choosing the cloud copy writes it locally, which makes c3 readable.
        assertEquals("onSavedSuccess", call(SaveCallBack.class, cb -> YFStorageAgent.setStorage(remote, cb)).get(0));
        assertEquals(3, YFStorageAgent.getIntValue("c3"));
    }

    @Test
    public void queryDeleteAndDestroy() throws Exception {
        YFStorageAgent.set("a1", 1);
        YFStorageAgent.set("b2", 2);
        YFStorageAgent.set("c3", 3);
        // A sync has to come before the save, which is otherwise refused (see the last test).
        sync();
        save();
        // Only the requested keys come back; get(1) is the resulting GameStorage.
        GameStorage got = (GameStorage) call(QueryCallBack.class, cb -> agent.query(new String[]{"a1"}, cb)).get(1);
        assertEquals("1", got.getStringValue("a1"));
        assertFalse(got.containsKey("b2"));

        // Deleting a1 removes it both locally and in the cloud.
        assertEquals("onDelSuccess", call(DeleteCallBack.class, cb -> agent.delete(new String[]{"a1"}, cb)).get(0));
        assertFalse(YFStorageAgent.containsKey("a1"));
        assertEquals(Map.of("b2", "2", "c3", "3"), cloud(user));
        // deleteAll, here with null and 0, empties both copies.
        assertEquals("onDelSuccess", call(DeleteCallBack.class, cb -> agent.deleteAll(null, 0, cb)).get(0));
        assertEquals(Map.of(), cloud(user));
        assertFalse(YFStorageAgent.containsKey("b2"));

        YFStorageAgent.set("d4", 4);
        // Keeps clear of the 15 s gap after the earlier save.
        after15s();
        save();
        assertEquals(Map.of("d4", "4"), cloud(user));
        // No queued write of d4 may still be pending when destroy clears the stored copies.
        Await.flushDisk();
        assertEquals("onDestroySuccess", call(DestroyCallBack.class, YFStorageAgent::destroy).get(0));
        assertEquals(Map.of(), cloud(user));
        assertFalse(YFStorageAgent.containsKey("d4"));
        YFStorageAgent.onApploctionCreated(app);  // nor on disk after a restart
        assertFalse(YFStorageAgent.containsKey("d4"));
    }

    @Test
    public void savesRefusedUntilSyncedOrWhenClosedSaveWithUserIdAndExitApp() throws Exception {
        YFStorageAgent.set("a1", 1);
        // Before any sync, save fails and its message, get(1), names syncCompareStorage.
        assertTrue(((String) call(SaveCallBack.class, YFStorageAgent::save).get(1)).contains("syncCompareStorage"));
        sync();
        // While the archive is closed, save fails with a message containing "closed".
        YFStorageAgent.openCloudArchive(false);
        assertTrue(((String) call(SaveCallBack.class, YFStorageAgent::save).get(1)).contains("closed"));
        YFStorageAgent.openCloudArchive(true);

        Await.flushDisk();
        // Uploads the local copy under "device-2" rather than the current user, whose cloud copy
        // stays empty.
        assertEquals("onSavedSuccess", call(SaveCallBack.class, cb -> YFStorageAgent.saveWithUserId("device-2", cb)).get(0));
        assertEquals(Map.of("a1", "1"), cloud("device-2"));
        assertEquals(Map.of(), cloud(user));

        YFStorageAgent.exitApp();
        // exitApp uploads in the background, so the test polls up to 100 times, 50 ms apart (about
        // 5 s), until the user's cloud copy is non-empty.
        for (int i = 0; i < 100 && cloud(user).isEmpty(); i++) Thread.sleep(50);
        assertEquals(Collections.singletonMap("a1", "1"), cloud(user));
    }
}
