/*
 * Hands out context ids from one shared counter and returns ProbeHandler's single collector.
 */
package com.zendeno.agent.probe;

import com.zendeno.agent.probe.context.JavaCollector;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Numbers the probes' contexts.
 */
public class ProbeIds {
    private static final AtomicInteger nextId = new AtomicInteger();

    public static int nextId() {
        // The first id is 1, and each call gets a distinct one until the int wraps.
        return nextId.incrementAndGet();
    }

    public static JavaCollector collector() {
        return ProbeHandler.getJavaCollector();
    }
}
