package com.zendeno.agent.probe.invocation;

import com.zendeno.agent.probe.context.ProbeContext;
import com.zendeno.agent.probe.payload.BasePayloadInfo;

/**
 * The payload of a scripted probe's call, described by its script.
 */
public class ScriptPayload extends BasePayloadInfo {
    private final int probeHandle;

    public ScriptPayload(ProbeContext probe, String description, int probeHandle) {
        super(probe, description);
        this.probeHandle = probeHandle;
    }

    /**
     * The data that the collector records: this payload.
     */
    public BasePayloadInfo getData() {
        return this;
    }

    @Override
    public int getType() {
        return probeHandle;
    }
}
