/*
 * Instruments gRPC client and server calls. The interception list routes gRPC internals to
 * callbacks on this probe, which carry remote-call tracking through request metadata and
 * executors, record each completed call as a payload and event, and count calls, durations and
 * errors for telemetry. A per-thread ThreadState carries a pending call id, the latest async site
 * and a paused flag between callbacks that run on the same thread. On the client side,
 * beginAsyncSite or endAsyncSite creates a site, and then injectAsyncSite or applyContextPayload
 * writes that site's remote string into metadata. An id left by enterRemoteCall is consumed by
 * wrapExecutor or exitRemoteCall, and calls end in completeCall, which hands the call info to
 * recordCall.
 */
package com.zendeno.agent.probe.grpc;

import com.zendeno.agent.ZendeNoThreadManager;
import com.zendeno.agent.ThreadLocalProvider;
import com.zendeno.agent.probe.AbstractProbe;
import com.zendeno.agent.probe.AsyncSite;
import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.ProbeOptions;
import com.zendeno.agent.probe.TelemetryProbe;
import com.zendeno.agent.probe.proxy.AsyncProbe;
import com.zendeno.agent.probe.context.ProbeContext;
import com.zendeno.agent.probe.event.ProbeEvent;
import com.zendeno.agent.probe.future.ConfigurationContext;
import com.zendeno.agent.probe.payload.BasePayloadInfo;
import com.zendeno.agent.probe.structures.ProbeMetaData;
import com.zendeno.agent.probe.structures.TelemetryUnit;
import com.zendeno.agent.util.InterceptionDefinition;
import com.zendeno.agent.util.ServletFlavor;

import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicIntegerFieldUpdater;
import java.util.concurrent.atomic.LongAdder;

public class GrpcProbe extends AbstractProbe implements TelemetryProbe {

    public static final String HEADER_KEY = "x-ejt-grpc";
    /**
     * The four call types line up, in order, with the names passed to customTypeNames in
     * getMetaData. When a call fails, recordCall turns the client or server type into its error
     * type.
     */
    private static final int CLIENT_CALL_TYPE = 0;
    private static final int SERVER_CALL_TYPE = 1;
    private static final int CLIENT_ERROR_TYPE = 2;
    private static final int SERVER_ERROR_TYPE = 3;
    public static final String CLIENT_ERRORS_METRIC = "Client Errors";
    public static final String SERVER_ERRORS_METRIC = "Server Errors";
    public static final String CLIENT_ERROR_LABEL = "Client Error";
    public static final String SERVER_ERROR_LABEL = "Server Error";
    /**
     * Holds the per-thread ThreadState, built by the provider from a supplier that binds each
     * state to this probe instance.
     */
    private final ThreadLocal<ThreadState> contextThreadLocal = ThreadLocalProvider.getInstance().create(() -> new ThreadState(GrpcProbe.this));
    /**
     * Both flags stay false until setConfiguration receives a GrpcProbeConfig, so no call payloads
     * are created before that.
     */
    private boolean clientRecording = false;
    private boolean serverRecording = false;
    /**
     * recordCall adds to these counters from any thread, and fillTelemetryData drains them. The
     * duration adders hold sums in microseconds, not averages.
     */
    private final LongAdder clientCalls = ThreadLocalProvider.getInstance().createLongAdder();
    private final LongAdder clientDurations = ThreadLocalProvider.getInstance().createLongAdder();
    private final LongAdder clientErrors = ThreadLocalProvider.getInstance().createLongAdder();
    private final LongAdder serverCalls = ThreadLocalProvider.getInstance().createLongAdder();
    private final LongAdder serverErrors = ThreadLocalProvider.getInstance().createLongAdder();
    private final LongAdder serverDurations = ThreadLocalProvider.getInstance().createLongAdder();

    public GrpcProbe() {
        super(true);
    }

