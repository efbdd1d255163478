/*
 * Turns servlet, async-listener and Jetty core interception points into ServletProbe calls,
 * picking the javax or jakarta accessor singletons by the definition's flavour. A service or
 * coreHandle enter opens the request, and its exit or error closes it. startAsync's exit hands the
 * new AsyncContext to the probe so the request is reported later.
 */
package com.zendeno.agent.callee;

import com.zendeno.agent.callee.context.web.JakartaServletAsyncContextImpl;
import com.zendeno.agent.callee.context.web.JakartaServletLoaderContextImpl;
import com.zendeno.agent.callee.context.web.JettyLoaderContextImpl;
import com.zendeno.agent.callee.context.web.ServletAsyncContextImpl;
import com.zendeno.agent.callee.context.web.ServletLoaderContextImpl;
import com.zendeno.agent.probe.async.servlet.ServletProbe;
import com.zendeno.agent.probe.proxy.AsyncProbe;
import com.zendeno.agent.util.InterceptionDefinition;
import com.zendeno.agent.util.ServletFlavor;

/**
 * The servlet probe's handlers: "status" records a response status, "service" a request, with the
 * capability of its flavour, "startAsync" and "asyncListener" its async part, and "coreHandle" a
 * Jetty 12 core request.
 */
public class ServletCallee implements Callee {
    private final ServletProbe probe;

    public ServletCallee(ServletProbe probe) {
        this.probe = probe;
    }

    @Override
    public Object enter(InterceptionDefinition definition, Object self, Object[] args) {
        boolean jakarta = definition.getFlavor() == ServletFlavor.JAKARTA_SERVLET;
        switch (definition.getHandler()) {
            case "status":
                probe.setStatusCode((Integer) args[0]);
                break;
            case "service":
                if (!probe.isIgnored(self)) {
                    probe.handleRequest(jakarta ? JakartaServletLoaderContextImpl.INSTANCE : ServletLoaderContextImpl.INSTANCE,
                            args[0], args.length > 1 ? args[1] : null);
                }
                break;
            case "asyncListener":
                probe.asyncEvent(jakarta ? JakartaServletAsyncContextImpl.INSTANCE : ServletAsyncContextImpl.INSTANCE,
                        (AsyncProbe) self, definition.getMethodName(), args[0]);
                break;
            case "coreHandle":
                probe.handleCoreRequest(JettyLoaderContextImpl.INSTANCE, args[0], args[1]);
                break;
            default:
                break;
        }
        return null;
    }

    @Override
    public void exit(InterceptionDefinition definition, Object self, Object[] args, Object result) {
        if ("startAsync".equals(definition.getHandler())) {
            probe.asyncStarted(definition.getFlavor() == ServletFlavor.JAKARTA_SERVLET ? JakartaServletAsyncContextImpl.INSTANCE
                    : ServletAsyncContextImpl.INSTANCE, result);
        } else if ("coreHandle".equals(definition.getHandler())) {
            // handle returns a boolean, so a null or false result counts as declined, and only
            // true marks the request as handled.
            probe.handleCoreExit(null, Boolean.TRUE.equals(result));
        } else {
            // Every other handler ends through error with a null throwable. For service that is a
            // normal end, and status or asyncListener exits do nothing there.
            error(definition, self, args, null);
        }
    }

    /**
     * Ends a request's call; a null throwable is a normal exit.
     */
    @Override
    public void error(InterceptionDefinition definition, Object self, Object[] args, Throwable t) {
        // Repeats enter's ignore check, so only service calls that enter passed on reach
        // handleError.
        if ("service".equals(definition.getHandler()) && !probe.isIgnored(self)) {
            probe.handleError(t);
        } else if ("coreHandle".equals(definition.getHandler())) {
            // A throwing core handler is treated as having handled the request, so it is still
            // reported.
            probe.handleCoreExit(t, true);
        }
    }
}
