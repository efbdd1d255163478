package com.zendeno.agent.scripts;

import com.zendeno.agent.util.Script;
import com.zendeno.api.agent.ScriptContext;

/**
 * The script of a scripted probe's method: it returns the description of the call, or null to
 * record nothing.
 */
public interface ProbeScript extends Script {
    String getPayload(ScriptContext scriptContext, Class callerClass, Object instance, Object[] arguments) throws Exception;
}
