package com.zendeno.agent.util;

/**
 * Implemented by every script class that the config names. Script classes need a public no-argument
 * constructor.
 */
public interface Script {
}
