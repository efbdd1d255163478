/*
 * Hands out, from one shared instance, per-thread values built by the given supplier and new
 * LongAdder counters; every call makes a new object, and nothing is kept.
 */
package com.zendeno.agent;

import java.util.concurrent.atomic.LongAdder;
import java.util.function.Supplier;

/**
 * Makes the per-thread values and the counters that probes keep.
 */
public class ThreadLocalProvider {
    private static final ThreadLocalProvider INSTANCE = new ThreadLocalProvider();

    public static ThreadLocalProvider getInstance() {
        return INSTANCE;
    }

    public <T> ThreadLocal<T> create(Supplier<? extends T> initial) {
        return ThreadLocal.withInitial(initial);
    }

    public LongAdder createLongAdder() {
        return new LongAdder();
    }
}
