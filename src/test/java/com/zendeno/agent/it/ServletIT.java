/*
 * Serves GET requests through javax servlets on Jetty's ee8 layer and jakarta servlets on its ee10
 * layer, each behind a pass-through filter. The tests then check that every request is logged
 * once, with the event type and level matching its outcome. start and get are shared with AsyncIT.
 * start runs a handler on a free loopback port, and get sends one request with an X-Name header
 * and returns only the status code.
 */
package com.zendeno.agent.it;

import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.junit.jupiter.api.Test;

import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.EnumSet;

import static org.junit.jupiter.api.Assertions.*;

class ServletIT {
    /**
     * Each path is mapped to the same servlet, which picks its outcome from the servlet path.
     */
    private static final String[] PATHS = {"/hello", "/missing", "/fail", "/boom"};

    public static class JavaxServlet extends javax.servlet.http.HttpServlet {
        @Override
        protected void doGet(javax.servlet.http.HttpServletRequest request, javax.servlet.http.HttpServletResponse response) throws java.io.IOException {
            switch (request.getServletPath()) {
                // sendError produces a 404 through the container, which is logged as "Not Found"
                // at level 3.
                case "/missing" -> response.sendError(404);
                // setStatus sets 500 without any exception, which is logged as "Error Status" at
                // level 1.
                case "/fail" -> response.setStatus(500);
                // The container turns the exception into a 500, which is logged as "Exception" at
                // level 2, with the throwable's class and message.
                case "/boom" -> throw new IllegalStateException("boom");
                default -> response.getWriter().write("hello");
            }
        }
    }

    public static class JakartaServlet extends jakarta.servlet.http.HttpServlet {
        @Override
        protected void doGet(jakarta.servlet.http.HttpServletRequest request, jakarta.servlet.http.HttpServletResponse response) throws java.io.IOException {
            switch (request.getServletPath()) {
                case "/missing" -> response.sendError(404);
                case "/fail" -> response.setStatus(500);
                case "/boom" -> throw new IllegalStateException("boom");
                default -> response.getWriter().write("hello");
            }
        }
    }

    /**
     * The filter only passes the request on. It adds a filter chain around the servlet, which must
     * still give exactly one event per request.
     */
    public static class JavaxFilter implements javax.servlet.Filter {
        @Override
        public void doFilter(javax.servlet.ServletRequest request, javax.servlet.ServletResponse response, javax.servlet.FilterChain chain) throws java.io.IOException, javax.servlet.ServletException {
            chain.doFilter(request, response);
        }
    }

    public static class JakartaFilter implements jakarta.servlet.Filter {
        @Override
        public void doFilter(jakarta.servlet.ServletRequest request, jakarta.servlet.ServletResponse response, jakarta.servlet.FilterChain chain) throws java.io.IOException, jakarta.servlet.ServletException {
            chain.doFilter(request, response);
        }
    }

    static Server start(Handler handler) throws Exception {
        // Port 0 lets the OS choose a free port, so servers in several tests can run at once.
        Server server = new Server(new InetSocketAddress("127.0.0.1", 0));
        server.setHandler(handler);
        server.start();
        return server;
    }

    static int get(Server server, String path, String name) throws Exception {
        // Reads the port that was actually bound from the first connector. This assumes the server
        // was made by start.
        int port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path)).header("X-Name", name).build();
        // The body is discarded, so callers only see the status code.
        return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.discarding()).statusCode();
    }

    @Test
    void javaxAndJakartaRequestsAreReportedOnceWithTheirStatus() throws Exception {
        org.eclipse.jetty.ee8.servlet.ServletContextHandler javaxContext = new org.eclipse.jetty.ee8.servlet.ServletContextHandler();
        javaxContext.setContextPath("/ee8");
        for (String path : PATHS) {
            javaxContext.addServlet(JavaxServlet.class, path);
        }
        // The filter applies only to REQUEST dispatches.
        javaxContext.addFilter(JavaxFilter.class, "/*", EnumSet.of(javax.servlet.DispatcherType.REQUEST));
        org.eclipse.jetty.ee10.servlet.ServletContextHandler jakartaContext = new org.eclipse.jetty.ee10.servlet.ServletContextHandler();
        jakartaContext.setContextPath("/ee10");
        for (String path : PATHS) {
            jakartaContext.addServlet(JakartaServlet.class, path);
        }
        jakartaContext.addFilter(JakartaFilter.class, "/*", EnumSet.of(jakarta.servlet.DispatcherType.REQUEST));
        // As in AsyncIT, the ee8 context is unwrapped with get(). The ee10 context is a core
        // handler already.
        Server javaxServer = start(javaxContext.get());
        Server jakartaServer = start(jakartaContext);
        try {
            for (Server server : new Server[]{javaxServer, jakartaServer}) {
                String context = server == javaxServer ? "/ee8" : "/ee10";
                // The query string is expected to remain in the logged name, as "/hello?id=1".
                assertEquals(200, get(server, context + "/hello?id=1", "a"));
                assertEquals(404, get(server, context + "/missing", "a"));
                assertEquals(500, get(server, context + "/fail", "a"));
                assertEquals(500, get(server, context + "/boom", "a"));
            }
        } finally {
            javaxServer.stop();
            jakartaServer.stop();
        }

        for (String context : new String[]{"/ee8", "/ee10"}) {
            // Each pattern is anchored, so the level must be exactly 0, 3, 1 or 2 for the four
            // outcomes.
            assertEquals(1, AgentLog.lines().stream().filter(l -> l.matches("event \\| Servlets \\| Request \\| " + context + "/hello\\?id=1 \\| \\d+ us \\| level 0")).count());
            assertEquals(1, AgentLog.lines().stream().filter(l -> l.matches("event \\| Servlets \\| Not Found \\| " + context + "/missing \\| \\d+ us \\| level 3")).count());
            assertEquals(1, AgentLog.lines().stream().filter(l -> l.matches("event \\| Servlets \\| Error Status \\| " + context + "/fail \\(Status 500\\) \\| \\d+ us \\| level 1")).count());
            assertEquals(1, AgentLog.lines().stream().filter(l -> l.startsWith("event | Servlets | Exception | " + context + "/boom (Throwable: java.lang.IllegalStateException: boom) | ") && l.endsWith("level 2")).count());
        }
        AgentLog.await(l -> l.startsWith("telemetry | Servlets | Requests="));
    }

    @Test
    void aJavaxResolverNamesJakartaRequests() throws Exception {
        // This context has no context path, so the request path is just /named.
        org.eclipse.jetty.ee10.servlet.ServletContextHandler context = new org.eclipse.jetty.ee10.servlet.ServletContextHandler();
        context.addServlet(JakartaServlet.class, "/named");
        Server server = start(context);
        try {
            assertEquals(200, get(server, "/named", "jakarta"));
        } finally {
            server.stop();
        }
        // The expected name combines "named", the GET method and the X-Name value "jakarta",
        // instead of the bare path.
        AgentLog.await(l -> l.startsWith("event | Servlets | Request | named GET jakarta | "));
    }
}
