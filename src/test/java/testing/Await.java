/*
 * until runs every task queued on the main looper, checks the condition, fails once 10 s have
 * passed and otherwise sleeps 2 ms, so callbacks posted from worker threads get delivered while a
 * test waits.
 */
package testing;

import static org.junit.Assert.fail;

import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowLooper;

/** Idles Robolectric's paused main looper until a condition holds. */
public final class Await {
    private Await() {
    }

    public static void until(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                return;
            }
            // The deadline is tested only after the condition, so a condition that becomes true at
            // the last pass still succeeds.
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                // An interrupt ends the wait as a test failure.
                throw new AssertionError(e);
            }
        }
    }
}
