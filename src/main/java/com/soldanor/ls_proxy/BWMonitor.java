/*
 * Measures throughput in kbit/s and pushes it to registered listeners at a fixed period. Callers
 * feed byte counts through addBytes and call ensureRunning to start a daemon Timer. On each tick,
 * signalBW takes the bytes accumulated since the previous tick via computeBW and sends one
 * BandwidthEvent to each listener, carrying that rate and whether the subscription handler is
 * connected. The byte counters are guarded by this object's monitor and the listener map by its
 * own lock, so addBytes never waits on listener callbacks.
 */
package com.soldanor.ls_proxy;

import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

class BWMonitor {
    private double lastBW = 0.0;
    private long newBytes;
    private long lastCheck;

    private final MiniMap listeners = new MiniMap();
    private Timer monitor = null;

    private final long monitorPeriodMillis;
    private final ConnectionHandler subscrHandler;

    BWMonitor(long monitorPeriodMillis, ConnectionHandler subscrHandler) {
        this.subscrHandler = subscrHandler;
        this.monitorPeriodMillis = monitorPeriodMillis;
    }

    /**
     * Reports whether the timer can still accept tasks by scheduling an empty task one second
     * ahead; a null timer counts as not usable.
     */
    private static boolean checkTimer(Timer timer) {
        boolean result = false;
        if (timer != null) {
            //scheduling a probe task fails if the timer has been cancelled
            TimerTask probeTask = new TimerTask() {
                public void run() {
                }
            };
            try {
                timer.schedule(probeTask, 1000);
                result = true;
            } catch (IllegalStateException e) {
            }
        }
        return result;
    }

    /**
     * A new timer is created only when the period is positive and no usable timer exists. The
     * counters are reset just before scheduling so the first tick, one full period later, measures
     * from now.
     */
    synchronized void ensureRunning() {
        if (monitorPeriodMillis > 0) {
            if (! checkTimer(monitor)) {
                monitor = new Timer(true);
                TimerTask task = new TimerTask() {
                    public void run() {
                        // A TimerTask that throws ends its Timer thread, so failures here are
                        // swallowed to keep later ticks coming.
                        try {
                            signalBW();
                        } catch (Exception e) {
                        }
                    }
                };
                lastCheck = System.currentTimeMillis();
                newBytes = 0;
                monitor.scheduleAtFixedRate(task, monitorPeriodMillis, monitorPeriodMillis);
            }
        }
    }

    /**
     * Listeners are reference counted: registering the same one twice needs two removals before it
     * stops receiving updates.
     */
    void addListener(BandwidthListener bwListener) {
        synchronized(listeners) {
            BWListenerData data = (BWListenerData)listeners.get(bwListener);
            if (data != null) {
                data.count++;
            } else {
                listeners.put(bwListener, new BWListenerData(bwListener));
            }
        }
    }

    void removeListener(BandwidthListener bwListener) {
        synchronized(listeners) {
            BWListenerData data = (BWListenerData)listeners.get(bwListener);
            data.count--;
            if (data.count == 0) {
                listeners.remove(bwListener);
            }
        }
    }

    private void signalBW() {
        double bw = computeBW();

        boolean subscrStreaming = subscrHandler != null && subscrHandler.isConnected();
        BandwidthEvent event = new BandwidthEvent(subscrStreaming, bw);

        synchronized(listeners) {
            Iterator iter = listeners.values().iterator();
            while (iter.hasNext()) {
                BWListenerData data = (BWListenerData)iter.next();
                try {
                    data.listener.bwUpdate(event);
                } catch (Throwable e) {
                }
            }
        } //synch listeners
    }

    private synchronized double computeBW() {
        long dataSize = newBytes; //bytes
        newBytes = 0;

        long lastTime = lastCheck;
        lastCheck = System.currentTimeMillis();

        // Example: 25,000 bytes over a 2 s interval give 8 * 25000 / 1000 / 2 = 100 kbit/s.
        double delay = (lastCheck - lastTime) / 1000.0; //sec
        double expiringBW = 8L * dataSize / 1000.0 / delay; //kbit/s
        lastBW = expiringBW;

        return lastBW;
    }

    synchronized void addBytes(long count) {
        newBytes += count;
    }

    private static class BWListenerData {
        public BandwidthListener listener;
        public int count;

        public BWListenerData(BandwidthListener listener) {
            this.listener = listener;
            this.count = 1;
        }
    }
}