    @Override
    public InterceptionDefinition[] getInterceptionMethods() {


        // Each entry names a class, a method, its JVM descriptor and a callback on this probe.
        // Several entries share one callback name across methods or signatures; for example close
        // is attached to the client listener's onClose, the server stream's close and the server
        // listener's closed.
        return new InterceptionDefinition[]{
                new InterceptionDefinition("io/grpc/internal/ClientCallImpl", "start", "(Lio/grpc/ClientCall$Listener;Lio/grpc/Metadata;)V", 6144L).flavor(ServletFlavor.GRPC).callbackName("startClientMetadata").passedArguments(new int[]{1}).replacedArgument(1),
                new InterceptionDefinition("io/grpc/internal/ClientCallImpl", "start", "(Lio/grpc/ClientCall$Listener;Lio/grpc/Metadata;)V", 34359744512L).flavor(ServletFlavor.GRPC).callbackName("startClientListener").passedArguments(new int[]{0}).replacedArgument(0),
                new InterceptionDefinition("io/grpc/internal/DelayedClientCall", "start", "(Lio/grpc/ClientCall$Listener;Lio/grpc/Metadata;)V", 6144L).flavor(ServletFlavor.GRPC).callbackName("startDelayedMetadata").passedArguments(new int[]{1}).replacedArgument(1),
                new InterceptionDefinition("io/grpc/internal/DelayedClientCall", "start", "(Lio/grpc/ClientCall$Listener;Lio/grpc/Metadata;)V", 34359754752L).flavor(ServletFlavor.GRPC).callbackName("startDelayedListener").passedArguments(new int[]{0}).replacedArgument(0),
                new InterceptionDefinition("io/grpc/internal/DelayedClientCall", "internalStart", "(Lio/grpc/ClientCall$Listener;)V", 16384L).callbackName("delayedInternalStart"),

                new InterceptionDefinition(PayloadAccessor.CLIENT_LISTENER_CLASS, "onClose", "(Lio/grpc/Status;Lio/grpc/Metadata;)V", 34359744512L).callbackName("close").flavor(ServletFlavor.GRPC).passedArguments(new int[]{0}),

                new InterceptionDefinition("io.grpc.internal.ServerImpl$ServerTransportListenerImpl", "streamCreated", "(Lio/grpc/internal/ServerStream;Ljava/lang/String;Lio/grpc/Metadata;)V", 6144L).callbackName("server").passedArguments(new int[]{0, 1, 2}).replacedArgument(0).flavor(ServletFlavor.GRPC),
                new InterceptionDefinition("io.grpc.internal.ServerImpl$JumpToApplicationThreadServerStreamListener", "<init>", "(Ljava/util/concurrent/Executor;Ljava/util/concurrent/Executor;Lio/grpc/internal/ServerStream;Lio/grpc/Context$CancellableContext;Lio/perfmark/Tag;)V", 6144L).callbackName("jumpInit").passedArguments(new int[]{0}).replacedArgument(0),
                new InterceptionDefinition("io.grpc.internal.ServerImpl$JumpToApplicationThreadServerStreamListener", "<init>", "(Ljava/util/concurrent/Executor;Ljava/util/concurrent/Executor;Lio/grpc/internal/ServerStream;Lio/grpc/Context$CancellableContext;)V", 6144L).callbackName("jumpInit").passedArguments(new int[]{0}).replacedArgument(0),


                new InterceptionDefinition(PayloadAccessor.SERVER_STREAM_CLASS, "close", "(Lio/grpc/Status;Lio/grpc/Metadata;)V", 34359744512L).callbackName("close").flavor(ServletFlavor.GRPC).passedArguments(new int[]{0}),
                new InterceptionDefinition(PayloadAccessor.SERVER_STREAM_CLASS, "setListener", "(Lio/grpc/internal/ServerStreamListener;)V", 34359744512L).callbackName("serverListener").flavor(ServletFlavor.GRPC).passedArguments(new int[]{0}).replacedArgument(0),
                new InterceptionDefinition(PayloadAccessor.SERVER_STREAM_LISTENER_CLASS, "closed", "(Lio/grpc/Status;)V", 34359744512L).callbackName("close").flavor(ServletFlavor.GRPC).passedArguments(new int[]{0}),

                new InterceptionDefinition("io.grpc.internal.ServerImpl$ServerTransportListenerImpl", "startWrappedCall", "(Ljava/lang/String;Lio/grpc/internal/ServerImpl$ServerTransportListenerImpl$ServerCallParameters;Lio/grpc/Metadata;)Lio/grpc/internal/ServerStreamListener;", 16640L).callbackName("startWrappedCall").passedArguments(new int[]{2}).flavor(ServletFlavor.GRPC),
                new InterceptionDefinition("io.grpc.internal.ServerImpl$ServerTransportListenerImpl", "startWrappedCall", "(Ljava/lang/String;Lio/grpc/ServerMethodDefinition;Lio/grpc/internal/ServerStream;Lio/grpc/Metadata;Lio/grpc/Context$CancellableContext;Lio/perfmark/Tag;)Lio/grpc/internal/ServerStreamListener;", 16640L).callbackName("startWrappedCall").passedArguments(new int[]{3}).flavor(ServletFlavor.GRPC),
                new InterceptionDefinition("io.grpc.internal.ServerImpl$ServerTransportListenerImpl", "startWrappedCall", "(Ljava/lang/String;Lio/grpc/ServerMethodDefinition;Lio/grpc/internal/ServerStream;Lio/grpc/Metadata;Lio/grpc/Context$CancellableContext;)Lio/grpc/internal/ServerStreamListener;", 16640L).callbackName("startWrappedCall").passedArguments(new int[]{3}).flavor(ServletFlavor.GRPC)


        };
    }

