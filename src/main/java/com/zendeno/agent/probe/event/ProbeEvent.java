/*
 * Holds one probe call as an event for the collector, which reads its context, type, duration and
 * description to write and tally it. The constructor copies the payload's microsecond time and
 * description once, so later changes to the payload reach the event only through setDescription.
 */
package com.zendeno.agent.probe.event;

import com.zendeno.agent.probe.context.ProbeContext;
import com.zendeno.agent.probe.payload.BasePayloadInfo;

/**
 * One recorded call of a probe: its type (an index into the probe's customTypeNames), its
 * description and its duration.
 */
public class ProbeEvent {
    private final ProbeContext context;
    private final int type;
    private final long durationMicro;
    private String description;

    public ProbeEvent(ProbeContext context, BasePayloadInfo payload, int type) {
        this.context = context;
        this.type = type;
        // Taken at creation, so the payload's calculateTime must already have run; timing it
        // afterwards leaves this value unchanged.
        this.durationMicro = payload.getTime(BasePayloadInfo.MICROSECONDS);
        this.description = payload.getDescription();
    }

    public void setDescription(ProbeContext context, String description) {
        this.description = description;
    }

    public ProbeContext getContext() {
        return context;
    }

    public int getType() {
        return type;
    }

    public long getDurationMicro() {
        return durationMicro;
    }

    public String getDescription() {
        return description;
    }
}
