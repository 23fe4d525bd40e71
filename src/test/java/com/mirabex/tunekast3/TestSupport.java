package com.mirabex.tunekast3;

import android.os.Looper;

import java.io.IOException;
import java.time.Duration;
import java.net.BindException;
import java.util.function.BooleanSupplier;

import stationserver.StationServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Starts the stand-in station server once, and waits for the app's background work. */
public final class TestSupport {

    private static boolean serverStarted;

    private TestSupport() {
    }

    public static synchronized void startServer() throws IOException {
        if (serverStarted) {
            return;
        }
        try {
            StationServer.start(StationServer.DEFAULT_PORT);
        } catch (BindException e) {
            // Already served on this machine (another test JVM): the same data answers.
        }
        serverStarted = true;
    }

    /** Runs the main looper until condition holds; fails after timeoutMs. */
    public static void waitFor(String what, BooleanSupplier condition, long timeoutMs) {
        waitFor(what, condition, timeoutMs, Duration.ZERO, 20);
    }

    /** Runs the main looper with its clock going on, 50 ms a step, until condition holds; fails after timeoutMs. */
    public static void waitForOnClock(String what, BooleanSupplier condition, long timeoutMs) {
        waitFor(what, condition, timeoutMs, Duration.ofMillis(50), 50);
    }

    private static void waitFor(String what, BooleanSupplier condition, long timeoutMs, Duration step, long pauseMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(step);
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(pauseMs);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        fail("Timed out waiting for " + what);
    }
}
