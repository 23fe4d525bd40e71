/*
 * Tests the media layer under Robolectric. Connections feeds NetworkReconectingStream byte arrays
 * that end by throwing, so ICY metadata parsing and reconnects can be traced; Script feeds
 * StreamBuffering a fixed sequence of data and packets. readAll drains any BasePacketInputStream
 * on a worker thread into a string, with markers for reconnects and for the final packet. sent
 * collects the extras of the broadcasts the app recorded. The last two tests drive
 * MediaServiceFacade through its injector, report failures by broadcast, and idle the main looper
 * so queued work runs before the checks.
 */
package com.mirabex.media;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.mirabex.media.utils.BasePacketInputStream;
import com.mirabex.media.utils.NetworkReconectingStream;
import com.mirabex.media.utils.ReconnectingStreamProvider;
import com.mirabex.media.utils.packets.DataPacketType;
import com.mirabex.media.utils.packets.EndOfStreamPacketType;
import com.mirabex.media.utils.packets.PacketType;
import com.mirabex.media.utils.packets.ReconnectedPacketType;
import com.mirabex.tunekast3.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import roboguice.RoboGuice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** The rules the stream jobs rest on: ICY metadata, packets through the buffer, reconnect and stop. */
@RunWith(RobolectricTestRunner.class)
public class MediaRulesTest {

    /** Serves the given connections one after another, a few bytes a read; each breaks at its end. */
    private static class Connections implements ReconnectingStreamProvider {
        private final List<byte[]> connections;
        private InputStream stream;
        /**
         * Counts the streams opened by tryCreateStream; the same count is returned as the
         * reconnection count.
         */
        private int opened;

        Connections(byte[]... connections) {
            this.connections = Arrays.asList(connections);
        }

        @Override
        public boolean tryCreateStream() {
            // Once every array has been served, no new stream opens; the metadata test expects the
            // read to end with a Fatal packet after that point.
            if (opened == connections.size()) {
                return false;
            }
            stream = new ByteArrayInputStream(connections.get(opened++));
            return true;
        }

        @Override
        public int read(byte[] buf, int offset, int len) throws IOException {
            // At most 3 bytes come per read, so metadata blocks and audio chunks are split across
            // reads. The end of an array becomes an IOException, as a dropped connection would.
            int count = stream.read(buf, offset, Math.min(len, 3));
            if (count < 0) {
                throw new IOException("connection lost");
            }
            return count;
        }

        @Override
        public void closeStream() {
        }

        @Override
        public void clearStream() {
            stream = null;
        }

        @Override
        public boolean isStreamClear() {
            return stream == null;
        }

        @Override
        public int getMetaDataOffset() {
            // A metadata interval of 4: every 4 audio bytes are followed by one length byte and,
            // if that byte is non-zero, by that many 16-byte blocks.
            return 4;
        }

        @Override
        public int getReconnectionsCount() {
            return opened;
        }
    }

    /**
     * Builds the bytes of one connection. A StreamTitle part becomes length byte 2 followed by its
     * text zero-padded to 32 bytes (2 × 16). An empty part becomes a zero length byte, meaning no
     * metadata. Any other part is copied as audio.
     */
    private static byte[] icy(String... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (String part : parts) {
            if (part.startsWith("StreamTitle")) {
                byte[] text = Arrays.copyOf(part.getBytes(StandardCharsets.UTF_8), 32);
                out.write(2);
                out.write(text, 0, 32);
            } else if (part.isEmpty()) {
                out.write(0);
            } else {
                out.write(part.getBytes(StandardCharsets.UTF_8), 0, part.length());
            }
        }
        return out.toByteArray();
    }

