package com.zendeno.agent.probe;

/**
 * The mode that a scripted probe's listeners end their payloads with: AGGREGATE for a probe with an
 * id, 0 (no mode) otherwise. The collector sums every payload by description whatever its mode.
 */
public class ProbeFlags {
    public static final int AGGREGATE = 1;

    public static int modeFor(int probeHandle) {
        return probeHandle > 0 ? AGGREGATE : 0;
    }
}