    /**
     * This opens a remote-call interception named after the channel target and keeps its id on the
     * thread. It does nothing without metadata, without remote tracking, or when no target name
     * is found.
     */
    public void enterRemoteCall(PayloadAccessor payloadAccessor, Object metadata) {
        // Remote tracking must be on and metadata present, and the target read from metadata
        // becomes the interception name.
        if (metadata != null && isRemoteTracking()) {
            String name = payloadAccessor.getTarget(metadata);
            if (name != null) {
                ThreadState state = getContext();
                // The returned id stays on this thread until exitRemoteCall or wrapExecutor takes
                // it.
                state.callId = state.threadManager.enterInterceptionMethod(name, 11, true);
            }
        }
    }

    /**
     * Exits the interception opened by enterRemoteCall on this thread, if there is one; a callId
     * of 0 means none is pending.
     */
    public void exitRemoteCall() {
        ThreadState state = getContext();
        long callId = state.callId;
        if (callId != 0) {
            // The id is cleared before exiting, so calling this again does nothing.
            state.callId = 0;
            state.threadManager.exitInterceptionMethod(callId, null);
        }
    }

    /**
     * Hands the pending remote call id over to an executor. The id is taken off this thread in
     * every case, so only one executor receives it. A null executor or a missing id returns the
     * argument as it is.
     */
    public Object wrapExecutor(Executor executor) {
        ThreadState state = getContext();
        long callId = state.callId;
        state.callId = 0;
        if (executor == null || callId == 0) {
            return executor;
        }
        // runs each task inside the pending remote call so it is attributed to it
        return (Executor) runnable -> executor.execute(() -> {
            // The manager is fetched when each task runs, on the thread that runs it, not on the
            // thread that wrapped the executor.
            ZendeNoThreadManager builtInManager = ZendeNoThreadManager.getZendeNoThreadManager();
            builtInManager.enterSpecialMethod(callId, 11, false, true);
            try {
                runnable.run();
            } finally {
                // The finally block exits the call even when the task throws.
                builtInManager.exitInterceptionMethod(callId, null);
            }
        });
    }

    /**
     * This is the server side. It looks up the interception id for the metadata target, and when
     * server recording is on and callName is present it returns the stream wrapped with call
     * info.
     */
    public Object attachAsyncPayload(PayloadAccessor payloadAccessor, Object stream, String callName, Object metadata) {
        // state stays null unless a target name was found, and that decides below which thread
        // manager fills the info.
        ThreadState state = null;

        if (metadata != null && isRemoteTrackingUpdatePossible()) {
            String name = payloadAccessor.getTarget(metadata);
            if (name != null) {
                state = getContext();
                // This method only looks up an existing interception id; it enters no
                // interception.
                state.callId = ProbeHandler.getInterceptionMethodId(name, 11);
            }
        }

        if (recording && serverRecording && callName != null) {
            ZendeNoThreadManager ptm;
            if (state != null) {
                ptm = (ZendeNoThreadManager) state.threadManager;
            } else {
                ptm = ZendeNoThreadManager.getZendeNoThreadManager();
            }
            // OnceCallInfo makes sure that a stream reaching completion more than once is recorded
            // only once.
            OnceCallInfo info = new OnceCallInfo(callName);
            ptm.fillAsyncNoStack(info);
            stream = payloadAccessor.withAsyncInfo(stream, info);
        }
        return stream;
    }

