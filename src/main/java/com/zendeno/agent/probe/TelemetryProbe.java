package com.zendeno.agent.probe;

import com.zendeno.agent.probe.context.ProbeContext;

/**
 * A probe that fills its custom telemetries, in the order its metadata adds them, once a second.
 * Long.MIN_VALUE marks a value that is missing in that second.
 */
public interface TelemetryProbe {
    void fillTelemetryData(ProbeContext ctx, long[] data);
}
