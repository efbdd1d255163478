/*
 * Runs Jetty servers with servlets that finish on other threads, then checks the agent's log. Each
 * request should be reported once, when its async context ends, with its final status and its full
 * duration. JavaxAsyncServlet and JakartaAsyncServlet behave the same way on the two servlet APIs.
 * Each sends the servlet path into one branch: complete later, time out, re-dispatch, or throw on
 * dispatch. The tests start the servers through ServletIT.start and ServletIT.get, stop them, and
 * only then read the log through AgentLog.
 */
package com.zendeno.agent.it;

import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.util.Callback;
import org.junit.jupiter.api.Test;

import java.util.concurrent.atomic.AtomicReference;

import static org.junit.jupiter.api.Assertions.*;

class AsyncIT {
    /**
     * Every path is mapped to the same servlet class, so only the servlet path decides what a
     * request does.
     */
    private static final String[] PATHS = {"/async", "/async-fail", "/slow", "/redispatch", "/done", "/dispatch-throw"};

    /**
     * Completes on another thread 200 ms later, with 201 or, for /async-fail, 503; /slow times out,
     * /redispatch dispatches to /done, /dispatch-throw to itself, where it throws.
     */
    public static class JavaxAsyncServlet extends javax.servlet.http.HttpServlet {
        @Override
        protected void doGet(javax.servlet.http.HttpServletRequest request, javax.servlet.http.HttpServletResponse response) throws java.io.IOException {
            // A re-dispatch to /done comes back with dispatcher type ASYNC. Testing /done first
            // lets it write its body before the ASYNC check below would throw.
            String path = request.getServletPath();
            if (path.equals("/done")) {
                response.getWriter().write("done");
                return;
            }
            // Only reached on a second pass through doGet. That happens for /dispatch-throw, whose
            // plain dispatch() sends the request back to its own path, so the container answers
            // 500.
            if (request.getDispatcherType() == javax.servlet.DispatcherType.ASYNC) {
                throw new IllegalStateException("thrown in dispatch");
            }
            // Once async has started, returning from doGet leaves the response open until
            // complete, a dispatch or the timeout.
            javax.servlet.AsyncContext context = request.startAsync();
            switch (path) {
                // Nothing ever completes /slow. After 100 ms the timeout fires and the container
                // answers 500, which the test expects.
                case "/slow" -> context.setTimeout(100);
                case "/redispatch" -> new Thread(() -> context.dispatch("/done")).start();
                case "/dispatch-throw" -> new Thread(() -> context.dispatch()).start();
                default -> new Thread(() -> {
                    try {
                        // The 200 ms sleep gives a lower bound on the duration. The test requires
                        // the logged duration of /async to be at least 200000 us, so a request
                        // measured only up to doGet's return would fail.
                        Thread.sleep(200);
                        javax.servlet.http.HttpServletResponse asyncResponse = (javax.servlet.http.HttpServletResponse) context.getResponse();
                        if (path.equals("/async-fail")) {
                            asyncResponse.sendError(503);
                        } else {
                            asyncResponse.setStatus(201);
                        }
                        context.complete();
                    } catch (Exception e) {
                        // This exception is thrown on the worker thread and never reaches the
                        // container.
                        throw new IllegalStateException(e);
                    }
                }).start();
            }
        }
    }