    /**
     * Records a finished call. A null statusDesc counts as success and adds the duration and the
     * payload; otherwise the matching error counter rises and the event uses the error type. With
     * event recording on, one event is added either way. For example, a failed call named
     * Greeter/SayHello with the description DEADLINE_EXCEEDED gets the event name Greeter/SayHello
     * (DEADLINE_EXCEEDED).
     */
    private void recordCall(CallInfo callInfo, String statusDesc) {
        // The async time must be computed before getTime is read below.
        ZendeNoThreadManager.calculateAsyncTime(callInfo);
        int callType = callInfo.callType;
        String name = callInfo.callName;
        if (statusDesc == null) {

            // Any type other than the client type is counted as a server call.
            if (callType == CLIENT_CALL_TYPE) {
                clientDurations.add(callInfo.getTime(BasePayloadInfo.MICROSECONDS));
                this.clientCalls.increment();
            } else {
                serverDurations.add(callInfo.getTime(BasePayloadInfo.MICROSECONDS));
                serverCalls.increment();
            }

            // Failed calls get no payload, only their counter and the event.
            this.contextImpl.addPayload(callInfo);
        } else {
            if (callType == CLIENT_CALL_TYPE) {
                this.clientErrors.increment();
                callType = CLIENT_ERROR_TYPE;
            } else {
                this.serverErrors.increment();
                callType = SERVER_ERROR_TYPE;
            }
            if (this.eventRecording) {
                name +=  " (" + statusDesc + ")";
            }
        }
        if (this.eventRecording) {
            ProbeEvent event = this.contextImpl.createEvent(null, callInfo, callType, null);
            event.setDescription(this.contextImpl, name);
            this.contextImpl.addEvent(null, event);
        }
    }

    public Object applyCallPayload(PayloadAccessor payloadAccessor, Object probe, Object listener) {
        // probe must implement AsyncProbe. Without a payload the listener is returned
        // unchanged.
        CallInfo callInfo = (CallInfo) ((AsyncProbe) probe).__ejt_getPayload();
        return callInfo == null ? listener : payloadAccessor.withPayload(listener, callInfo);
    }

    /**
     * Records a call when its listener or stream carries a CallInfo, tryComplete succeeds and
     * recording is on. tryComplete runs before the recording check, so a server call closed while
     * recording is off is still marked complete, and its later closes are ignored.
     */
    public void completeCall(PayloadAccessor payloadAccessor, Object probe, Object status) {
        CallInfo callInfo = (CallInfo) ((AsyncProbe) probe).__ejt_getPayload();
        if (callInfo != null && callInfo.tryComplete() && recording) {
            // recordCall treats a null description as success.
            String desc = payloadAccessor.getStatusDescription(status);
            recordCall(callInfo, desc);
        }
    }

    /**
     * Sets paused so that injectAsyncSite and endAsyncSite skip their work on this thread until
     * resumeTracking or resumeAfterCall clears the flag.
     */
    public void pauseTracking() {
        getContext().paused = true;
    }

    public void resumeTracking() {
        getContext().paused = false;
    }

    /**
     * Marks the thread paused before creating the site, so any endAsyncSite or injectAsyncSite
     * reached on this thread meanwhile does nothing; the call is named with getMethodName. The
     * flag stays set until resumeAfterCall or resumeTracking clears it.
     */
    public Object beginAsyncSite(PayloadAccessor payloadAccessor, Object call, Object listener) {
        boolean remoteTrackingUpdatePossible = isRemoteTrackingUpdatePossible();
        // This local shadows the field: client recording needs both the config flag and the
        // probe's recording switch.
        boolean clientRecording = this.clientRecording && recording;
        if (remoteTrackingUpdatePossible || clientRecording) {
            ThreadState state = getContext();
            state.paused = true;
            listener = createAsyncSite(true, payloadAccessor, call, listener, remoteTrackingUpdatePossible, state, clientRecording);
        }
        return listener;
    }

    public void resumeAfterCall() {
        getContext().paused = false;
    }

    /**
     * Unlike injectAsyncSite, this writes the site's remote string even while the thread is
     * paused.
     */
    public Object applyContextPayload(PayloadAccessor payloadAccessor, Object metaData) {
        if (tracking) {
            metaData = injectRemoteString(payloadAccessor, metaData, getContext());
        }
        return metaData;
    }

