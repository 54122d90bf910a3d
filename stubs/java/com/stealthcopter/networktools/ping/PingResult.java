/*
 * Stand-in for the networktools ping result (com.stealthcopter.networktools.ping.PingResult): one
 * try of the stand-in Ping.
 */
package com.stealthcopter.networktools.ping;

public class PingResult {

    public final boolean isReachable;
    private final float mTimeTaken;

    public PingResult(boolean reachable, float timeTakenMillis) {
        isReachable = reachable;
        mTimeTaken = timeTakenMillis;
    }

    /** Milliseconds the try took. */
    public float getTimeTaken() {
        return mTimeTaken;
    }
}
