package com.zendeno.agent.probe.proxy;

/**
 * A class made by ProbeFactory.
 */
public interface Probe {
    /**
     * A new instance that hands its calls on to delegate, where the class delegates and delegate is
     * not null, and carries payload, listener and flags.
     */
    AsyncProbe create(Object delegate, Object payload, Object listener, int flags);
}