    /**
     * Does the same work as beginAsyncSite but names the call with getServiceName. It runs only
     * when the thread is not paused, and it does not set paused itself.
     */
    public Object endAsyncSite(PayloadAccessor payloadAccessor, Object call, Object listener) {
        boolean remoteTrackingUpdatePossible = isRemoteTrackingUpdatePossible();
        boolean clientRecording = this.clientRecording && recording;
        if (remoteTrackingUpdatePossible || clientRecording) {
            ThreadState state = getContext();
            if (!state.paused) {
                listener = createAsyncSite(false, payloadAccessor, call, listener, remoteTrackingUpdatePossible, state, clientRecording);
            }
        }
        return listener;
    }

    /**
     * isCall chooses which accessor names the call. The site is stored on the thread so that a
     * later inject can put its remote string into metadata. When remote-tracking updates aren't
     * possible, newSite stays null and fillAsync receives null. For example, with client recording
     * on, no remote tracking and a name found, the listener comes back wrapped with a CallInfo
     * while state.asyncSite keeps its earlier value.
     */
    private static Object createAsyncSite(boolean isCall, PayloadAccessor payloadAccessor, Object call, Object listener, boolean remoteTrackingUpdatePossible, ThreadState state, boolean clientRecording) {
        AsyncSite newSite = null;
        if (remoteTrackingUpdatePossible) {
            newSite = state.threadManager.createAsyncSite(true, true, 131072);
            state.asyncSite = newSite;
        }
        if (clientRecording) {
            String methodName = isCall ? payloadAccessor.getMethodName(call) : payloadAccessor.getServiceName(call);
            // When no name is found, no CallInfo is made and the listener is returned unwrapped.
            if (methodName != null) {
                CallInfo callInfo = new CallInfo(methodName, CLIENT_CALL_TYPE);
                state.threadManager.fillAsync(newSite, callInfo, 131072);
                listener = payloadAccessor.withSpan(listener, callInfo);
            }
        }
        return listener;
    }

    /**
     * Writes the thread's async-site remote string into metadata, but only while tracking is on
     * and the thread is not paused.
     */
    public Object injectAsyncSite(PayloadAccessor injector, Object metaData) {
        if (tracking) {
            ThreadState state = getContext();
            if (!state.paused) {
                metaData = injectRemoteString(injector, metaData, state);
            }
        }
        return metaData;
    }

    /**
     * Without a site on the thread, the metadata is returned unchanged.
     */
    private static Object injectRemoteString(PayloadAccessor injector, Object metaData, ThreadState state) {
        AsyncSite site = state.asyncSite;
        if (site != null) {
            metaData = injector.withName(metaData, site.getRemoteStringInAgent());
        }
        return metaData;
    }

    @Override
    public void setConfiguration(ProbeOptions probeOptionsSnapshot, ConfigurationContext futureSettings, boolean initializing) {
        super.setConfiguration(probeOptionsSnapshot, futureSettings, initializing);
        // Any other options type leaves both recording flags at their previous values.
        if (probeOptionsSnapshot instanceof GrpcProbeConfig) {
            GrpcProbeConfig grpcProbeOptionsSnapshot = (GrpcProbeConfig) probeOptionsSnapshot;
            this.clientRecording = grpcProbeOptionsSnapshot.isRecordClient();
            this.serverRecording = grpcProbeOptionsSnapshot.isRecordServer();
        }
    }

    @Override
    public void setRecording(boolean recordCalls, boolean recordEvents, boolean doRecord) {
        super.setRecording(recordCalls, recordEvents, doRecord);
        // Turning call recording off zeroes every counter, so values gathered earlier are not
        // reported by the next fillTelemetryData.
        if (!recordCalls) {
            clientCalls.reset();
            clientDurations.reset();
            serverCalls.reset();
            serverDurations.reset();
            clientErrors.reset();
            serverErrors.reset();
        }
    }

