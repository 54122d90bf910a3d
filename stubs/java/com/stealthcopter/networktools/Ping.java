/*
 * Stand-in for the networktools ping (com.stealthcopter.networktools.Ping): a small working
 * replacement. On its own thread it tries the address the given number of times, each within the
 * timeout (InetAddress.isReachable), and reports each try and the totals.
 */
package com.stealthcopter.networktools;

import com.stealthcopter.networktools.ping.PingResult;
import com.stealthcopter.networktools.ping.PingStats;

import java.io.IOException;
import java.net.InetAddress;

public class Ping {

    public interface PingListener {
        void onResult(PingResult pingResult);

        void onFinished(PingStats pingStats);

        void onError(Exception e);
    }

    private final InetAddress mAddress;
    private int mTimeOutMillis = 1000;
    private int mTimes = 1;

    private Ping(InetAddress address) {
        mAddress = address;
    }

    public static Ping onAddress(InetAddress address) {
        return new Ping(address);
    }

    public Ping setTimeOutMillis(int timeOutMillis) {
        mTimeOutMillis = timeOutMillis;
        return this;
    }

    /**
     * With zero times, nothing is pinged and the totals are reported at once; the library's Ping
     * treats zero as pinging until cancelled.
     */
    public Ping setTimes(int times) {
        mTimes = times;
        return this;
    }

    public Ping doPing(PingListener listener) {
        new Thread(() -> {
            int lost = 0;
            float total = 0;
            try {
                for (int i = 0; i < mTimes; i++) {
                    long start = System.nanoTime();
                    // Uses only InetAddress.isReachable, whereas the library tries the system ping
                    // command first.
                    boolean reachable = mAddress.isReachable(mTimeOutMillis);
                    float timeTaken = (System.nanoTime() - start) / 1e6f;
                    if (reachable) {
                        total += timeTaken;
                    } else {
                        lost++;
                    }
                    listener.onResult(new PingResult(reachable, timeTaken));
                }
            } catch (IOException e) {
                listener.onError(e);
                return;
            }
            int received = mTimes - lost;
            listener.onFinished(new PingStats(mAddress, mTimes, lost, received == 0 ? 0 : total / received));
        }, "Ping " + mAddress).start();
        return this;
    }
}
