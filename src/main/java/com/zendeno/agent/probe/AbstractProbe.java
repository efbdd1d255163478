package com.zendeno.agent.probe;

import com.zendeno.agent.ProbeThreadManager;
import com.zendeno.agent.ZendeNoThreadManager;
import com.zendeno.agent.probe.context.ProbeContext;
import com.zendeno.agent.probe.context.ProbeHook;
import com.zendeno.agent.probe.future.ConfigurationContext;
import com.zendeno.agent.probe.structures.ProbeMetaData;
import com.zendeno.agent.util.InterceptionDefinition;

/**
 * The base of every probe: its context, its metadata and what it records.
 */
public abstract class AbstractProbe {
    public ProbeContext contextImpl;
    protected ProbeMetaData metaData;
    protected ProbeOptions options;
    public volatile boolean recording;
    protected volatile boolean eventRecording;
    protected volatile boolean tracking;

    protected AbstractProbe() {
    }

    /**
     * Creates the probe's context; with includeMetrics its telemetries are sampled.
     */
    protected AbstractProbe(boolean includeMetrics) {
        new ProbeContext(ProbeIds.collector(), ProbeHook.class, this, ProbeIds.nextId());
        metaData = getMetaData();
        metaData.telemetry(includeMetrics && metaData.isTelemetry());
    }

    public abstract ProbeMetaData getMetaData();

    /**
     * The methods to weave for this probe; a probe that weaves none returns an empty array.
     */
    public InterceptionDefinition[] getInterceptionMethods() {
        return new InterceptionDefinition[0];
    }

    public void setConfiguration(ProbeOptions configuration, ConfigurationContext context, boolean store) {
        this.options = configuration;
    }

    /**
     * recordCalls switches payloads on, recordEvents the events, doRecord the remote-call tracking.
     */
    public void setRecording(boolean recordCalls, boolean recordEvents, boolean doRecord) {
        this.recording = recordCalls;
        this.eventRecording = recordEvents;
        this.tracking = doRecord;
    }

    public boolean isRemoteTracking() {
        return tracking;
    }

    public boolean isRemoteTrackingUpdatePossible() {
        return tracking && recording;
    }

    protected void handleThrowable(Throwable t) {
        ProbeHandler.handleThrowable(t);
    }

    /**
     * A probe's state on one thread.
     */
    public static class ProbeState {
        public final ProbeThreadManager threadManager = ZendeNoThreadManager.getZendeNoThreadManager();
        protected final AbstractProbe probe;

        public ProbeState(AbstractProbe probe) {
            this.probe = probe;
        }
    }
}