    /**
     * Drains each counter with sumThenReset, so each call reports only what has built up since the
     * previous one. data needs at least six slots, filled in the order of the custom telemetry in
     * getMetaData. Averages use integer division: 4 client calls totalling 1000 microseconds give
     * data[1] = 250. With 0 calls, Long.MIN_VALUE is written instead of dividing by zero.
     */
    @Override
    public void fillTelemetryData(ProbeContext ctx, long[] data) {
        long cc = this.clientCalls.sumThenReset();
        long cd = this.clientDurations.sumThenReset();
        long sc = this.serverCalls.sumThenReset();
        long sd = this.serverDurations.sumThenReset();
        long ce = this.clientErrors.sumThenReset();
        long se = this.serverErrors.sumThenReset();
        data[0] = cc;
        if (cc > 0) {
            data[1] = cd / cc;
        } else {
            data[1] = Long.MIN_VALUE;
        }
        data[2] = ce;
        data[3] = sc;
        if (sc > 0) {
            data[4] = sd / sc;
        } else {
            data[4] = Long.MIN_VALUE;
        }
        data[5] = se;
    }

    @Override
    public ProbeMetaData getMetaData() {
        ProbeMetaData probeMetaData = ProbeMetaData.create("gRPC").payload(true).events(true).telemetry(true);

        // The keys cc, cd, ce, sc, sd and se follow slots 0 to 5 as written by fillTelemetryData.
        probeMetaData.addCustomTelemetry("Client Calls", TelemetryUnit.COUNT, 0, "cc", true);
        probeMetaData.addCustomTelemetry("Average Client Call Duration", TelemetryUnit.DURATION, 0, "cd", false);
        probeMetaData.addCustomTelemetry(CLIENT_ERRORS_METRIC, TelemetryUnit.COUNT, 0, "ce", true);

        probeMetaData.addCustomTelemetry("Server Calls", TelemetryUnit.COUNT, 0, "sc", true);
        probeMetaData.addCustomTelemetry("Average Server Call Duration", TelemetryUnit.DURATION, 0, "sd", false);
        probeMetaData.addCustomTelemetry(SERVER_ERRORS_METRIC, TelemetryUnit.COUNT, 0, "se", true);

        probeMetaData.customTypeNames("Client Call", "Server Call", CLIENT_ERROR_LABEL, SERVER_ERROR_LABEL);
        probeMetaData.formatPayloadOperation(true);
        probeMetaData.deferredOperations(true).async(true);
        return probeMetaData;
    }

    private ThreadState getContext() {
        return contextThreadLocal.get();
    }


    public static class ThreadState extends AbstractProbe.ProbeState {
        /**
         * A value of 0 means no remote call id is pending on this thread.
         */
        public long callId;
        /**
         * The latest site created by createAsyncSite on this thread, read by injectRemoteString.
         */
        public AsyncSite asyncSite;
        // set while a client call start is handled, so nested start interceptions are skipped
        public boolean paused;

        public ThreadState(AbstractProbe abstractProbe) {
            super(abstractProbe);
        }
    }

    public static class CallInfo extends BasePayloadInfo {

        public static final String CLIENT_CALL_PREFIX = "Client Call: ";
        public static final String SERVER_CALL_PREFIX = "Server Call: ";
        public final int callType;
        public final String callName;

        /**
         * The descriptor adds a prefix for the call type, while callName keeps the bare name. For
         * example, Greeter/SayHello as a client call gets the descriptor for "Client Call:
         * Greeter/SayHello".
         */
        public CallInfo(String callDesc, int callType) {
            super(ProbeHandler.getZendeNoDescriptor((callType == CLIENT_CALL_TYPE ? CLIENT_CALL_PREFIX : SERVER_CALL_PREFIX) + callDesc));
            this.callType = callType;
            this.callName = callDesc;
        }

        /**
         * The base version always allows completion, so client call infos are recorded on every
         * completeCall that reaches them.
         */
        boolean tryComplete() {
            return true;
        }

        @Override
        public int getType() {
            return 0xFFFFFFD1;
        }
    }

    private static class OnceCallInfo extends CallInfo {
        private static final AtomicIntegerFieldUpdater<OnceCallInfo> UPDATER = AtomicIntegerFieldUpdater.newUpdater(OnceCallInfo.class, "completed");
        // looked up by name through UPDATER
        private volatile int completed;

        /**
         * A OnceCallInfo is always a server call.
         */
        private OnceCallInfo(String callName) {
            super(callName, SERVER_CALL_TYPE);
        }

        // only the first completion of a server call is recorded
        @Override
        boolean tryComplete() {
            // completed starts at 0, so exactly one caller across all threads gets true.
            return UPDATER.compareAndSet(this, 0, 1);
        }
    }
}
