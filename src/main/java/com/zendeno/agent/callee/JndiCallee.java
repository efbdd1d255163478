/*
 * Feeds JNDI calls to JndiProbe: enter records the name, or the name and filter of a search, and
 * exit or error closes that query, with separate probe calls for searches.
 */
package com.zendeno.agent.callee;

import com.zendeno.agent.probe.middleware.JndiProbe;
import com.zendeno.agent.util.InterceptionDefinition;

/**
 * The JNDI probe's handlers: "action" records a name, "search" a name and a filter.
 */
public class JndiCallee implements Callee {
    private final JndiProbe probe;

    public JndiCallee(JndiProbe probe) {
        this.probe = probe;
    }

    @Override
    public Object enter(InterceptionDefinition definition, Object self, Object[] args) {
        // Any handler other than "search" is taken as a one-name action, so args[0] must be the
        // name.
        if ("search".equals(definition.getHandler())) {
            probe.recordNameFilter(args[0], args[1]);
        } else {
            probe.recordName(args[0]);
        }
        return null;
    }

    @Override
    public void exit(InterceptionDefinition definition, Object self, Object[] args, Object result) {
        if ("search".equals(definition.getHandler())) {
            probe.endQuery();
        } else {
            probe.finishQuery();
        }
    }

    @Override
    public void error(InterceptionDefinition definition, Object self, Object[] args, Throwable t) {
        if ("search".equals(definition.getHandler())) {
            probe.discardQuery();
        } else {
            probe.popQuery();
        }
    }
}
