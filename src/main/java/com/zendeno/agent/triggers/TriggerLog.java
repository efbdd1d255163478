package com.zendeno.agent.triggers;

import java.io.PrintStream;

/**
 * The agent's log. It is the standard error stream until the start opens the file that the log=
 * option names.
 */
public class TriggerLog {
    public static volatile PrintStream out = System.err;
}
