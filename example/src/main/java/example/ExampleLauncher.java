/*
 * Starts a room-auth server that accepts the Activity's room and token, runs the Robolectric class
 * Run through JUnit, prints every failure's trace, stops the server and exits with status 0 on
 * success or 1 otherwise. Run builds the Activity, waits for it to stream, has a remote
 * participant join and publish a camera with eleven frames, captures a frame, prints the
 * streamer's frame counts and tears the Activity down. Every wait goes through idleUntil, which
 * pumps the main looper so posted callbacks can run.
 */
package example;

import com.qiniu.pili.droid.streaming.MediaStreamingManager;

import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import stubs.auth.RoomAuthServer;
import stubs.avd.AvdEngine;
import stubs.avd.AvdMedia;

/**
 * Runs the example: the room-auth stand-in on this machine, the Activity under Robolectric with
 * the engine and device stand-ins, and a remote participant that joins with a camera.
 */
public class ExampleLauncher {
    public static void main(String[] args) throws Exception {
        RoomAuthServer server = new RoomAuthServer();
        server.accept(ExampleActivity.ROOM, ExampleActivity.TOKEN);
        server.useAsProxy();
        Result result = JUnitCore.runClasses(Run.class);
        for (Failure failure : result.getFailures()) {
            System.out.println("[example] failed: " + failure.getTrace());
        }
        server.stop();
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /**
     * Checks the condition before each idle, then runs the main looper's pending tasks and sleeps
     * 5 ms; after 20000 ms without the condition it throws IllegalStateException naming the step.
     */
    private static void idleUntil(String what, BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new IllegalStateException("the example did not get to: " + what);
            }
            ShadowLooper.idleMainLooper();
            Thread.sleep(5);
        }
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Run {
        @Test
        public void example() throws Exception {
            // setup() drives create, start and resume, so prepare and startCapture have run on
            // return.
            ActivityController<ExampleActivity> controller = Robolectric.buildActivity(ExampleActivity.class).setup();
            ExampleActivity activity = controller.get();
            idleUntil("streaming", () -> activity.streaming);

            // a remote participant, as the conference servers report it
            AvdEngine.remoteJoin(ExampleActivity.ROOM, "bob", "Bob");
            String camera = AvdMedia.remotePublishCamera(ExampleActivity.ROOM, "bob", "camera");
            // One 160x120 I420 frame: 19200 luma bytes plus two 80x60 chroma planes of 4800 each,
            // 28800 bytes in all.
            byte[] picture = new byte[160 * 120 * 3 / 2];
            Arrays.fill(picture, (byte) 200);
            // The first frame, timestamp 0, brings the remote window up; the loop then sends
            // timestamps 1 to 10.
            AvdMedia.remoteCameraFrame(ExampleActivity.ROOM, camera, picture, 160, 120, 0);
            idleUntil("the remote window", () -> activity.remoteAttached);
            for (int i = 1; i <= 10; i++) {
                AvdMedia.remoteCameraFrame(ExampleActivity.ROOM, camera, picture, 160, 120, i);
                idleUntil("a moment", () -> true);
                Thread.sleep(50);
            }
            activity.capture();
            idleUntil("the captured frame", () -> activity.captured != null);

            MediaStreamingManager streamer = MediaStreamingManager.last();
            System.out.println("[example] streamer received: " + streamer.getVideoFramesStreamed() + " video frames, "
                    + streamer.getAudioFramesStreamed() + " audio frames");
            // Drives onPause and onDestroy, so conference, streaming, capture and the engine are
            // all stopped before the test ends.
            controller.pause().stop().destroy();
            idleUntil("the end", () -> true);
        }
    }
}
