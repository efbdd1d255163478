package com.zendeno.agent;

import com.zendeno.api.agent.ScriptContext;

/**
 * The context that scripts are called with.
 */
public class ScriptEnvironment implements ScriptContext {
    private static final ScriptEnvironment INSTANCE = new ScriptEnvironment();

    public static ScriptContext current() {
        return INSTANCE;
    }
}
