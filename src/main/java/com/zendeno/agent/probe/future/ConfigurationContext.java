package com.zendeno.agent.probe.future;

/**
 * Where a configuration comes from; probes receive it with their options.
 */
public final class ConfigurationContext {
}
