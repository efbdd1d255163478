/*
 * Units a telemetry is measured in: event counts or durations.
 */
package com.zendeno.agent.probe.structures;

public enum TelemetryUnit {
    COUNT, DURATION
}
