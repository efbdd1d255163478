/*
 * Enum of probe kinds whose single constant is UNKNOWN.
 */
package com.zendeno.agent.probe.future;

public enum ProbeKind {
    UNKNOWN
}
