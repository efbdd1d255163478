package com.zendeno.agent.scripts;

import com.zendeno.agent.util.Script;

/**
 * Names a request: a servlet resolver gets the servlet request, a generic resolver an HttpRequest.
 */
public interface RequestResolverScript extends Script {
}
