package com.zendeno.agent;

import com.zendeno.agent.probe.AsyncSite;
import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.payload.BasePayloadInfo;

import java.util.ArrayDeque;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The agent's thread manager: one a thread.
 */
public class ZendeNoThreadManager extends ProbeThreadManager {
    private static final ThreadLocal<ZendeNoThreadManager> managers = ThreadLocal.withInitial(ZendeNoThreadManager::new);
    // Names this JVM's sites apart from those of other JVMs.
    private static final String AGENT_ID = UUID.randomUUID().toString();
    private static final AtomicLong nextSiteId = new AtomicLong();

    private final ArrayDeque<Long> calls = new ArrayDeque<>();

    public static ZendeNoThreadManager getZendeNoThreadManager() {
        return managers.get();
    }

    public static void calculateAsyncTime(BasePayloadInfo payload) {
        payload.calculateAsyncTime();
    }

    /**
     * Restarts the clock of a deferred payload at the moment it is handed on.
     */
    public static void restartAsyncTime(BasePayloadInfo payload) {
        payload.startTiming();
    }

    @Override
    public void fillTiming(BasePayloadInfo payload) {
        payload.startTiming();
    }

    @Override
    public void fillAsync(AsyncSite site, BasePayloadInfo payload, int flags) {
        payload.startTiming();
    }

    @Override
    public void fillAsyncNoStack(BasePayloadInfo payload) {
        payload.startTiming();
    }

    @Override
    public AsyncSite createAsyncSite(boolean remote, boolean tracked, int flags) {
        return new AsyncSite(AGENT_ID + "/" + nextSiteId.incrementAndGet());
    }

    @Override
    public long enterInterceptionMethod(String name, int type, boolean remote) {
        long callId = ProbeHandler.getInterceptionMethodId(name, type);
        calls.push(callId);
        return callId;
    }

    @Override
    public void enterSpecialMethod(long callId, int type, boolean stack, boolean remote) {
        calls.push(callId);
    }

    /**
     * Leaves the call; calls entered inside it and not left are left with it.
     */
    @Override
    public void exitInterceptionMethod(long callId, Object result) {
        if (calls.contains(callId)) {
            while (calls.pop() != callId) {
                // leave the inner calls
            }
        }
    }

    @Override
    public long getCurrentCallId() {
        Long callId = calls.peek();
        return callId == null ? 0 : callId;
    }
}
