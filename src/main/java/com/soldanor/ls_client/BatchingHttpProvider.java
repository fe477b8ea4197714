/*
 * Collects encoded request lines in a buffer and, on send, posts them as one body and splits the
 * answer into one reply per request, in order. Callers that added a request block in getAnswer
 * until send stores the replies or an error, or abort stores a failure; both wake all waiters.
 */
package com.soldanor.ls_client;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Gathers control requests, one a line, and posts them together; the server answers each in turn,
 * and each request gets its own reply as a MyReader.
 */
class BatchingHttpProvider extends HttpProvider {

    /**
     * The reply to one request of a batch.
     */
    static class MyReader extends BufferedReader {
        MyReader(String reply) {
            super(new StringReader(reply));
        }
    }

    private final StringBuffer body = new StringBuffer();
    private int count = 0;
    private String[] replies = null;
    private IOException failure = null;

    BatchingHttpProvider(String url) {
        super(url);
    }

    /**
     * Returns the index of the request, for getAnswer.
     */
    synchronized int add(HashMap params) throws IOException {
        body.append(encode(params)).append("\r\n");
        // Indexes run 0, 1, 2 in the order of add and match the order in which send reads the
        // replies.
        return count++;
    }

    synchronized int length() {
        return body.length();
    }

    void send() {
        // With no requests nothing is posted, and waiters get an empty reply array.
        String[] result = new String[count];
        IOException error = null;
        if (count > 0) {
            try {
                BufferedReader in = new BufferedReader(new InputStreamReader(post(body.toString(), false), "UTF-8"));
                // Reads exactly count replies; if the stream ends early, readReply returns empty
                // strings for the rest.
                for (int i = 0; i < count; i++) {
                    result[i] = readReply(in);
                }
            } catch (IOException e) {
                error = e;
            }
        }
        synchronized (this) {
            replies = result;
            failure = error;
            notifyAll();
        }
    }

    synchronized void abort() {
        failure = new IOException("Batch aborted");
        notifyAll();
    }

    synchronized MyReader getAnswer(int index) throws IOException {
        while (replies == null && failure == null) {
            try {
                wait();
            } catch (InterruptedException e) {
                throw new IOException("Interrupted while waiting for the batch");
            }
        }
        if (failure != null) {
            // The same failure is thrown to every waiter of the batch.
            throw failure;
        }
        return new MyReader(replies[index]);
    }

    /**
     * A reply is one line, but "ERROR" takes its code and message lines and "END" its code line.
     */
    private static String readReply(BufferedReader in) throws IOException {
        String line = in.readLine();
        if (line == null) {
            return "";
        }
        // Each kept line ends in \r\n, so an ERROR followed by a code and a message makes a
        // three-line reply; a stream that ends early just makes it shorter.
        int more = line.equals("ERROR") ? 2 : line.equals("END") ? 1 : 0;
        StringBuffer reply = new StringBuffer(line).append("\r\n");
        for (; more > 0 && (line = in.readLine()) != null; more--) {
            reply.append(line).append("\r\n");
        }
        return reply.toString();
    }
}
