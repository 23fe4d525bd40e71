/*
 * Opens an input stream for a location string, either as a URL connection that asks for in-band
 * ICY metadata or as a local file when the string has no colon after its first character.
 * tryCreateStream retries failed opens and must succeed before read, closeStream or
 * getMetaDataOffset are used. clearStream and isStreamClear let a caller drop and detect the
 * stream without closing it. The error counter is only set in the constructor, so the maxErrors
 * budget covers every call over the provider's lifetime, while reconnections counts successful
 * opens.
 */
package com.mirabex.media.utils;

import com.axhive.logging.LogFactory;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Calendar;

public class NetworkStreamProvider implements ReconnectingStreamProvider {

    /**
     * Minimum time in milliseconds from the start of one failed attempt to the start of the next.
     */
    private static final int RECONNECTION_TIMEOUT = 2000;
    /**
     * Used as both the connect and the read timeout, in milliseconds.
     */
    private static final int CONNECTION_TIMEOUT = 10000;

    private String url = null;
    /**
     * Failures tolerated before giving up: with maxErrors 2, the third failure makes
     * tryCreateStream return false.
     */
    private int maxErrors = 0;

    private InputStream stream = null;
    private int nowErrors = 0;
    private int reconnections = 0;

    /**
     * Byte interval between metadata blocks taken from the icy-metaint header; 0 when the header
     * is absent.
     */
    private int metaDataOffset = 0;

    public NetworkStreamProvider(String url, int maxErrors) {
        super();

        this.url = url;
        this.maxErrors = maxErrors;
        metaDataOffset = 0;
        nowErrors = 0;
        reconnections = 0;
    }

    @Override
    public boolean tryCreateStream() {
        boolean complete = false;
        boolean result = false;

        while (!complete) {
            long attemptStart = Calendar.getInstance().getTimeInMillis();

            try {
                if (url.indexOf(':') > 0) {
                    final URL streamUrl = new URL(url);
                    final URLConnection connection = streamUrl.openConnection();

                    connection.addRequestProperty("Icy-MetaData", "1");

                    connection.setConnectTimeout(CONNECTION_TIMEOUT);
                    connection.setReadTimeout(CONNECTION_TIMEOUT);

                    connection.connect();

                    final String metaInt = connection.getHeaderField("icy-metaint");

                    if (metaInt != null) {
                        setMetaDataOffset(Integer.parseInt(metaInt));
                    } else {
                        setMetaDataOffset(0);
                    }

                    stream = connection.getInputStream();
                } else {
                    // File streams keep whatever metadata offset an earlier URL open set.
                    stream = new FileInputStream(url);
                }

                complete = true;
                result = true;

                reconnections++;
            } catch (final IOException ioEx) {
                LogFactory.get().e(NetworkReconectingStream.class, "Can`t connect to url=" + url, ioEx);
                stream = null;

                nowErrors++;

                if (nowErrors > maxErrors) {
                    complete = true;
                    result = false;
                } else {
                    final long now = Calendar.getInstance().getTimeInMillis();
                    // Sleep only tops up to two seconds: an attempt failing after 500 ms sleeps
                    // 1500 ms, while one that failed after a 10000 ms timeout retries at once.
                    final long delta = (now - attemptStart);

                    if (delta < RECONNECTION_TIMEOUT) {
                        final long timeToSleep = RECONNECTION_TIMEOUT - delta;

                        try {
                            Thread.sleep(timeToSleep);
                        } catch (final InterruptedException iex) {
                            LogFactory.get().e(NetworkReconectingStream.class, "Interrupred while reconnecting", iex);
                            complete = true;
                            result = false;

                            break;
                        }
                    }
                }
            }
        }

        return result;
    }

    @Override
    public int read(final byte[] buf, final int offset, final int len) throws IOException {
        // stream is null before a successful tryCreateStream or after clearStream, so those
        // callers must check isStreamClear first.
        return stream.read(buf, offset, len);
    }

    @Override
    public void closeStream() throws IOException {
        stream.close();
    }

    @Override
    public void clearStream() {
        // Drops the reference without closing it; call closeStream first to release the connection
        // or file.
        stream = null;
    }

    @Override
    public boolean isStreamClear() {
        return (stream == null);
    }

    @Override
    public int getMetaDataOffset() {
        return metaDataOffset;
    }

    private void setMetaDataOffset(final int metaDataOffset) {
        this.metaDataOffset = metaDataOffset;
    }

    @Override
    public int getReconnectionsCount() {
        return reconnections;
    }

};
