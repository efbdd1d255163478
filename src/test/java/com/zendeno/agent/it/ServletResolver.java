package com.zendeno.agent.it;

import com.zendeno.agent.scripts.RequestResolverScript;
import com.zendeno.api.agent.ScriptContext;

import javax.servlet.http.HttpServletRequest;

/**
 * The agent tests' servlet resolver, compiled against javax.servlet: it names the requests of
 * "/named" and leaves the others to their path.
 */
public class ServletResolver implements RequestResolverScript {
    @Override
    public String resolve(ScriptContext scriptContext, Object request) {
        HttpServletRequest servletRequest = (HttpServletRequest) request;
        return servletRequest.getServletPath().equals("/named") ? "named " + servletRequest.getMethod() + " " + servletRequest.getHeader("X-Name") : null;
    }
}
