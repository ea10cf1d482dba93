/*
 * Checks engine-level rules that need no room or media: role privileges are single distinct bits,
 * and the flag helpers combine them with plain bit arithmetic. It also checks how a video frame
 * turns its size for a quarter turn, and that a task posted from a worker thread waits for the
 * main looper. Robolectric supplies the Android runtime, and the last test has to drive the main
 * looper by hand.
 */
package cn.priladex.avd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.Looper;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class EngineRulesTest {
    @Test
    public void privilegesAreDistinctBitsAndTheFlagHelpersSetClearAndTest() throws Exception {
        Set<Integer> bits = new HashSet<Integer>();
        // Reflection covers every public static field whose name starts with privilege_, so a
        // privilege added later is checked without editing this test.
        for (Field field : RolePrivilege.class.getFields()) {
            if (Modifier.isStatic(field.getModifiers()) && field.getName().startsWith("privilege_")) {
                int bit = field.getInt(null);
                // A bit count of exactly 1 means each privilege is a single power of two, so it
                // can be set and cleared on its own without touching the others.
                assertEquals(field.getName(), 1, Integer.bitCount(bit));
                // Set.add returns false for a value already seen, so two privileges sharing a bit
                // fail here, with the field's name as the message.
                assertTrue(field.getName(), bits.add(bit));
            }
        }
        int flags = RolePrivilege.setFlag(RolePrivilege.privilege_room_kickoutuser, RolePrivilege.privilege_room_grantrole);
        assertTrue(RolePrivilege.hasFlag(flags, RolePrivilege.privilege_room_grantrole));
        flags = RolePrivilege.clearFlag(flags, RolePrivilege.privilege_room_kickoutuser);
        assertFalse(RolePrivilege.hasFlag(flags, RolePrivilege.privilege_room_kickoutuser));
        assertTrue(RolePrivilege.hasFlag(flags, RolePrivilege.privilege_room_grantrole));
    }

    @Test
    public void i420FrameSwapsSizesWhenTurnedAndRefusesOtherAngles() {
        // A 640x480 frame turned by 270 degrees reports 480 wide and 640 high, but its data length
        // still covers the stored planes: 640*480*3/2 = 460800.
        VideoRenderer.I420Frame frame = new VideoRenderer.I420Frame(0, 640, 480, 270, new int[] {640, 320, 320}, null);
        assertEquals(480, frame.rotatedWidth());
        assertEquals(640, frame.rotatedHeight());
        assertEquals(460800, frame.dataLength());
        try {
            // Only quarter turns are accepted, so an angle of 45 degrees has to throw
            // IllegalArgumentException.
            new VideoRenderer.I420Frame(0, 640, 480, 45, new int[] {640, 320, 320}, null);
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void runOnMainThreadSyncFromAnotherThreadWaitsForTheMainLooper() throws Exception {
        final AtomicReference<Thread> ranOn = new AtomicReference<Thread>();
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                ToolKit.runOnMainThreadSync(new Runnable() {
                    @Override
                    public void run() {
                        ranOn.set(Thread.currentThread());
                    }
                });
            }
        });
        worker.start();
        // Under Robolectric the main looper runs only when it is idled, so a worker blocked in
        // runOnMainThreadSync would never return. The loop idles the looper and rejoins with a 10
        // ms timeout until the worker ends.
        while (worker.isAlive()) {
            ShadowLooper.idleMainLooper();
            worker.join(10);
        }
        assertEquals(Looper.getMainLooper().getThread(), ranOn.get());
    }
}
