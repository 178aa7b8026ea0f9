/*
 * Stand-in for the analytics SDK's agent, whose reporting service is not here. Sessions are
 * started through SessionStarter; session starts and ends and logged events are printed and kept
 * in order, for a run or a test to read.
 */
package com.flurry.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public final class FlurryAgent {
    private static final FlurryAgent agent = new FlurryAgent();
    private static final List<String> events = new ArrayList<String>();

    /** True once the agent has been set up for the application. */
    boolean initialized;
    private String apiKey;

    public static void onStartSession(Context context, String apiKey) {
        agent.apiKey = apiKey;
        new SessionStarter(agent, context, true).run();
    }

    public static void onEndSession(Context context) {
        record("session end");
    }

    public static void logEvent(String event, boolean trackParams) {
        record("event " + event + " " + trackParams);
    }

    /** What the agent was told so far, oldest first. */
    public static List<String> events() {
        synchronized (events) {
            return new ArrayList<String>(events);
        }
    }

    private static void record(String line) {
        System.out.println("analytics: " + line);
        synchronized (events) {
            events.add(line);
        }
    }

    /** Sets the agent up the first time a session starts. */
    static void initialize(FlurryAgent agent, Context context) {
        agent.initialized = true;
    }

    /** Starts a session. */
    static void startSession(FlurryAgent agent, Context context, boolean reportEnabled) {
        record("session start");
    }

    /** The catalog's views for the given hooks. */
    final List getCatalogViews(Context context, List hooks, Long adId, int count, boolean clickable) {
        List views = new ArrayList();
        for (Object hook : hooks) {
            views.add(new CatalogEntryView(context, (String) hook, new CatalogAd(adId)));
        }
        return views;
    }
}
