/*
 * Holds one server session and its current stream connection. connect opens the session through
 * the translator, and open reads the first reply and the session header while counting every byte
 * received. waitUpdate then reads data lines. On a LOOP it closes the stream, waits, and reopens
 * it with a resync, so callers never see the break. Control requests go through the same
 * translator with the current session info. close may run on another thread: it marks the proxy
 * closed and drops the stream asynchronously.
 */
package com.soldanor.ls_client;

import java.io.BufferedReader;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * One session on the server: its stream, rebound whenever the server ends a stream connection
 * with LOOP, and its requests, through the PushServerTranslator.
 */
class PushServerProxy {

    /**
     * The session and the addresses that its requests go to.
     */
    static class PushServerProxyInfo {
        final String sessionId;
        final String controlAddress;
        final String rebindAddress;
        final long keepaliveMillis;

        PushServerProxyInfo(String sessionId, String controlAddress, String rebindAddress, long keepaliveMillis) {
            this.sessionId = sessionId;
            this.controlAddress = controlAddress;
            this.rebindAddress = rebindAddress;
            this.keepaliveMillis = keepaliveMillis;
        }

        public String toString() {
            return "session " + sessionId + ", control " + controlAddress + ", rebind " + rebindAddress
                + ", keepalive " + keepaliveMillis + " ms";
        }
    }

    private final PushServerTranslator translator;
    private final String user;
    /**
     * Replaced by open on every connect and rebind; the requests use whichever value is current.
     */
    private PushServerProxyInfo pushInfo;
    /**
     * rawStream is the byte-counting stream that rebind and close shut, and stream is the reader
     * over it. open sets both together under the lock.
     */
    private InputStream rawStream;
    private BufferedReader stream;
    private long bytes = 0;
    /**
     * Volatile because close sets it from a caller's thread while open and rebind test it on the
     * thread that reads.
     */
    private volatile boolean closed = false;

    PushServerProxy(ConnectionInfo info) throws PushConnException {
        this.translator = new PushServerTranslator(info);
        this.user = info.user;
    }

    void connect() throws PushConnException, PushServerException, PushUserException {
        try {
            open(translator.callSession());
        } catch (IOException e) {
            // Any IOException while opening the session becomes a PushConnException carrying its
            // message.
            throw new PushConnException(e.getMessage());
        }
    }

    /**
     * Reads the first reply and the header of a new stream connection.
     */
    private void open(InputStream in) throws IOException, PushServerException, PushUserException {
        // Adds every byte read, whether one at a time or in blocks, to the count that takeBytes
        // hands out. End of stream (-1) and empty reads add nothing.
        InputStream counting = new FilterInputStream(in) {
            public int read() throws IOException {
                int c = super.read();
                if (c != -1) {
                    addBytes(1);
                }
                return c;
            }

            public int read(byte[] b, int off, int len) throws IOException {
                int n = super.read(b, off, len);
                if (n > 0) {
                    addBytes(n);
                }
                return n;
            }
        };
        BufferedReader reader = new BufferedReader(new InputStreamReader(counting, "UTF-8"));
        // ok becomes true only if both the reply and the header parse, so the finally block closes
        // the stream on any failure.
        boolean ok = false;
        try {
            translator.checkAnswer(reader);
            pushInfo = translator.readSessionId(reader);
            ok = true;
        } catch (PushEndException e) {
            // An END in place of the first reply is reported as code 7, an answer not valid for
            // the request.
            throw new PushServerException(7);
        } finally {
            if (! ok) {
                counting.close();
            }
        }
        synchronized (this) {
            rawStream = counting;
            stream = reader;
        }
        // If close ran while the header was being read, it could not see this new stream, so the
        // stream is closed here instead.
        if (closed) {
            counting.close();
        }
    }

    private synchronized void addBytes(long count) {
        bytes += count;
    }

    synchronized long takeBytes() {
        long count = bytes;
        bytes = 0;
        return count;
    }

    /**
     * Returns the next update, or null for a line without data.
     */
    ServerUpdateEvent waitUpdate() throws IOException, PushServerException, PushUserException, PushEndException {
        // Retries across LOOP endings, since each rebind opens a new stream to read from. A caller
        // sees only updates, null for lines without data, or an exception ending the session.
        for (;;) {
            String pushData;
            try {
                pushData = translator.waitCommand(stream);
            } catch (PushLengthException e) {
                rebind(e.getHoldingMillis());
                continue;
            }
            return pushData == null ? null : translator.parsePushData(pushData);
        }
    }

    private void rebind(long holdingMillis) throws IOException, PushServerException, PushUserException {
        // The old stream is closed before the pause, so the connection is not held while waiting.
        rawStream.close();
        if (holdingMillis > 0) {
            try {
                Thread.sleep(holdingMillis);
            } catch (InterruptedException e) {
                // An interrupt during the pause ends reading as if the connection had closed.
                throw new IOException("Connection closed");
            }
        }
        // Checked after the pause, so a close during the wait stops the session instead of opening
        // a new stream.
        if (closed) {
            throw new IOException("Connection closed");
        }
        // The resync uses the current session info; open then replaces pushInfo with the info read
        // from the new stream.
        open(translator.callResync(pushInfo, null));
    }

    void sendMessage(String message) throws IOException, PushServerException, PushUserException {
        translator.callSendMessageRequest(pushInfo, message);
    }

    void constrain(ConnectionConstraints constraints) throws IOException, PushServerException, PushUserException {
        translator.callConstrainRequest(pushInfo, constraints);
    }

    void subscrTable(String tableCode, TableManager table, BatchMonitor batch)
    throws IOException, PushServerException, PushUserException, SubscrException {
        translator.callTableRequest(pushInfo, tableCode, table, batch);
    }

    void subscrItems(String[] tableCodes, VirtualTableManager table, BatchMonitor batch)
    throws IOException, PushServerException, PushUserException, SubscrException {
        translator.callItemsRequest(pushInfo, tableCodes, table, batch);
    }

    void delete(String[] tableCodes, BatchMonitor batch)
    throws IOException, PushServerException, PushUserException, SubscrException {
        translator.callDelete(user, pushInfo, tableCodes, batch);
    }

    void startBatch() {
        translator.startControlBatch(pushInfo);
    }

    void closeBatch() {
        translator.closeControlBatch();
    }

    /**
     * The stream is dropped on a thread of its own, since closing it waits for a read in progress
     * to return.
     */
    void close() {
        // The flag is set before rawStream is read. An open finishing at the same time either
        // publishes its stream in time to be closed here, or sees the flag and closes the stream
        // itself.
        closed = true;
        translator.abortControlBatch();
        final InputStream toClose;
        synchronized (this) {
            toClose = rawStream;
        }
        if (toClose != null) {
            Thread closer = new Thread() {
                public void run() {
                    try {
                        toClose.close();
                    } catch (IOException e) {
                    }
                }
            };
            // Daemon, so a closer waiting on a blocked stream never keeps the JVM alive.
            closer.setDaemon(true);
            closer.start();
        }
    }
}
