/*
 * Runs a gRPC server and a client in the same process, over an in-process channel, with unary
 * methods whose messages are plain UTF-8 strings. Calls to Hello succeed, and calls to Fail end
 * with NOT_FOUND. A server interceptor collects the x-ejt-grpc header of each call. The checks
 * then require a distinct header value per call, and client and server events for success and
 * error with the expected names. A telemetry line must hold all the gRPC counters.
 */
package com.zendeno.agent.it;

import io.grpc.CallOptions;
import io.grpc.ManagedChannel;
import io.grpc.Metadata;
import io.grpc.MethodDescriptor;
import io.grpc.Server;
import io.grpc.ServerCall;
import io.grpc.ServerCallHandler;
import io.grpc.ServerInterceptor;
import io.grpc.ServerInterceptors;
import io.grpc.ServerServiceDefinition;
import io.grpc.Status;
import io.grpc.StatusRuntimeException;
import io.grpc.inprocess.InProcessChannelBuilder;
import io.grpc.inprocess.InProcessServerBuilder;
import io.grpc.stub.ClientCalls;
import io.grpc.stub.ServerCalls;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.jupiter.api.Assertions.*;

class GrpcIT {
    /**
     * Sends a string as its UTF-8 bytes, and reads the whole stream back into one string.
     */
    private static final MethodDescriptor.Marshaller<String> STRINGS = new MethodDescriptor.Marshaller<>() {
        @Override
        public InputStream stream(String value) {
            return new ByteArrayInputStream(value.getBytes(StandardCharsets.UTF_8));
        }

        @Override
        public String parse(InputStream stream) {
            try {
                return new String(stream.readAllBytes(), StandardCharsets.UTF_8);
            } catch (java.io.IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    };

    private static MethodDescriptor<String, String> method(String name) {
        // Both methods are unary and share the marshaller. The full name "it.Greeter/" plus the
        // method name must match the service name given to the builder below.
        return MethodDescriptor.<String, String>newBuilder().setType(MethodDescriptor.MethodType.UNARY)
                .setFullMethodName("it.Greeter/" + name).setRequestMarshaller(STRINGS).setResponseMarshaller(STRINGS).build();
    }

    @Test
    void clientAndServerCallsAreRecordedAndTheSiteReachesTheServer() throws Exception {
        MethodDescriptor<String, String> hello = method("Hello");
        MethodDescriptor<String, String> fail = method("Fail");
        ServerServiceDefinition service = ServerServiceDefinition.builder("it.Greeter")
                .addMethod(hello, ServerCalls.asyncUnaryCall((request, response) -> {
                    response.onNext("hi " + request);
                    response.onCompleted();
                }))
                .addMethod(fail, ServerCalls.asyncUnaryCall((request, response) ->
                        response.onError(Status.NOT_FOUND.withDescription("no user").asRuntimeException())))
                .build();
        // The interceptor adds on gRPC's server threads while the test thread reads later, so the
        // list is safe to share between threads.
        List<String> headers = new CopyOnWriteArrayList<>();
        ServerInterceptor headerReader = new ServerInterceptor() {
            @Override
            public <Q, R> ServerCall.Listener<Q> interceptCall(ServerCall<Q, R> call, Metadata metadata, ServerCallHandler<Q, R> next) {
                // metadata.get returns null when the header is absent. That null is filtered out
                // in the check below.
                headers.add(metadata.get(Metadata.Key.of("x-ejt-grpc", Metadata.ASCII_STRING_MARSHALLER)));
                return next.startCall(call, metadata);
            }
        };
        // The server and the channel use the same in-process name, "it", so no network port is
        // involved.
        Server server = InProcessServerBuilder.forName("it").addService(ServerInterceptors.intercept(service, headerReader)).build().start();
        ManagedChannel channel = InProcessChannelBuilder.forName("it").build();
        try {
            assertEquals("hi bob", ClientCalls.blockingUnaryCall(channel, hello, CallOptions.DEFAULT, "bob"));
            assertEquals("hi bob", ClientCalls.blockingUnaryCall(channel, hello, CallOptions.DEFAULT, "bob"));
            // The Fail handler's error reaches the client as a StatusRuntimeException carrying
            // NOT_FOUND and "no user".
            assertThrows(StatusRuntimeException.class, () -> ClientCalls.blockingUnaryCall(channel, fail, CallOptions.DEFAULT, "x"));
        } finally {
            channel.shutdownNow();
            server.shutdownNow();
        }

        // Three calls give three distinct non-null values, each ending in a slash and digits. Two
        // calls sharing a value, or a missing header, would fail this.
        assertEquals(3, headers.stream().distinct().filter(h -> h != null && h.matches(".+/\\d+")).count());
        // Client event names start with "localhost/" before the method's full name, while server
        // names have no such prefix.
        assertEquals(2, AgentLog.lines().stream().filter(l -> l.startsWith("event | gRPC | Client Call | localhost/it.Greeter/Hello | ")).count());
        assertEquals(2, AgentLog.lines().stream().filter(l -> l.startsWith("event | gRPC | Server Call | it.Greeter/Hello | ")).count());
        assertEquals(1, AgentLog.lines().stream().filter(l -> l.startsWith("event | gRPC | Client Error | localhost/it.Greeter/Fail (NOT_FOUND: no user) | ")).count());
        assertEquals(1, AgentLog.lines().stream().filter(l -> l.startsWith("event | gRPC | Server Error | it.Greeter/Fail (NOT_FOUND: no user) | ")).count());
        // the calls may fall into two seconds: a line holds all six telemetries, the averages where calls ended
        AgentLog.await(l -> l.startsWith("telemetry | gRPC | Client Calls=") && l.contains("Client Errors=")
                && l.contains("Server Calls=") && l.contains("Server Errors=") && l.contains("Call Duration="));
    }
}
