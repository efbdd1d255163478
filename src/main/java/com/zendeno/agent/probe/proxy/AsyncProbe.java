package com.zendeno.agent.probe.proxy;

/**
 * Implemented by every class that ProbeFactory makes: it carries the payload it was created with.
 */
public interface AsyncProbe {
    Object __ejt_getPayload();
}
