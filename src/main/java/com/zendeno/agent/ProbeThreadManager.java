package com.zendeno.agent;

import com.zendeno.agent.probe.AsyncSite;
import com.zendeno.agent.probe.payload.BasePayloadInfo;

/**
 * What probes do on the current thread: time payloads, open async sites and enter the remote calls
 * that other JVMs name.
 */
public abstract class ProbeThreadManager {

    public abstract void fillTiming(BasePayloadInfo payload);

    /**
     * Starts an async payload's clock; the site, if given, is where the call leaves this JVM.
     */
    public abstract void fillAsync(AsyncSite site, BasePayloadInfo payload, int flags);

    public abstract void fillAsyncNoStack(BasePayloadInfo payload);

    public abstract AsyncSite createAsyncSite(boolean remote, boolean tracked, int flags);

    /**
     * Enters the remote call of that name on this thread and returns its id.
     */
    public abstract long enterInterceptionMethod(String name, int type, boolean remote);

    public abstract void enterSpecialMethod(long callId, int type, boolean stack, boolean remote);

    public abstract void exitInterceptionMethod(long callId, Object result);

    /**
     * The id of the innermost remote call entered on this thread, 0 outside any.
     */
    public abstract long getCurrentCallId();
}
