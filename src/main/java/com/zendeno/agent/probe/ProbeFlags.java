package com.zendeno.agent.probe;

/**
 * The recording mode of a scripted probe's payloads.
 */
public class ProbeFlags {
    /**
     * Payloads are summed by description.
     */
    public static final int AGGREGATE = 1;

    public static int modeFor(int probeHandle) {
        return probeHandle > 0 ? AGGREGATE : 0;
    }
}
