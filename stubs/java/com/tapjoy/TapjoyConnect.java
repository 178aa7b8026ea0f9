/*
 * Stand-in for the ad SDK's connection, whose points service is not here. It holds a points
 * balance and answers each points request with it.
 */
package com.tapjoy;

public final class TapjoyConnect {
    private static final TapjoyConnect instance = new TapjoyConnect();

    private int tapPoints;
    private int requests;

    public static TapjoyConnect getTapjoyConnectInstance() {
        return instance;
    }

    /** Answers the notifier with the balance held here. */
    public void getTapPoints(TapjoyNotifier notifier) {
        requests++;
        notifier.getUpdatePoints("points", tapPoints);
    }

    public void setTapPoints(int points) {
        tapPoints = points;
    }

    /** How many points requests were made. */
    public int requests() {
        return requests;
    }
}
