/*
 * Wraps a ConnectionListener and routes every callback through dispatch, which queues it before
 * flushAndStart, runs it at once afterwards and drops it after abort. onSessionStarted also sets
 * the answered flag and wakes any thread blocked in waitStreamingTimeoutAnswer, whatever the
 * started or aborted state.
 */
package com.soldanor.ls_client;

import java.util.LinkedList;

/**
 * Listens to the streaming attempt of stream-sense: its session start is the answer that
 * waitStreamingTimeoutAnswer waits for. Events are held until flushAndStart passes them on, and
 * after abort they are dropped.
 */
class ExtConnectionListener implements ConnectionListener {
    private final ConnectionListener listener;
    private final LinkedList held = new LinkedList();
    private boolean answered = false;
    private boolean started = false;
    private boolean aborted = false;

    ExtConnectionListener(ConnectionListener listener) {
        this.listener = listener;
    }

    /**
     * Returns true if no answer came within timeoutMillis.
     */
    synchronized boolean waitStreamingTimeoutAnswer(long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        long left = timeoutMillis;
        // The time left is recomputed after each wake, so unrelated notifications do not extend
        // the wait; for example, a 3000 ms timeout woken at 1000 ms waits 2000 ms more. An
        // interrupt ends the wait early.
        while (! answered && left > 0) {
            try {
                wait(left);
            } catch (InterruptedException e) {
                break;
            }
            left = end - System.currentTimeMillis();
        }
        return ! answered;
    }

    synchronized void flushAndStart() {
        // Runs held events in arrival order while holding the lock, so no new event can run before
        // the held ones.
        while (! held.isEmpty()) {
            ((Runnable) held.removeFirst()).run();
        }
        started = true;
    }

    synchronized void abort() {
        aborted = true;
        held.clear();
    }

    private synchronized void dispatch(Runnable event) {
        // Once aborted, nothing reaches the wrapped listener, including events held before abort,
        // which abort clears.
        if (aborted) {
            return;
        }
        if (started) {
            event.run();
        } else {
            held.add(event);
        }
    }

    public void onSessionStarted(final boolean isPolling) {
        // Sets answered before dispatching, so the waiter is released even when the event itself
        // is held or dropped.
        synchronized (this) {
            answered = true;
            notifyAll();
        }
        dispatch(new Runnable() {
            public void run() {
                listener.onSessionStarted(isPolling);
            }
        });
    }

    public void onNewBytes(final long bytes) {
        dispatch(new Runnable() {
            public void run() {
                listener.onNewBytes(bytes);
            }
        });
    }

    public void onDataError(final PushServerException e) {
        dispatch(new Runnable() {
            public void run() {
                listener.onDataError(e);
            }
        });
    }

    public void onEnd(final int cause) {
        dispatch(new Runnable() {
            public void run() {
                listener.onEnd(cause);
            }
        });
    }

    public void onFailure(final Exception e) {
        dispatch(new Runnable() {
            public void run() {
                listener.onFailure(e);
            }
        });
    }

    public void onClose() {
        dispatch(new Runnable() {
            public void run() {
                listener.onClose();
            }
        });
    }
}
