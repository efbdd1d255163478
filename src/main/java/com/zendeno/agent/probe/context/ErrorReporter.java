package com.zendeno.agent.probe.context;

import com.zendeno.agent.probe.ProbeHandler;

/**
 * Reports failures of the agent's own code to the log.
 */
public class ErrorReporter {

    public static void report(Throwable t) {
        ProbeHandler.handleThrowable(t);
    }
}
