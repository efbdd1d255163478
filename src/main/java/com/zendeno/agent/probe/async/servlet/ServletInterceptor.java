/*
 * Defines the abstract servlet probe: which container methods to intercept, for both javax and
 * jakarta, and the per-thread RequestState that tracks one request while it runs. Intercepted
 * sendError and setStatus calls feed setStatusCode, which records the status only while a request
 * with a payload is being handled on this thread. handleRequest, handleExit and handleError wrap
 * the abstract processRequest and processError so that no throwable escapes to their caller.
 * ServletErrorPayload turns the final status, error or timeout of a request into an event with an
 * error level and a description.
 */
package com.zendeno.agent.probe.async.servlet;

import com.zendeno.agent.ZendeNoThreadManager;
import com.zendeno.agent.ThreadLocalProvider;
import com.zendeno.agent.metrics.status.StatusTracker;
import com.zendeno.agent.probe.AbstractProbe;
import com.zendeno.agent.probe.context.ProbeContext;
import com.zendeno.agent.probe.event.ProbeEvent;
import com.zendeno.agent.probe.payload.BasePayloadInfo;
import com.zendeno.agent.util.InterceptionDefinition;
import com.zendeno.agent.util.ServletFlavor;
import com.zendeno.agent.util.collections.RingBuffer;
import com.zendeno.agent.util.collections.ValueBuffer;

import java.util.HashSet;

/**
 * Servlet, JSP and filter request probe for both the javax.servlet and the jakarta.servlet API.
 */
public abstract class ServletInterceptor extends AbstractProbe {
  /**
   * Method names and JVM descriptors matched against intercepted classes, with one descriptor per
   * servlet API package.
   */
  public static final String DO_FILTER_METHOD = "doFilter";
  public static final String DO_FILTER_DESC_JAVAX = "(Ljavax/servlet/ServletRequest;Ljavax/servlet/ServletResponse;Ljavax/servlet/FilterChain;)V";
  public static final String DO_FILTER_DESC_JAKARTA = "(Ljakarta/servlet/ServletRequest;Ljakarta/servlet/ServletResponse;Ljakarta/servlet/FilterChain;)V";
  public static final String SERVICE_METHOD = "service";
  public static final String SERVICE_DESC_JAVAX = "(Ljavax/servlet/http/HttpServletRequest;Ljavax/servlet/http/HttpServletResponse;)V";
  public static final String SERVICE_DESC_JAKARTA = "(Ljakarta/servlet/http/HttpServletRequest;Ljakarta/servlet/http/HttpServletResponse;)V";
  public static final String JSP_SERVICE_METHOD = "_jspService";
  public static final String JSP_SERVICE_DESC_JAVAX = "(Ljavax/servlet/http/HttpServletRequest;Ljavax/servlet/http/HttpServletResponse;)V";
  public static final String JSP_SERVICE_DESC_JAKARTA = "(Ljakarta/servlet/http/HttpServletRequest;Ljakarta/servlet/http/HttpServletResponse;)V";

  private static final String SEND_ERROR_METHOD = "sendError";
  private static final String SET_STATUS_METHOD = "setStatus";
  private static final int OK_STATUS = 200;

  /**
   * Protected set of class names, seeded in the constructor with the container's default servlet
   * class.
   */
  protected final HashSet<String> ignoredClasses = new HashSet<String>();

  /**
   * Each thread lazily gets its own RequestState; its status tracker is created only when metrics
   * are supported, and is null otherwise.
   */
  private final ThreadLocal<RequestState> threadState = ThreadLocalProvider.getInstance().create(() -> {
    return new RequestState(this, hasMetricsSupport() ? new StatusTracker() : null);
  });

  /**
   * One-element argument array holding the attribute name passed to the constructor, built once
   * there.
   */
  protected final Object[] requestAttributeParams;

