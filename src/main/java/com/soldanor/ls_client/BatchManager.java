/*
 * Keeps at most one open BatchingHttpProvider and sends each request either into it or as a single
 * HttpProvider post. The batch field is read and swapped only under the lock, while sending and
 * waiting happen outside it, so other threads can keep adding to a fresh batch.
 */
package com.soldanor.ls_client;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;

/**
 * Sends the control requests, alone or in the open batch. A batched request waits for its reply
 * until the batch is sent: when its BatchMonitor is filled, when the batch reaches the server's
 * request limit, or on closeBatch.
 */
class BatchManager {
    private int limit = 0;
    private BatchingHttpProvider batch = null;

    synchronized void setLimit(int limit) {
        this.limit = limit;
    }

    synchronized void startBatch(String url) {
        if (batch == null) {
            batch = new BatchingHttpProvider(url);
        }
    }

    BufferedReader getNotBatchedAnswer(String url, HashMap params) throws IOException {
        return new BufferedReader(new InputStreamReader(new HttpProvider(url).doPost(params, false), "UTF-8"));
    }

    BufferedReader getAnswer(String url, HashMap params, BatchMonitor monitor) throws IOException {
        BatchingHttpProvider mine, toSend = null;
        int index;
        synchronized (this) {
            // A request joins the batch only when a monitor is given and the open batch uses the
            // same url; otherwise it is posted alone.
            if (monitor == null || batch == null || ! batch.getUrl().equals(url)) {
                mine = null;
                index = -1;
            } else {
                mine = batch;
                index = batch.add(params);
                monitor.useOne();
                if (monitor.isFilled()) {
                    toSend = batch;
                    batch = null;
                } else if (limit > 0 && batch.length() >= limit) {
                    toSend = batch;
                    batch = new BatchingHttpProvider(url);
                }
            }
        }
        if (mine == null) {
            return getNotBatchedAnswer(url, params);
        }
        if (toSend != null) {
            toSend.send();
        }
        // Blocks until the batch holding this request has been sent or aborted.
        return mine.getAnswer(index);
    }

    void closeBatch() {
        BatchingHttpProvider toSend;
        synchronized (this) {
            toSend = batch;
            batch = null;
        }
        if (toSend != null) {
            toSend.send();
        }
    }

    void abortBatch() {
        BatchingHttpProvider toAbort;
        synchronized (this) {
            toAbort = batch;
            batch = null;
        }
        if (toAbort != null) {
            toAbort.abort();
        }
    }
}
