package com.zendeno.agent.probe.payload;

import com.zendeno.agent.probe.context.ProbeContext;

/**
 * A recorded call: its description, its timing and, for deferred (async) calls, the time already
 * spent before the call was handed on.
 */
public abstract class BasePayloadInfo {
    /**
     * The unit of getTime that gives microseconds; any other unit gives nanoseconds.
     */
    public static final int MICROSECONDS = 4;

    private ProbeContext context;
    private String description;
    private long startNanos;
    private long timeNanos;
    private long waitingMicro;
    private boolean deferred;
    private int callTreeId;

    protected BasePayloadInfo() {
    }

    protected BasePayloadInfo(String description) {
        this.description = description;
    }

    protected BasePayloadInfo(ProbeContext context, String description) {
        this(description);
        this.context = context;
    }

    public abstract int getType();

    /**
     * The context of the probe that made this payload, where it was given.
     */
    public ProbeContext getContext() {
        return context;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(ProbeContext context, String description) {
        this.description = description;
    }

    /**
     * Starts the payload's clock.
     */
    public void startTiming() {
        startNanos = System.nanoTime();
    }

    public void calculateTime(ProbeContext context) {
        timeNanos = System.nanoTime() - startNanos;
    }

    /**
     * The time up to now; a deferred payload adds the time spent before it was deferred.
     */
    public void calculateAsyncTime() {
        timeNanos = (deferred ? waitingMicro * 1000 : 0) + System.nanoTime() - startNanos;
    }

    public long getTime(int unit) {
        return unit == MICROSECONDS ? timeNanos / 1000 : timeNanos;
    }

    public void setWaitingMicro(long waitingMicro) {
        this.waitingMicro = waitingMicro;
    }

    public void setDeferred() {
        deferred = true;
    }

    public int getCallTreeId() {
        return callTreeId;
    }

    public void setCallTreeId(int callTreeId) {
        this.callTreeId = callTreeId;
    }
}
