package com.flurry.android;

import android.content.Context;

final class SessionStarter implements Runnable
{
    private FlurryAgent agent;
    private Context context;
    private boolean reportEnabled;

    SessionStarter(FlurryAgent agent, Context context, boolean reportEnabled)
    {
        this.agent = agent;
        this.context = context;
        this.reportEnabled = reportEnabled;
    }
    @Override
    public final void run()
    {
        // initialize runs only while the agent is not initialized. startSession runs every time,
        // with the flag passed to the constructor.
        if(!this.agent.initialized)
        {
            FlurryAgent.initialize(this.agent,this.context);
        }
        FlurryAgent.startSession(this.agent, this.context, this.reportEnabled);
    }
}
