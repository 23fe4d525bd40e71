/*
 * Shared helpers for Robolectric tests. startServer starts the local station server at most once
 * per JVM. The looper helpers keep the Choreographer paused, so frames advance only as the
 * simulated clock does. waitFor wraps its polling in byClock, which restores the caller's paused
 * state afterwards. frameByFrame and runFor go together: pause once, then run in frame-sized
 * steps. threads counts live threads by name.
 */
package com.mirabex.tunekast3;

import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.IOException;
import java.time.Duration;
import java.net.BindException;
import java.util.function.BooleanSupplier;

import stationserver.StationServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Starts the stand-in station server once, and waits for the app's background work. */
public final class TestSupport {

    /**
     * Read and written only inside the synchronized startServer, so it is guarded by the class
     * lock; it is set even when the port was already taken, so later calls never try to bind
     * again.
     */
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

    /**
     * Runs the main looper with its clock going on, 50 ms a step, until condition holds; fails
     * after timeoutMs. Frames come by that clock (see byClock).
     */
    public static void waitFor(String what, BooleanSupplier condition, long timeoutMs) {
        byClock(() -> {
            // The deadline is in real wall time, not looper time, because the condition can depend
            // on background threads that only make progress in real time.
            long end = System.currentTimeMillis() + timeoutMs;
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                if (condition.getAsBoolean()) {
                    return;
                }
                try {
                    // The real sleep gives background threads time to finish work that the next
                    // looper step can then deliver.
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    // The interrupt flag is restored and polling goes on; only the deadline ends
                    // the loop.
                    Thread.currentThread().interrupt();
                }
            }
            // fail throws an AssertionError, which still passes through byClock's finally, so the
            // Choreographer state is restored.
            fail("Timed out waiting for " + what);
        });
    }

    /**
     * From here on in the test, frames come only as the clock steps (the Choreographer paused): one
     * that is not paused moves the clock a frame on every vsync, so the main screen's endless
     * animations (the ticker tape, the player's spin or fade) would keep the looper busy for good.
     */
    public static void frameByFrame() {
        ShadowChoreographer.setPaused(true);
    }

    /** Runs the main looper for ms of clock, one frame at the least, a frame a step (see frameByFrame). */
    public static void runFor(long ms) {
        Duration frame = ShadowChoreographer.getFrameDelay();
        // The run == 0 test makes at least one frame run even for ms 0; with a 10 ms frame delay,
        // for example, runFor(25) idles frames at run 0, 10 and 20, 30 ms in all.
        for (long run = 0; run == 0 || run < ms; run += frame.toMillis()) {
            shadowOf(Looper.getMainLooper()).idleFor(frame);
        }
    }

    /**
     * Runs step frame by frame (see frameByFrame); a frame still due when it ends comes as an
     * unpaused one would.
     */
    private static void byClock(Runnable step) {
        // The caller's state is remembered so that a test that already called frameByFrame stays
        // paused after waitFor returns.
        boolean paused = ShadowChoreographer.isPaused();
        ShadowChoreographer.setPaused(true);
        try {
            step.run();
        } finally {
            ShadowChoreographer.setPaused(paused);
            // When the Choreographer was running before, a vsync still in the future is reached by
            // moving the clock to it, so the pending frame is delivered as an unpaused
            // Choreographer would deliver it.
            long due = ShadowChoreographer.getNextVsyncTimeNanos() - SystemClock.uptimeNanos();
            if (!paused && due > 0) {
                ShadowSystemClock.advanceBy(Duration.ofNanos(due));
            }
        }
    }

    /** How many live threads have this name. */
    public static int threads(String name) {
        int count = 0;
        // The snapshot can hold threads that end before they are checked; isAlive drops those.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals(name) && thread.isAlive()) {
                count++;
            }
        }
        return count;
    }
}