    /**
     * Behaves exactly as JavaxAsyncServlet, but on the jakarta types.
     */
    public static class JakartaAsyncServlet extends jakarta.servlet.http.HttpServlet {
        @Override
        protected void doGet(jakarta.servlet.http.HttpServletRequest request, jakarta.servlet.http.HttpServletResponse response) throws java.io.IOException {
            String path = request.getServletPath();
            if (path.equals("/done")) {
                response.getWriter().write("done");
                return;
            }
            if (request.getDispatcherType() == jakarta.servlet.DispatcherType.ASYNC) {
                throw new IllegalStateException("thrown in dispatch");
            }
            jakarta.servlet.AsyncContext context = request.startAsync();
            switch (path) {
                case "/slow" -> context.setTimeout(100);
                case "/redispatch" -> new Thread(() -> context.dispatch("/done")).start();
                case "/dispatch-throw" -> new Thread(() -> context.dispatch()).start();
                default -> new Thread(() -> {
                    try {
                        Thread.sleep(200);
                        jakarta.servlet.http.HttpServletResponse asyncResponse = (jakarta.servlet.http.HttpServletResponse) context.getResponse();
                        if (path.equals("/async-fail")) {
                            asyncResponse.sendError(503);
                        } else {
                            asyncResponse.setStatus(201);
                        }
                        context.complete();
                    } catch (Exception e) {
                        throw new IllegalStateException(e);
                    }
                }).start();
            }
        }
    }

    @Test
    void asyncRequestsAreReportedWhenTheirContextCompletes() throws Exception {
        // The ee8 context is wrapped for Jetty's core API, so it is unwrapped with get() before
        // ServletIT.start. The ee10 handler is passed as it is.
        org.eclipse.jetty.ee8.servlet.ServletContextHandler javaxContext = new org.eclipse.jetty.ee8.servlet.ServletContextHandler();
        javaxContext.setContextPath("/async8");
        org.eclipse.jetty.ee10.servlet.ServletContextHandler jakartaContext = new org.eclipse.jetty.ee10.servlet.ServletContextHandler();
        jakartaContext.setContextPath("/async10");
        for (String path : PATHS) {
            javaxContext.addServlet(JavaxAsyncServlet.class, path).setAsyncSupported(true);
            jakartaContext.addServlet(JakartaAsyncServlet.class, path).setAsyncSupported(true);
        }
        Server javaxServer = ServletIT.start(javaxContext.get());
        Server jakartaServer = ServletIT.start(jakartaContext);
        try {
            for (Server server : new Server[]{javaxServer, jakartaServer}) {
                // The context path is picked by the server's identity, so both servers run the
                // same five requests.
                String context = server == javaxServer ? "/async8" : "/async10";
                assertEquals(201, ServletIT.get(server, context + "/async", "a"));
                assertEquals(503, ServletIT.get(server, context + "/async-fail", "a"));
                assertEquals(500, ServletIT.get(server, context + "/slow", "a"));
                assertEquals(200, ServletIT.get(server, context + "/redispatch", "a"));
                assertEquals(500, ServletIT.get(server, context + "/dispatch-throw", "a"));
            }
        } finally {
            javaxServer.stop();
            jakartaServer.stop();
        }

        for (String context : new String[]{"/async8", "/async10"}) {
            String async = AgentLog.await(l -> l.startsWith("event | Servlets | Request | " + context + "/async | "));
            // Split on " | ", field 4 is the duration. For example, "event | Servlets | Request |
            // /async8/async | 201345 us | level 0" gives "201345 us", and 201345 is at least
            // 200000.
            assertTrue(Long.parseLong(async.split(" \\| ")[4].replace(" us", "")) >= 200_000, async);
            // The pattern ends in " | ", so the /async-fail lines do not match. Exactly one line
            // means the request was reported once, not once for doGet and again at completion.
            assertEquals(1, AgentLog.lines().stream().filter(l -> l.contains(" | " + context + "/async | ")).count());
            assertEquals(1, AgentLog.lines().stream().filter(l -> l.startsWith("event | Servlets | Error Status | " + context + "/async-fail (Status 503) | ")).count());
            assertEquals(1, AgentLog.lines().stream().filter(l -> l.startsWith("event | Servlets | Error Status | " + context + "/slow (Status 500) | ")).count());
            // The re-dispatched request is counted under its first path. It must not also be
            // logged under /done.
            assertEquals(1, AgentLog.lines().stream().filter(l -> l.contains(" | " + context + "/redispatch | ")).count());
            // The exception event is awaited, since it comes from the second dispatch and may be
            // written after the other lines.
            AgentLog.await(l -> l.matches("event \\| Servlets \\| Exception \\| " + context
                    + "/dispatch-throw \\(Throwable: java.lang.IllegalStateException: thrown in dispatch\\) \\| \\d+ us \\| level 2"));
            // The trailing space also matches the "(Throwable: ..." form, so this asserts one line
            // for the path in total.
            assertEquals(1, AgentLog.lines().stream().filter(l -> l.contains(" | " + context + "/dispatch-throw ")).count());
        }
    }

