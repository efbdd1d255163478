package com.zendeno.agent.callee;

import com.zendeno.agent.callee.context.web.JakartaServletLoaderContextImpl;
import com.zendeno.agent.callee.context.web.ServletLoaderContextImpl;
import com.zendeno.agent.probe.async.servlet.ServletProbe;
import com.zendeno.agent.util.InterceptionDefinition;
import com.zendeno.agent.util.ServletFlavor;

/**
 * The servlet probe's handlers: "status" records a response status, "service" a request, with the
 * capability of its flavour.
 */
public class ServletCallee implements Callee {
    private final ServletProbe probe;

    public ServletCallee(ServletProbe probe) {
        this.probe = probe;
    }

    @Override
    public Object enter(InterceptionDefinition definition, Object self, Object[] args) {
        if ("status".equals(definition.getHandler())) {
            probe.setStatusCode((Integer) args[0]);
        } else if (!probe.isIgnored(self)) {
            probe.handleRequest(definition.getFlavor() == ServletFlavor.JAKARTA_SERVLET ? JakartaServletLoaderContextImpl.INSTANCE
                    : ServletLoaderContextImpl.INSTANCE, args[0], args.length > 1 ? args[1] : null);
        }
        return null;
    }

    @Override
    public void exit(InterceptionDefinition definition, Object self, Object[] args, Object result) {
        if ("service".equals(definition.getHandler()) && !probe.isIgnored(self)) {
            probe.handleExit();
        }
    }

    @Override
    public void error(InterceptionDefinition definition, Object self, Object[] args, Throwable t) {
        if ("service".equals(definition.getHandler()) && !probe.isIgnored(self)) {
            probe.handleError(t);
        }
    }
}