  /**
   * The attribute name is wrapped into requestAttributeParams, and includeMetrics goes to the base
   * probe.
   */
  protected ServletInterceptor(String attribute, boolean includeMetrics) {
    super(includeMetrics);
    requestAttributeParams = new Object[]{attribute};
    ignoredClasses.add("org.apache.catalina.servlets.DefaultServlet");
  }

  @Override
  public InterceptionDefinition[] getInterceptionMethods() {
    // Without servlet classes, the Servlet, HttpJspPage and Filter definitions get a null class
    // name and the service flags lack the extra 16; the Jetty handler and response definitions
    // stay.
    boolean servletClasses = hasServletClasses();
    long statusFlags = 6160L;
    long serviceFlags = 0x1800002002L | (servletClasses ? 16L : 0L);
    long handlerFlags = 103079747602L;
    String jettyHandler = "org.eclipse.jetty.server.Handler|-org.eclipse.jetty.server";

    return new InterceptionDefinition[]{
        /// HttpServletResponse

        new InterceptionDefinition("javax/servlet/http/HttpServletResponse", SEND_ERROR_METHOD, "(ILjava/lang/String;)V", statusFlags).withParameterIndices(new int[]{0}).withKind("status"),
        new InterceptionDefinition("javax/servlet/http/HttpServletResponse", SEND_ERROR_METHOD, "(I)V", statusFlags).withParameterIndices(new int[]{0}).withKind("status"),
        new InterceptionDefinition("javax/servlet/http/HttpServletResponse", SET_STATUS_METHOD, "(I)V", statusFlags).withParameterIndices(new int[]{0}).withKind("status"),
        new InterceptionDefinition("javax/servlet/http/HttpServletResponse", SET_STATUS_METHOD, "(ILjava/lang/String;)V", statusFlags).withParameterIndices(new int[]{0}).withKind("status"),

        /// Servlet

        new InterceptionDefinition(jettyHandler,
            "handle", "(Ljava/lang/String;Lorg/eclipse/jetty/server/Request;Ljavax/servlet/http/HttpServletRequest;Ljavax/servlet/http/HttpServletResponse;)V",
            handlerFlags).withKind("service").withParameterIndices(new int[]{2}).withFlavor(ServletFlavor.SERVLET),

        new InterceptionDefinition(servletClasses ? "javax.servlet.Servlet" : null,
            SERVICE_METHOD, SERVICE_DESC_JAVAX, serviceFlags).withKind("service").withParameterIndices(new int[]{0}).withFlavor(ServletFlavor.SERVLET),
        new InterceptionDefinition(servletClasses ? "javax.servlet.jsp.HttpJspPage" : null,
            JSP_SERVICE_METHOD, JSP_SERVICE_DESC_JAVAX, serviceFlags).withKind("service").withParameterIndices(new int[]{0}).withFlavor(ServletFlavor.SERVLET),
        new InterceptionDefinition(servletClasses ? "javax.servlet.Filter" : null,
            DO_FILTER_METHOD, DO_FILTER_DESC_JAVAX, serviceFlags).withKind("service").withParameterIndices(new int[]{0}).withFlavor(ServletFlavor.SERVLET),

        /// HttpServletResponse (jakarta)

        new InterceptionDefinition("jakarta/servlet/http/HttpServletResponse", SEND_ERROR_METHOD, "(ILjava/lang/String;)V", statusFlags).withParameterIndices(new int[]{0}).withKind("status"),
        new InterceptionDefinition("jakarta/servlet/http/HttpServletResponse", SEND_ERROR_METHOD, "(I)V", statusFlags).withParameterIndices(new int[]{0}).withKind("status"),
        new InterceptionDefinition("jakarta/servlet/http/HttpServletResponse", SET_STATUS_METHOD, "(I)V", statusFlags).withParameterIndices(new int[]{0}).withKind("status"),
        new InterceptionDefinition("jakarta/servlet/http/HttpServletResponse", SET_STATUS_METHOD, "(ILjava/lang/String;)V", statusFlags).withParameterIndices(new int[]{0}).withKind("status"),

        /// Servlet (jakarta)

        new InterceptionDefinition(jettyHandler,
            "handle", "(Ljava/lang/String;Lorg/eclipse/jetty/server/Request;Ljakarta/servlet/http/HttpServletRequest;Ljakarta/servlet/http/HttpServletResponse;)V",
            handlerFlags).withKind("service").withParameterIndices(new int[]{2}).withFlavor(ServletFlavor.JAKARTA_SERVLET),

        new InterceptionDefinition(servletClasses ? "jakarta.servlet.Servlet" : null,
            SERVICE_METHOD, SERVICE_DESC_JAKARTA, serviceFlags).withKind("service").withParameterIndices(new int[]{0}).withFlavor(ServletFlavor.JAKARTA_SERVLET),
        new InterceptionDefinition(servletClasses ? "jakarta.servlet.jsp.HttpJspPage" : null,
            JSP_SERVICE_METHOD, JSP_SERVICE_DESC_JAKARTA, serviceFlags).withKind("service").withParameterIndices(new int[]{0}).withFlavor(ServletFlavor.JAKARTA_SERVLET),
        new InterceptionDefinition(servletClasses ? "jakarta.servlet.Filter" : null,
            DO_FILTER_METHOD, DO_FILTER_DESC_JAKARTA, serviceFlags).withKind("service").withParameterIndices(new int[]{0}).withFlavor(ServletFlavor.JAKARTA_SERVLET),
    };
  }

