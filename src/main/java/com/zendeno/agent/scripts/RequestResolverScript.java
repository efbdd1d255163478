package com.zendeno.agent.scripts;

import com.zendeno.agent.util.Script;
import com.zendeno.api.agent.ScriptContext;

/**
 * Names a request: a servlet resolver gets the servlet request, a generic resolver an HttpRequest.
 */
public interface RequestResolverScript extends Script {
    /**
     * The request's name, or null to leave the request to the next resolver or to its path.
     */
    String resolve(ScriptContext scriptContext, Object request) throws Exception;
}
