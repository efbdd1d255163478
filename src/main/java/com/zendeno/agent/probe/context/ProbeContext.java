package com.zendeno.agent.probe.context;

import com.zendeno.agent.ProbeThreadManager;
import com.zendeno.agent.probe.AbstractProbe;
import com.zendeno.agent.probe.event.ProbeEvent;
import com.zendeno.agent.probe.payload.BasePayloadInfo;

/**
 * A probe's link to the collector: it creates the probe's events and hands its payloads and events
 * on. Creating it attaches it to its probe.
 */
public class ProbeContext {
    private final JavaCollector collector;
    private final AbstractProbe probe;
    private final int id;

    public ProbeContext(JavaCollector collector, Class<? extends ProbeHook> hookClass, AbstractProbe probe, int id) {
        this.collector = collector;
        this.probe = probe;
        this.id = id;
        probe.contextImpl = this;
    }

    public JavaCollector getCollector() {
        return collector;
    }

    public int getId() {
        return id;
    }

    public AbstractProbe getProbe() {
        return probe;
    }

    public boolean isRecording() {
        return probe.recording;
    }

    public boolean isEnabled() {
        return collector.isEnabled(id);
    }

    public ProbeEvent createEvent(ProbeThreadManager threadManager, BasePayloadInfo payload, int type, Object data) {
        return new ProbeEvent(this, payload, type);
    }

    public void addEvent(ProbeThreadManager threadManager, ProbeEvent event) {
        collector.addEvent(event);
    }

    public void addPayload(ProbeThreadManager threadManager, BasePayloadInfo payload) {
        collector.addPayload(this, payload);
    }

    public void addPayload(BasePayloadInfo payload) {
        addPayload(null, payload);
    }

    /**
     * Hands a reported payload over to the payload totals.
     */
    public void releasePayload(BasePayloadInfo payload) {
        addPayload(payload);
    }

    /**
     * Takes the probe out of the collector.
     */
    public void release() {
        collector.unregister(id);
    }
}
