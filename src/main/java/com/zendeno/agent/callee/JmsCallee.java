/*
 * Routes JMS interception points to JmsProbe by handler name. Enter begins a listener call or a
 * receive, exit finishes it with the call's result, and error ends it without one.
 */
package com.zendeno.agent.callee;

import com.zendeno.agent.callee.context.jms.JmsDestinationResolverImpl;
import com.zendeno.agent.probe.middleware.JmsProbe;
import com.zendeno.agent.util.InterceptionDefinition;

/**
 * The JMS probe's handlers: "onMessage" (listener calls), "receive", "receiveBody" and
 * "activeMqMessage" (the message that ActiveMQ creates within a receive).
 */
public class JmsCallee implements Callee {
    private final JmsProbe probe;

    public JmsCallee(JmsProbe probe) {
        this.probe = probe;
    }

    @Override
    public Object enter(InterceptionDefinition definition, Object self, Object[] args) {
        switch (definition.getHandler()) {
            case "onMessage":
                // The resolver is chosen by the message's own class, so a javax.jms message is
                // read through the javax API and any other message through the jakarta one.
                probe.beginListener(JmsDestinationResolverImpl.of(args[0]), args[0]);
                break;
            case "receive":
                probe.beginReceive();
                break;
            case "receiveBody":
                probe.beginReceiveBody();
                break;
            default:
                break;
        }
        return null;
    }

    @Override
    public void exit(InterceptionDefinition definition, Object self, Object[] args, Object result) {
        switch (definition.getHandler()) {
            case "onMessage":
                probe.finishListener();
                break;
            case "receive":
                // receive can return null. of(null) then picks the jakarta resolver, and the null
                // result goes to finishReceive unchanged.
                probe.finishReceive(result, JmsDestinationResolverImpl.of(result));
                break;
            case "receiveBody":
                probe.finishReceiveBody();
                break;
            default:
                // Every other handler, activeMqMessage among them, only describes the returned
                // message here and has no enter or error step.
                probe.describeListener(result, JmsDestinationResolverImpl.of(result));
        }
    }

    @Override
    public void error(InterceptionDefinition definition, Object self, Object[] args, Throwable t) {
        switch (definition.getHandler()) {
            case "onMessage":
                probe.endListener();
                break;
            case "receive":
                probe.endReceive();
                break;
            case "receiveBody":
                probe.endReceiveBody();
                break;
            default:
                break;
        }
    }
}
