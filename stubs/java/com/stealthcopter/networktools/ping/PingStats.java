/*
 * Stand-in for the networktools ping totals (com.stealthcopter.networktools.ping.PingStats): what
 * the stand-in Ping reports when all tries are done. The app's listeners read none of it.
 */
package com.stealthcopter.networktools.ping;

import java.net.InetAddress;

public class PingStats {

    private final InetAddress mAddress;
    private final int mTries;
    private final int mLost;
    private final float mAverageMillis;

    public PingStats(InetAddress address, int tries, int lost, float averageMillis) {
        mAddress = address;
        mTries = tries;
        mLost = lost;
        mAverageMillis = averageMillis;
    }

    @Override
    public String toString() {
        return mAddress + ": " + mTries + " tries, " + mLost + " lost, average " + mAverageMillis + " ms";
    }
}
