/*
 * Routes the gRPC definitions' woven calls to GrpcProbe by handler name, giving every probe call
 * the shared GrpcContextImpl.INSTANCE. enter returns the probe's result for handlers that replace
 * an argument, and null for the rest or for any unknown name. exit and error both go through
 * leave, so three handlers are undone the same way whether the method returns or throws.
 */
package com.zendeno.agent.callee;

import com.zendeno.agent.callee.context.rpc.GrpcContextImpl;
import com.zendeno.agent.probe.grpc.GrpcProbe;
import com.zendeno.agent.util.InterceptionDefinition;

import java.util.concurrent.Executor;

/**
 * The gRPC probe's handlers. Those that replace an argument return its new value.
 */
public class GrpcCallee implements Callee {
    private final GrpcProbe probe;

    public GrpcCallee(GrpcProbe probe) {
        this.probe = probe;
    }

    @Override
    public Object enter(InterceptionDefinition definition, Object self, Object[] args) {
        GrpcContextImpl accessor = GrpcContextImpl.INSTANCE;
        switch (definition.getHandler()) {
            case "startClientListener":
                // args[0] is the woven method's first passed argument; for handlers that replace
                // an argument, the probe's result becomes its new value.
                return probe.endAsyncSite(accessor, self, args[0]);
            case "startClientMetadata":
                return probe.injectAsyncSite(accessor, args[0]);
            case "startDelayedListener":
                return probe.beginAsyncSite(accessor, self, args[0]);
            case "startDelayedMetadata":
                return probe.applyContextPayload(accessor, args[0]);
            case "delayedInternalStart":
                // Tracking stays paused until leave resumes it on exit or throw.
                probe.pauseTracking();
                return null;
            case "server":
                return probe.attachAsyncPayload(accessor, args[0], (String) args[1], args[2]);
            case "jumpInit":
                return probe.wrapExecutor((Executor) args[0]);
            case "serverListener":
                return probe.applyCallPayload(accessor, self, args[0]);
            case "close":
                probe.completeCall(accessor, self, args[0]);
                return null;
            case "startWrappedCall":
                // The remote call entered here is exited in leave once the method returns or
                // throws.
                probe.enterRemoteCall(accessor, args[0]);
                return null;
            default:
                return null;
        }
    }

    @Override
    public void exit(InterceptionDefinition definition, Object self, Object[] args, Object result) {
        leave(definition);
    }

    @Override
    public void error(InterceptionDefinition definition, Object self, Object[] args, Throwable t) {
        leave(definition);
    }

    /**
     * Undoes what enter began for three handlers, and is reached from both exit and error; the
     * others need no cleanup.
     */
    private void leave(InterceptionDefinition definition) {
        switch (definition.getHandler()) {
            case "startDelayedListener":
                probe.resumeAfterCall();
                break;
            case "delayedInternalStart":
                probe.resumeTracking();
                break;
            case "startWrappedCall":
                probe.exitRemoteCall();
                break;
            default:
                break;
        }
    }
}