    /** Reads until EndOfStream or Fatal: the audio bytes, with "|" where a Reconnected packet came. */
    private static String readAll(BasePacketInputStream in) throws Exception {
        // The read runs on its own thread with a 20 s limit, so a stream that blocks forever fails
        // the test instead of hanging it.
        return Executors.newSingleThreadExecutor().submit(() -> {
            StringBuilder text = new StringBuilder();
            // A 5-byte buffer forces many reads, which cross the 3-byte chunk and 4-byte metadata
            // boundaries.
            byte[] buffer = new byte[5];
            while (true) {
                BasePacketInputStream.ReadResult result = in.read(buffer, 0, buffer.length);
                if (result.first.getClass() == PacketType.Data) {
                    text.append(new String(buffer, 0, result.getReadBytes(), StandardCharsets.ISO_8859_1));
                } else if (result.first.getClass() == PacketType.Reconnected) {
                    text.append('|');
                } else {
                    return text + "<" + result.first.getClass().getSimpleName() + ">";
                }
            }
        }).get(20, TimeUnit.SECONDS);
    }

    private static List<String> sent(String action, String extra) {
        List<String> values = new ArrayList<>();
        // Reads the broadcasts recorded by Robolectric's shadow application and keeps each
        // matching intent's extra as text, so a missing extra shows as the string null.
        for (Intent intent : shadowOf((Application) RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                values.add(String.valueOf(intent.getExtras().get(extra)));
            }
        }
        return values;
    }

    @Test
    public void icyMetadataIsTakenOutOfTheAudioAndNewTitlesAreSent() throws Exception {
        // The first connection carries abcd, title A - B, efgh, an empty metadata block, ijkl, the
        // same title again, then mn before the break. The second carries opqr, title C - D, then
        // st.
        Connections connections = new Connections(
                icy("abcd", "StreamTitle='A - B';", "efgh", "", "ijkl", "StreamTitle='A - B';", "mn"),
                icy("opqr", "StreamTitle='C - D';", "st"));
        NetworkReconectingStream stream = new NetworkReconectingStream(connections, RuntimeEnvironment.getApplication());

        // The audio of both connections arrives without metadata bytes, | marks the reconnect, and
        // the absent third connection ends the read with a Fatal packet. The repeated A - B yields
        // no second broadcast, so only two titles are sent.
        assertEquals("abcdefghijklmn|opqrst<FatalPacketType>", readAll(stream));
        assertEquals(Arrays.asList("A - B", "C - D"), sent("MetadataReceived", "Metadata"));
        assertEquals(Arrays.asList("true", "true"), sent("MetadataEnabled", "MetadataHas"));
    }

    /** Plays a script of packets: byte counts for data, or a packet instance. */
    private static class Script implements BasePacketInputStream {
        /**
         * 30000 bytes, a reconnect, 25000 more bytes, then the end of the stream.
         */
        private final LinkedList<Object> steps = new LinkedList<>(Arrays.asList(
                30000, new ReconnectedPacketType(), 25000, new EndOfStreamPacketType()));
        private int written;

        @Override
        public synchronized ReadResult read(byte[] dest, int destOffset, int requestSize) {
            Object step = steps.getFirst();
            if (step instanceof PacketType) {
                steps.removeFirst();
                return new ReadResult((PacketType) step, 0);
            }
            int count = Math.min((Integer) step, requestSize);
            for (int i = 0; i < count; i++) {
                // Bytes cycle from a to z across the whole script, counting through both data
                // runs, so any dropped, repeated or reordered byte shows in the string.
                dest[destOffset + i] = (byte) ('a' + written++ % 26);
            }
            if (count == (Integer) step) {
                steps.removeFirst();
            } else {
                // A partly served count stays first with what is left; for example, a 5-byte
                // request against 30000 leaves 29995.
                steps.set(0, (Integer) step - count);
            }
            return new ReadResult(new DataPacketType(), count);
        }

        @Override
        public void close() {
        }
    }

    @Test
    public void bufferHandsOutDataAndPacketsInTheirOrder() throws Exception {
        StreamBuffering buffering = new StreamBuffering(new Script(), 8192, 4096, 1024, true);

        StringBuilder expected = new StringBuilder();
        for (int i = 0; i < 55000; i++) {
            expected.append((char) ('a' + i % 26));
        }
        // 55000 bytes in all, with | inserted at index 30000, where the Reconnected packet sits
        // between the two runs.
        expected.insert(30000, '|').append("<EndOfStreamPacketType>");
        assertEquals(expected.toString(), readAll(buffering));
    }