    /** The application's own core handler in front of the servlet contexts, as embedded Jetty 12 often has it. */
    public static class Guard extends Handler.Wrapper {
        @Override
        public boolean handle(Request request, Response response, Callback callback) throws Exception {
            return super.handle(request, response, callback);
        }
    }

    @Test
    void asyncRequestsBehindACoreHandlerAreReportedOnceWhenTheirContextCompletes() throws Exception {
        org.eclipse.jetty.ee10.servlet.ServletContextHandler context = new org.eclipse.jetty.ee10.servlet.ServletContextHandler();
        context.setContextPath("/guarded");
        for (String path : PATHS) {
            context.addServlet(JakartaAsyncServlet.class, path).setAsyncSupported(true);
        }
        Guard guard = new Guard();
        guard.setHandler(context);
        // The Guard is the server's root handler, with the servlet context nested inside it.
        Server server = ServletIT.start(guard);
        try {
            assertEquals(503, ServletIT.get(server, "/guarded/async-fail", "a"));
            assertEquals(200, ServletIT.get(server, "/guarded/done", "a"));
        } finally {
            server.stop();
        }

        AgentLog.await(l -> l.startsWith("event | Servlets | Error Status | /guarded/async-fail (Status 503) | "));
        // Any event line for the path is counted, so a second report from the core layer, in front
        // of the servlet's own, would fail this.
        assertEquals(1, AgentLog.lines().stream().filter(l -> l.startsWith("event | ") && l.contains(" | /guarded/async-fail")).count());
        assertEquals(1, AgentLog.lines().stream().filter(l -> l.startsWith("event | ") && l.contains(" | /guarded/done | ")).count());
    }

    @Test
    void coreRequestsAreReportedWhenHandleReturns() throws Exception {
        // Starts as "unset", so a null at the end proves the worker thread ran and found no such
        // attribute.
        AtomicReference<Object> attributeAfterReturn = new AtomicReference<>("unset");
        Handler core = new Handler.Abstract() {
            @Override
            public boolean handle(Request request, Response response, Callback callback) {
                // /core finishes inside handle. Any other path sets 503 and calls back on another
                // thread 200 ms after handle has returned.
                if (Request.getPathInContext(request).equals("/core")) {
                    callback.succeeded();
                    return true;
                }
                response.setStatus(503);
                new Thread(() -> {
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                    // Read after handle has returned, just before the callback ends the request.
                    attributeAfterReturn.set(request.getAttribute("com.zendeno.servlet.async"));
                    callback.succeeded();
                }).start();
                return true;
            }
        };
        Server server = ServletIT.start(core);
        try {
            assertEquals(200, ServletIT.get(server, "/core", "a"));
            assertEquals(503, ServletIT.get(server, "/core-later", "a"));
        } finally {
            server.stop();
        }

        assertNull(attributeAfterReturn.get());
        // The synchronous request gets level 0, and the later 503 gets level 1 as an error status.
        assertEquals(1, AgentLog.lines().stream().filter(l -> l.matches("event \\| Servlets \\| Request \\| /core \\| \\d+ us \\| level 0")).count());
        assertEquals(1, AgentLog.lines().stream().filter(l -> l.matches("event \\| Servlets \\| Error Status \\| /core-later \\(Status 503\\) \\| \\d+ us \\| level 1")).count());
    }
}
