/*
 * Turns intercepted method calls into script payloads for one probe. On the outermost enter of an
 * enabled probe it finds the script by name and listener id, runs it on the caller class, instance
 * and arguments, and stores a timed ScriptPayload in per-thread state. The matching exit or
 * exception ends that payload in the probe's collector, records its data and adds an event. Every
 * listener that a ScriptedProbe creates gets that probe's thread-local, so nesting is counted
 * across all of them.
 */
package com.zendeno.agent.probe.scripted;

import com.zendeno.agent.ZendeNoThreadManager;
import com.zendeno.agent.ScriptEnvironment;
import com.zendeno.agent.probe.invocation.ScriptPayload;
import com.zendeno.agent.probe.event.ProbeEvent;
import com.zendeno.agent.probe.context.ProbeContext;
import com.zendeno.agent.scripts.ProbeScript;
import com.zendeno.agent.triggers.TriggerLog;

class ScriptProbeListener implements ProbeListener {
    private final ThreadLocal<ScriptedProbe.ThreadState> threadState;
    private final String scriptName;
    private final int listenerId;
    private final ProbeContext probe;
    /**
     * Handle of the probe context, stored in each payload this listener creates.
     */
    private final int probeHandle;
    /**
     * Passed to the collector's end call; zero when payloads are annotated.
     */
    private final int mode;
    private final boolean annotatePayloads;

    public ScriptProbeListener(ThreadLocal<ScriptedProbe.ThreadState> threadState, String scriptName, int listenerId, ProbeContext probe, int probeHandle, int mode, boolean annotatePayloads) {
        this.threadState = threadState;
        this.scriptName = scriptName;
        this.listenerId = listenerId;
        this.probe = probe;
        this.probeHandle = probeHandle;
        this.mode = mode;
        this.annotatePayloads = annotatePayloads;
    }

    @Override
    public void methodEnter(Class callerClass, ScriptLookup lookup, Object instance, Object[] methodArgs, int methodId) throws Exception {
        try {
            ScriptedProbe.ThreadState state = this.threadState.get();
            // Nested calls only deepen the count, enabled or not, so that each exit pairs with an
            // enter; the script is evaluated once per outermost call of an enabled probe.
            if (state.enter() && this.probe.isEnabled()) {
                String payload = this.getPayload(callerClass, lookup, instance, methodArgs);
                // A null payload (no script found, or the script returned null) means nothing is
                // recorded for this call.
                if (payload != null) {
                    this.beginPayload(payload, state);
                }
            }
        } catch (Throwable e) {
            // Only logged, so a failing script or lookup does not propagate into the probed
            // method.
            e.printStackTrace(TriggerLog.out);
        }
    }

    private String getPayload(Class callerClass, ScriptLookup lookup, Object instance, Object[] methodArgs) throws Exception {
        String payload = null;

        // Looked up on every outermost call, not cached by this listener.
        ProbeScript script = lookup.find(this.scriptName, this.listenerId);
        if (script != null) {
            payload = script.getPayload(ScriptEnvironment.current(), callerClass, instance, methodArgs);
        }

        return payload;
    }

    private void beginPayload(String payload, ScriptedProbe.ThreadState state) {
        ScriptPayload scriptPayload = new ScriptPayload(this.probe, payload, this.probeHandle);
        // Timing is filled when the payload begins, before the probed method runs.
        state.threadManager.fillTiming(scriptPayload);
        // setPayload records the depth to return to, so the exit that leaves this level ends the
        // payload.
        state.setPayload(scriptPayload);
    }

    @Override
    public void methodExit(Object result, Class callerClass, ScriptLookup lookup, int methodId) throws Exception {
        this.finish();
    }

    @Override
    public void methodException(Throwable ex, Class callerClass, ScriptLookup lookup, int methodId) throws Exception {
        this.finish();
    }

    @Override
    public void cleanup() {
        // Releases the probe context this listener was built with.
        this.probe.release();
    }

    private void finish() {
        ScriptedProbe.ThreadState state = this.threadState.get();
        // Called for every exit and exception, even when no script ran, so depth falls once per
        // enter; non-null only when leaving the level where the payload began.
        ScriptPayload payload = state.exit();
        if (payload != null) {
            // Ended in the collector first, then turned into an event, its data recorded, and the
            // event added.
            this.probe.getCollector().end(payload, this.mode);
            ZendeNoThreadManager threadManager = state.threadManager;
            ProbeEvent pe = this.probe.createEvent(threadManager, payload, 0, null);
            this.probe.getCollector().record(threadManager, payload.getData(), this.annotatePayloads);
            this.probe.addEvent(threadManager, pe);
        }
    }
}
