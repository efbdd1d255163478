/*
 * Wraps gRPC server streams, server stream listeners and client call listeners in probes, and
 * reads and writes one agent header, call names and status text, all through reflection so no gRPC
 * classes are needed at compile time. The static block resolves every class, method, field and
 * probe once; each instance method first checks that the handles it needs are non-null and
 * otherwise falls back to returning its input or null. Both name methods build
 * "authority/fullMethodName" from an internal call object and the channel that encloses it. Most
 * failures go to ProbeHandler.handleThrowable rather than to the caller.
 */
package com.zendeno.agent.callee.context.rpc;

import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.grpc.GrpcProbe;
import com.zendeno.agent.probe.grpc.PayloadAccessor;
import com.zendeno.agent.probe.proxy.AsyncProbe;
import com.zendeno.agent.probe.proxy.Probe;
import com.zendeno.agent.probe.proxy.ProbeFactory;
import com.zendeno.agent.util.reflect.ReflectionUtil;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class GrpcContextImpl implements PayloadAccessor {
    private static final Probe serverStreamProbe;
    private static final Probe serverStreamListenerProbe;
    private static final Probe clientListenerProbe;
    private static final Constructor<?> metadataConstructor;
    private static final Method metadataMerge;
    private static final Method metadataPut;
    private static final Method metadataGet;
    private static final Method statusIsOk;
    private static final Method statusDescription;
    private static final Method statusCode;
    private static final Method fullMethodName;
    private static final Object asciiKey;

    private static final Field clientCallMethodField;
    private static final Field clientStreamProviderField;
    private static final Class<?> channelStreamProviderClass;
    private static final Field channelStreamOuterField;
    private static final Method authorityMethod;

    private static final Class<?> pendingCallClass;
    private static final Field pendingCallMethodField;
    private static final Field pendingCallOuterField;

    /**
     * INSTANCE is built before the static block assigns the fields, which does no harm because the
     * implicit constructor touches none of them and every method reads them at call time.
     */
    public static final GrpcContextImpl INSTANCE = new GrpcContextImpl();

    static {
        // Results collect in locals so each static final is assigned exactly once after the try;
        // anything not resolved stays null.
        Probe serverStreamProbe1 = null;
        Probe serverStreamListenerProbe1 = null;
        Probe clientListenerProbe1 = null;
        Constructor<?> metadataConstructor1 = null;
        Method metadataMerge1 = null;
        Method metadataPut1 = null;
        Method metadataGet1 = null;
        Object asciiKey1 = null;
        Method statusIsOk1 = null;
        Method statusDescription1 = null;
        Method statusCode1 = null;
        Method fullMethodName1 = null;
        Field clientCallMethodField1 = null;
        Field clientStreamProviderField1 = null;
        Class<?> channelStreamProviderClass1 = null;
        Field channelStreamOuterField1 = null;
        Method authorityMethod1 = null;
        // Any failure in this block jumps to the catch, leaving that handle and every later one
        // here null; if ClientCallImpl cannot be loaded, for example, the metadata, status and
        // method-name handles stay null too, while probes already defined are kept.
        try {
            // The three probes differ only in the interface they implement and the class constant
            // they use.
            clientListenerProbe1 = ProbeFactory.define(Class.forName("io.grpc.ClientCall$Listener"), CLIENT_LISTENER_CLASS, true, ProbeFactory.Finality.NONE, ProbeFactory.Finality.NONE, ProbeFactory.Finality.FINAL, true);
            serverStreamProbe1 = ProbeFactory.define(Class.forName("io.grpc.internal.ServerStream"), SERVER_STREAM_CLASS, true, ProbeFactory.Finality.NONE, ProbeFactory.Finality.NONE, ProbeFactory.Finality.FINAL, true);
            serverStreamListenerProbe1 = ProbeFactory.define(Class.forName("io.grpc.internal.ServerStreamListener"), SERVER_STREAM_LISTENER_CLASS, true, ProbeFactory.Finality.NONE, ProbeFactory.Finality.NONE, ProbeFactory.Finality.FINAL, true);

            Class<?> clientCallImpl = Class.forName("io.grpc.internal.ClientCallImpl");
            clientCallMethodField1 = ReflectionUtil.findField(clientCallImpl, "method").value;

            Class<?> channelClass = Class.forName("io.grpc.Channel");
            authorityMethod1 = channelClass.getMethod("authority");

            // This nested try keeps a missing stream provider from aborting the metadata and
            // status lookups that follow.
            try {
                channelStreamProviderClass1 = Class.forName("io.grpc.internal.ManagedChannelImpl$ChannelStreamProvider");

                clientStreamProviderField1 = ReflectionUtil.findField(clientCallImpl, "clientStreamProvider").value;
                channelStreamOuterField1 = ReflectionUtil.findField(channelStreamProviderClass1, "this$0").value;
            } catch (Throwable outerError) {
                // The second naming is tried only when the first fails; both errors are reported
                // only if it fails too, and any value assigned before a failure stays set, which
                // is why getServiceName checks all four handles.
                try {
                    // alternative provider class and field names
                    channelStreamProviderClass1 = Class.forName("io.grpc.internal.ManagedChannelImpl$ChannelTransportProvider");

                    clientStreamProviderField1 = ReflectionUtil.findField(clientCallImpl, "clientTransportProvider").value;
                    channelStreamOuterField1 = ReflectionUtil.findField(channelStreamProviderClass1, "this$0").value;
                } catch (Throwable innerError) {
                    ProbeHandler.handleThrowable(innerError);
                    ProbeHandler.handleThrowable(outerError);
                }
            }

            Class<?> methodDescriptorClass = Class.forName("io.grpc.MethodDescriptor");
            fullMethodName1 = methodDescriptorClass.getMethod("getFullMethodName");

            Class<?> metadataClass = Class.forName("io.grpc.Metadata");
            metadataConstructor1 = metadataClass.getConstructor();
            metadataMerge1 = metadataClass.getMethod("merge", metadataClass);

            Class<?> metadataKeyClass = Class.forName("io.grpc.Metadata$Key");
            metadataPut1 = metadataClass.getMethod("put", metadataKeyClass, Object.class);
            metadataGet1 = metadataClass.getMethod("get", metadataKeyClass);

            Method metadataKeyOf = metadataKeyClass.getMethod("of", String.class, Class.forName("io.grpc.Metadata$AsciiMarshaller"));

            Object asciiMarshaller = metadataClass.getField("ASCII_STRING_MARSHALLER").get(null);
            // One key, made from GrpcProbe.HEADER_KEY with the ASCII string marshaller, is shared
            // by getTarget and withName, so both read and write the same header.
            asciiKey1 = metadataKeyOf.invoke(null, GrpcProbe.HEADER_KEY, asciiMarshaller);

            Class<?> statusClass = Class.forName("io.grpc.Status");
            statusIsOk1 = statusClass.getMethod("isOk");
            statusDescription1 = statusClass.getMethod("getDescription");
            statusCode1 = statusClass.getMethod("getCode");
        } catch (Throwable t) {
            ProbeHandler.handleThrowable(t);
        }
        serverStreamProbe = serverStreamProbe1;
        serverStreamListenerProbe = serverStreamListenerProbe1;
        clientListenerProbe = clientListenerProbe1;
        metadataConstructor = metadataConstructor1;
        metadataMerge = metadataMerge1;
        metadataPut = metadataPut1;
        metadataGet = metadataGet1;
        asciiKey = asciiKey1;
        statusIsOk = statusIsOk1;
        statusDescription = statusDescription1;
        statusCode = statusCode1;
        fullMethodName = fullMethodName1;
        clientCallMethodField = clientCallMethodField1;
        clientStreamProviderField = clientStreamProviderField1;
        channelStreamProviderClass = channelStreamProviderClass1;
        channelStreamOuterField = channelStreamOuterField1;
        authorityMethod = authorityMethod1;

        Class<?> pendingCallClass1 = null;
        Field pendingCallMethodField1 = null;
        Field pendingCallOuterField1 = null;
        // A separate try, so a missing PendingCall class disables only getMethodName.
        try {
            pendingCallClass1 = Class.forName("io.grpc.internal.ManagedChannelImpl$RealChannel$PendingCall");
            pendingCallMethodField1 = ReflectionUtil.findField(pendingCallClass1, "method").value;
            pendingCallOuterField1 = ReflectionUtil.findField(pendingCallClass1, "this$1").value;
        } catch (Throwable t) {
            ProbeHandler.handleThrowable(t);
        }
        pendingCallClass = pendingCallClass1;
        pendingCallMethodField = pendingCallMethodField1;
        pendingCallOuterField = pendingCallOuterField1;
    }

    @Override
    public Object withAsyncInfo(Object serverStream, Object info) {
        // When the probe was not defined or create returns null, the original object comes back
        // unchanged, so a caller can always use the result in place of its argument; withPayload
        // and withSpan follow the same rule.
        if (serverStreamProbe != null) {
            AsyncProbe probe = serverStreamProbe.create(serverStream, info, null, 1);
            if (probe != null) {
                return probe;
            }
        }
        return serverStream;
    }

    @Override
    public Object withPayload(Object serverStreamListener, Object payload) {
        if (serverStreamListenerProbe != null) {
            AsyncProbe probe = serverStreamListenerProbe.create(serverStreamListener, payload, null, 1);
            if (probe != null) {
                return probe;
            }
        }
        return serverStreamListener;
    }

    @Override
    public Object withSpan(Object clientCallListener, Object span) {
        if (clientListenerProbe != null) {
            AsyncProbe probe = clientListenerProbe.create(clientCallListener, span, null, 1);
            if (probe != null) {
                return probe;
            }
        }
        return clientCallListener;
    }

    @Override
    public String getTarget(Object headers) {
        if (metadataGet != null && asciiKey != null) {
            try {
                // A missing header gives null, and any other value is turned into text with
                // String.valueOf; a failure is printed and also yields null.
                Object result = metadataGet.invoke(headers, asciiKey);
                return result == null ? null : String.valueOf(result);
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
        return null;
    }

    @Override
    public Object withName(Object headers, String name) {
        if (metadataConstructor != null && metadataMerge != null && metadataPut != null && asciiKey != null) {
            try {
                // A new Metadata gets a copy of the incoming entries plus the name, so the put
                // does not touch the caller's headers; with null headers it holds only the name,
                // and on failure the original headers are returned.
                Object merged = metadataConstructor.newInstance();
                if (headers != null) {
                    metadataMerge.invoke(merged, headers);
                }
                metadataPut.invoke(merged, asciiKey, name);
                return merged;
            } catch (Throwable t) {
                ProbeHandler.handleThrowable(t);
            }
        }
        return headers;
    }

    @Override
    public String getMethodName(Object pendingCall) {
        // Any object that is not a PendingCall, or any missing handle, gives null without a
        // lookup.
        if (pendingCall != null && pendingCallClass != null && pendingCallMethodField != null && fullMethodName != null && pendingCallClass.isInstance(pendingCall)) {
            try {
                Object methodDescriptor = pendingCallMethodField.get(pendingCall);
                if (methodDescriptor == null) {
                    return null;
                }
                String methodName = (String)fullMethodName.invoke(methodDescriptor);
                String authority = null;
                if (pendingCallOuterField != null && authorityMethod != null) {
                    // The channel comes from the field that refers to the enclosing object; if it
                    // or its authority is missing, only the method name is returned.
                    Object channelObject = pendingCallOuterField.get(pendingCall);
                    if (channelObject != null) {
                        authority = (String)authorityMethod.invoke(channelObject);
                    }
                }
                // For authority "host:50051" and method "pkg.Service/Call" the result is
                // "host:50051/pkg.Service/Call"; "host:50051/" gets no second slash, and an empty
                // authority gives just "pkg.Service/Call".
                if (authority == null || authority.isEmpty()) {
                    return methodName;
                } else if (authority.endsWith("/")) {
                    return authority + methodName;
                } else {
                    return authority + "/" + methodName;
                }
            } catch (Throwable t) {
                ProbeHandler.handleThrowable(t);
            }
        }
        return null;
    }

    @Override
    public String getServiceName(Object clientCall) {
        // Same composition as getMethodName, but the channel is reached from a ClientCallImpl
        // through its stream provider.
        if (clientCall != null && clientCallMethodField != null && fullMethodName != null) {
            try {
                Object methodDescriptor = clientCallMethodField.get(clientCall);
                if (methodDescriptor == null) {
                    return null;
                }
                String methodName = (String)fullMethodName.invoke(methodDescriptor);
                String authority = null;
                if (clientStreamProviderField != null && channelStreamProviderClass != null && channelStreamOuterField != null && authorityMethod != null) {
                    Object channelStreamProvider = clientStreamProviderField.get(clientCall);
                    // The class must match exactly, so a subclass or another provider type gives
                    // no authority and the bare method name is returned.
                    if (channelStreamProvider != null && channelStreamProvider.getClass() == channelStreamProviderClass) {
                        Object channelObject = channelStreamOuterField.get(channelStreamProvider);
                        if (channelObject != null) {
                            authority = (String)authorityMethod.invoke(channelObject);
                        }
                    }
                }
                if (authority == null || authority.isEmpty()) {
                    return methodName;
                } else if (authority.endsWith("/")) {
                    return authority + methodName;
                } else {
                    return authority + "/" + methodName;
                }
            } catch (Throwable t) {
                ProbeHandler.handleThrowable(t);
            }
        }
        return null;
    }

    @Override
    public String getStatusDescription(Object status) {
        if (statusIsOk != null && statusDescription != null && statusCode != null) {
            try {
                // Only a Boolean TRUE counts as OK and returns null; a null status makes the
                // invoke throw, which is reported and yields null.
                if (Boolean.TRUE.equals(statusIsOk.invoke(status))) {
                    return null;
                }
                Object code = statusCode.invoke(status);
                Object description = statusDescription.invoke(status);
                // Code NOT_FOUND with description "gone" gives "NOT_FOUND: gone"; code alone gives
                // "NOT_FOUND", description alone gives "gone", and neither gives "UNKNOWN".
                if (code == null && description == null) {
                    return "UNKNOWN";
                } else if (description == null) {
                    return String.valueOf(code);
                } else if (code == null) {
                    return String.valueOf(description);
                } else {
                    return code + ": " + description;
                }
            } catch (Throwable t) {
                ProbeHandler.handleThrowable(t);
            }
        }
        return null;
    }
}
