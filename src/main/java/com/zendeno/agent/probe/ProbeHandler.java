package com.zendeno.agent.probe;

import com.zendeno.agent.ZendeNoThreadManager;
import com.zendeno.agent.probe.context.JavaCollector;
import com.zendeno.agent.probe.context.ProbeContext;
import com.zendeno.agent.probe.payload.BasePayloadInfo;
import com.zendeno.agent.triggers.TriggerLog;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The agent's shared services for probes: the collector, failure reports, and the ids of the
 * remote calls that threads enter.
 */
public class ProbeHandler {
    private static final JavaCollector collector = new JavaCollector();
    private static final Map<String, Long> interceptionMethodIds = new ConcurrentHashMap<>();
    private static final AtomicLong nextInterceptionMethodId = new AtomicLong();

    public static JavaCollector getJavaCollector() {
        return collector;
    }

    /**
     * Writes a failure of the agent's own code to the log.
     */
    public static void handleThrowable(Throwable t) {
        TriggerLog.out.println("error | " + t);
    }

    /**
     * Starts the payload's clock and ties it to the remote call that the thread runs in.
     */
    public static void fillTimingAndId(ProbeContext context, BasePayloadInfo payload) {
        payload.startTiming();
        payload.setCallTreeId((int) ZendeNoThreadManager.getZendeNoThreadManager().getCurrentCallId());
    }

    /**
     * The id of the remote call of that name and type; the same name always gives the same id.
     */
    public static long getInterceptionMethodId(String name, int type) {
        return interceptionMethodIds.computeIfAbsent(type + ":" + name, k -> nextInterceptionMethodId.incrementAndGet());
    }

    public static String getZendeNoDescriptor(String description) {
        return description.intern();
    }
}
