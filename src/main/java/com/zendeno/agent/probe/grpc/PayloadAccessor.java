package com.zendeno.agent.probe.grpc;

/**
 * gRPC values cross this interface as Object. Each with-method returns the value the caller uses
 * in place of its first argument, which may be a wrapped or updated object.
 */
public interface PayloadAccessor {
    public static final String SERVER_STREAM_LISTENER_CLASS = "com/zendeno/agent/callee/GrpcServerStreamListener";
    public static final String SERVER_STREAM_CLASS = "com/zendeno/agent/callee/GrpcServerStream";
    public static final String CLIENT_LISTENER_CLASS = "com/zendeno/agent/callee/GrpcClientCallListener";

    Object withAsyncInfo(Object listener, Object asyncInfo);

    Object withPayload(Object target, Object payloadInfo);

    Object withSpan(Object metaData, Object payloadInfo);

    Object withName(Object metaData, String name);

    String getServiceName(Object serviceName);

    String getMethodName(Object methodName);

    String getStatusDescription(Object status);

    String getTarget(Object channel);
}
