/*
 * Moves work onto the main thread, either blocking until it has run or only posting it; each call
 * makes a new Handler on the main looper.
 */
package cn.priladex.avd;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.CountDownLatch;

public class ToolKit {
	/**
	 * Runs inline on the main thread; from any other thread it posts to the main looper and waits
	 * until the runnable has finished.
	 */
	public static void runOnMainThreadSync(final Runnable runnable) {
		// Running inline is required here: posting and then awaiting on the main thread would
		// block the very looper that must run the task.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			runnable.run();
			return;
		}
		final CountDownLatch done = new CountDownLatch(1);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				try {
					runnable.run();
				} finally {
					// In finally, so a runnable that throws still releases the waiting caller.
					done.countDown();
				}
			}
		});
		try {
			done.await();
		} catch (InterruptedException e) {
			// On interrupt the caller returns before the runnable has run or finished, with the
			// interrupt flag restored.
			Thread.currentThread().interrupt();
		}
	}

	public static void runOnMainThreadAsync(Runnable runnable) {
		new Handler(Looper.getMainLooper()).post(runnable);
	}
}
