package com.elridex.ohbaba;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

/** What the tests share: the stand-in server in this JVM, and a bounded wait on the main looper. */
public final class TestSupport {
	private TestSupport() {
	}

	/** Starts stubs/standin once for the whole test JVM. */
	public static void startServer() {
		standin.StandInServer.start();
	}

	/** Runs the main looper until cond holds or millis pass; returns cond's last answer. */
	public static boolean idleUntil(BooleanSupplier cond, long millis) {
		long end = System.currentTimeMillis() + millis;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (cond.getAsBoolean()) {
				return true;
			}
			if (System.currentTimeMillis() > end) {
				return false;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return false;
			}
		}
	}
}
