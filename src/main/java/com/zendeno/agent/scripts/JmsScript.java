package com.zendeno.agent.scripts;

import com.zendeno.agent.util.Script;
import com.zendeno.api.agent.ScriptContext;

/**
 * Describes a received JMS message; null leaves the destination as the description.
 */
public interface JmsScript extends Script {
    String getDescription(ScriptContext scriptContext, Object message) throws Exception;
}
