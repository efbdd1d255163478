/*
 * Lets the probe read names, targets and status descriptions from gRPC objects and attach agent
 * data to listeners, streams and metadata. GrpcProbe uses the object each with method returns in
 * place of the argument it passed.
 */
package com.zendeno.agent.probe.grpc;

public interface PayloadAccessor {
    public static final String SERVER_STREAM_LISTENER_CLASS = "com/zendeno/agent/callee/GrpcServerStreamListener";
    public static final String SERVER_STREAM_CLASS = "com/zendeno/agent/callee/GrpcServerStream";
    public static final String CLIENT_LISTENER_CLASS = "com/zendeno/agent/callee/GrpcClientCallListener";

    Object withAsyncInfo(Object stream, Object asyncInfo);

    Object withPayload(Object listener, Object payloadInfo);

    Object withSpan(Object listener, Object payloadInfo);

    Object withName(Object metaData, String name);

    String getServiceName(Object clientCall);

    String getMethodName(Object pendingCall);

    String getStatusDescription(Object status);

    String getTarget(Object metaData);
}