  public void setStatusCode(int status) {
    // A status is recorded only while recording and inside a request (nesting above 0) that has a
    // payload; for example, setStatus(500) on a thread with nesting 0 changes nothing.
    if(contextImpl.isRecording()) {
      RequestState state = getState();
      if(state.nesting > 0 && state.payload != null) {
        state.statusCode = status;
      }
    }
  }

  /**
   * Decides whether servlet, JSP and filter classes are intercepted by name and whether the extra
   * service flag is set.
   */
  protected abstract boolean hasServletClasses();

  /**
   * Also decides whether each thread's RequestState gets a StatusTracker.
   */
  protected abstract boolean hasMetricsSupport();

  protected RequestState getState() {
    // ThreadLocal.get creates the state on first use in each thread, through the initializer
    // above.
    return threadState.get();
  }

  public void handleRequest(AsyncCapability asyncHandler, Object request, Object response) {
    // Any throwable from processRequest goes to handleThrowable; if that also throws, the stack
    // trace is printed, so nothing propagates to the caller.
    try {
      processRequest(asyncHandler, request, response);
    }
    catch(Throwable t) {
      try {
        handleThrowable(t);
      }
      catch(Throwable t1) {
        t1.printStackTrace();
      }
    }
  }

  public void handleExit() {
    try {
      // A normal exit is processed as an error step with no throwable and endRequested false.
      processError(null, false);
    }
    catch(Throwable t) {
      try {
        handleThrowable(t);
      }
      catch(Throwable t1) {
        t1.printStackTrace();
      }
    }
  }

  public void handleError(Throwable error) {
    try {
      processError(error, false);
    }
    catch(Throwable t) {
      try {
        handleThrowable(t);
      }
      catch(Throwable t1) {
        t1.printStackTrace();
      }
    }
  }

  protected abstract void processRequest(AsyncCapability asyncHandler, Object request, Object response);

  protected abstract void processError(Throwable t, boolean endRequested);

  public static class RequestState extends ProbeState {
    ServletErrorPayload payload;
    AsyncListener completion;
    /**
     * A ring buffer sized 3; reset clears it.
     */
    public ValueBuffer timings = new RingBuffer(3);
    public long startTime;
    public long waitTime;
    String description;
    /**
     * Defaults to 200 and returns to 200 on reset, so a request with no setStatus call keeps 200.
     */
    public int statusCode = OK_STATUS;
    /**
     * setStatusCode records a status only while this is above zero.
     */
    public int nesting;
    int stackDepth;
    public boolean active;