    @Test
    public void stopWhileReconnectIsDueDoesNotHang() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MediaServiceFacade facade = RoboGuice.getInjector(app).getInstance(MediaServiceFacade.class);
        facade.initialize(app);
        shadowOf(Looper.getMainLooper()).idle();
        facade.play(new ArrayList<>(Arrays.asList("http://127.0.0.1:1/a.mp3", "http://127.0.0.1:1/b.mp3")), 0, false);
        // The service reports that the stream failed: the facade plays it again in 4 s.
        app.sendBroadcast(new Intent(MediaServiceFacade.ERROR_NOTIFY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        // The thread is read right after the error broadcast has been handled, so it is the one
        // that will play the stream again.
        Thread reconnect = facade.reconnectThread;

        // The user stops just as the reconnect wakes up to play again.
        Thread user = new Thread(() -> {
            // Holds the facade's monitor and waits until the reconnect thread ends or is BLOCKED,
            // then calls stop(false) with the monitor still held. The test fails if this stop does
            // not return within 15 s.
            synchronized (facade) {
                try {
                    while (reconnect.isAlive() && reconnect.getState() != Thread.State.BLOCKED) {
                        Thread.sleep(5);
                    }
                } catch (InterruptedException e) {
                    return;
                }
                facade.stop(false);
            }
        });
        // A daemon thread, so a hung stop does not keep the JVM alive after the failed assertion.
        user.setDaemon(true);
        user.start();
        user.join(15000);
        assertFalse("stop hangs", user.isAlive());
        facade.onDestroy();
    }

    @Test
    public void replaysKeepToTheStreamNowPlayedWithItsContextAndEndAtStop() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MediaServiceFacade facade = RoboGuice.getInjector(app).getInstance(MediaServiceFacade.class);
        facade.initialize(app);
        shadowOf(Looper.getMainLooper()).idle();
        String a = "http://127.0.0.1:1/a.mp3";
        String buffering = "com.mirabex.MediaPlayerService.BufferingCLib";
        facade.play(new ArrayList<>(Arrays.asList(a, "http://127.0.0.1:1/b.mp3")), 0, false);
        // Waits up to 10 s for the facade's state to leave 0.
        TestSupport.waitFor("stream started", () -> facade.getState() != 0, 10000);
        // The stream fails twice before its replay is due; then the user stops.
        app.sendBroadcast(new Intent(MediaServiceFacade.ERROR_NOTIFY_ACTION).putExtra(MediaServiceFacade.ERROR_NOTIFY_URL, a));
        app.sendBroadcast(new Intent(MediaServiceFacade.ERROR_NOTIFY_ACTION).putExtra(MediaServiceFacade.ERROR_NOTIFY_URL, a));
        shadowOf(Looper.getMainLooper()).idle();
        facade.stop(false);
        // plays counts the BufferingCLib broadcasts so far. The 5 s sleep outlasts the 4 s replay
        // delay, so a replay still scheduled after stop would add one.
        int plays = sent(buffering, "context").size();
        Thread.sleep(5000);
        assertEquals("played again after stop", plays, sent(buffering, "context").size());

        // A single stream after the list plays with its context; its failure ends it.
        String c = "http://127.0.0.1:1/c.mp3";
        // A single URL is then played with context 1, and the test waits up to 30 s for the error
        // broadcast that names it.
        facade.play(c, 1, false);
        TestSupport.waitFor("stream failed", () -> sent(MediaServiceFacade.ERROR_NOTIFY_ACTION, MediaServiceFacade.ERROR_NOTIFY_URL).contains(c), 30000);
        shadowOf(Looper.getMainLooper()).idle();
        // The first BufferingCLib broadcast after the counted ones belongs to c and must carry
        // context 1, and the facade must still report c as its URL.
        assertEquals(Arrays.asList(c, "1"), Arrays.asList(facade.getUrl(), sent(buffering, "context").get(plays)));
        List<Intent> all = shadowOf(app).getBroadcastIntents();
        // The very last broadcast must be the stop notification, so the failure of c ended
        // playback instead of scheduling a replay.
        assertEquals(MediaServiceFacade.ERROR_NOTIFY_STOP_ACTION, all.get(all.size() - 1).getAction());
        facade.onDestroy();
    }
}