    // null when metrics are not supported
    private StatusTracker statusTracker;
    // Reusable holder for resolver arguments
    ResolverScriptLoader.ResultHolder resultCache;

    public RequestState(AbstractProbe handler, StatusTracker statusTracker) {
      super(handler);
      this.statusTracker = statusTracker;
    }

    public void recordStatus(int status) {
      // Needs metrics support: without it, statusTracker is null and this call and
      // getRecordedCount throw NullPointerException.
      statusTracker.record(status);
    }

    int getRecordedCount() {
      return statusTracker.getCount();
    }

    public void reset() {
      // Clears per-request data but keeps nesting, stackDepth, statusTracker and the cached
      // holder, which outlive a single request on this thread.
      payload = null;
      completion = null;
      timings.clear();
      description = null;
      statusCode = OK_STATUS;
      startTime = 0L;
      waitTime = 0L;
      active = false;
    }

    /**
     * Servlet script resolvers receive the request itself; all other resolution types receive a
     * reusable holder with the handler, the request and the handler class.
     */
    public Object createResult(AsyncSupportProvider asyncHandler, Object request, String handlerClass, ResolutionType resolutionType) {
      if(resolutionType == ResolutionType.SCRIPT_SERVLET) {
        return request;
      }
      // The holder is created once per state and then refilled, so the returned object is
      // overwritten by the next call on this thread.
      ResolverScriptLoader.ResultHolder holder = resultCache;
      if(holder == null) {
        holder = new ResolverScriptLoader.ResultHolder();
        resultCache = holder;
      }
      holder.set(asyncHandler, request, handlerClass);
      return holder;
    }
  }

  protected static class ServletErrorPayload extends BasePayloadInfo {
    public ServletErrorPayload(String url) {
      super(url);
    }

    @Override
    public int getType() {
      return -4;
    }

    void report(ProbeContext handler, String description, int statusCode, Throwable error, boolean timedOut) {
      // An error gives level 2; status 404 gives 3 and leaves the description unchanged; any other
      // status of 400 or above, or a timeout, gives 1; anything else gives 0. For example, status
      // 503 with no error makes the description end in (Status 503).
      int errorLevel = 0;
      if(error != null) {
        // The cause is reported when present, and the error itself otherwise; for example, a
        // wrapper around an IOException shows the IOException.
        Throwable cause = error.getCause();
        if(cause == null) {
          cause = error;
        }
        // toString may fail; fall back to the class name.
        String throwable;
        try {
          throwable = cause.toString();
        }
        catch(Throwable t) {
          throwable = cause.getClass().getName();
        }
        // A null description falls back to the payload's own description before the suffix is
        // added.
        description = ((description == null) ? getDescription() : description)
            + " (Throwable: " + throwable + ")";
        errorLevel = 2;
      }
      else if(statusCode == 404) {
        errorLevel = 3;
      }
      else if(statusCode >= 400 || timedOut) {
        // A status of 400 or more takes precedence over a timeout in the suffix; a timeout with
        // status 200 gives (Timeout).
        description = ((description == null) ? getDescription() : description)
            + ((statusCode >= 400) ? (" (Status " + statusCode + ")") : " (Timeout)");
        errorLevel = 1;
      }

      ZendeNoThreadManager.calculateAsyncTime(this);

      ProbeEvent event = handler.createEvent(null, this, errorLevel, null);
      // Without an error or a failure status other than 404, the description stays as given and
      // may be null, in which case none is set.
      if(description != null) {
        event.setDescription(handler, description);
      }
      handler.addEvent(null, event);
      // The payload is released only after its event has been added.
      handler.releasePayload(this);
    }
  }
}
