package com.zendeno.agent.probe.async.servlet;

import com.zendeno.agent.ScriptEnvironment;
import com.zendeno.agent.callee.context.web.JakartaServletLoaderContextImpl;
import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.ProbeOptions;
import com.zendeno.agent.probe.future.ConfigurationContext;
import com.zendeno.agent.probe.proxy.AsyncProbe;
import com.zendeno.agent.probe.structures.ProbeMetaData;
import com.zendeno.agent.scripts.RequestResolverScript;
import com.zendeno.agent.util.InterceptionDefinition;
import com.zendeno.agent.util.ServletFlavor;

import java.util.Arrays;

/**
 * The servlet probe for the javax and the jakarta flavour: one payload and one event for the
 * outermost intercepted call of a request, named by the RequestResolverOptions.
 */
public class ServletProbe extends ServletInterceptor {
  public static final String JAKARTA_SUFFIX = "_Jakarta";
  private static final int[] REQUEST_TYPES = {0, 1, 2, 3};

  private RequestResolverOptions resolverOptions = new RequestResolverOptions();
  // the servlet resolvers' jakarta translations, kept as one array so that the scripts are loaded once
  private String[] jakartaResolverNames = new String[0];

  public ServletProbe() {
    super(AsyncDispatcher.REQUEST_ATTRIBUTE, true);
  }

  @Override
  public ProbeMetaData getMetaData() {
    ProbeMetaData metaData = ProbeMetaData.create("Servlets").payload(true).events(true).telemetry(true);
    // The type of an event is its error level, as ServletErrorPayload.report gives it.
    metaData.customTypeNames("Request", "Error Status", "Exception", "Not Found");
    metaData.addCountTelemetry("Requests", REQUEST_TYPES, "rq", true);
    metaData.addAverageDurationTelemetry("Average Duration", REQUEST_TYPES, "rd", false);
    return metaData;
  }

  /**
   * Adds what async requests need: startAsync, the async listeners that ProbeFactory makes, and
   * Jetty 12's core handlers other than Jetty's own.
   */
  @Override
  public InterceptionDefinition[] getInterceptionMethods() {
    InterceptionDefinition[] servlet = super.getInterceptionMethods();
    InterceptionDefinition[] definitions = Arrays.copyOf(servlet, servlet.length + 13);
    int i = servlet.length;
    for(ServletFlavor flavor : new ServletFlavor[]{ServletFlavor.SERVLET, ServletFlavor.JAKARTA_SERVLET}) {
      String api = flavor == ServletFlavor.SERVLET ? "javax/servlet/" : "jakarta/servlet/";
      String listener = flavor == ServletFlavor.SERVLET ? "com/zendeno/agent/callee/ServletAsyncListener" : "com/zendeno/agent/callee/JakartaServletAsyncListener";
      definitions[i++] = new InterceptionDefinition(api + "ServletRequest", "startAsync", "()L" + api + "AsyncContext;", 0L).withKind("startAsync").withFlavor(flavor);
      definitions[i++] = new InterceptionDefinition(api + "ServletRequest", "startAsync", "(L" + api + "ServletRequest;L" + api + "ServletResponse;)L" + api + "AsyncContext;", 0L).withKind("startAsync").withFlavor(flavor);
      for(String event : new String[]{"onStartAsync", "onError", "onTimeout", "onComplete"}) {
        definitions[i++] = new InterceptionDefinition(listener, event, "(L" + api + "AsyncEvent;)V", 0L).withKind("asyncListener").withParameterIndices(new int[]{0}).withFlavor(flavor);
      }
    }
    definitions[i] = new InterceptionDefinition("org.eclipse.jetty.server.Request$Handler|-org.eclipse.jetty", "handle",
        "(Lorg/eclipse/jetty/server/Request;Lorg/eclipse/jetty/server/Response;Lorg/eclipse/jetty/util/Callback;)Z", 0L).withKind("coreHandle").withParameterIndices(new int[]{0, 1});
    return definitions;
  }

  @Override
  public void setConfiguration(ProbeOptions configuration, ConfigurationContext context, boolean store) {
    super.setConfiguration(configuration, context, store);
    if(configuration instanceof RequestResolverOptions) {
      resolverOptions = (RequestResolverOptions)configuration;
      String[] names = resolverOptions.getResolverScripts(RequestResolverOptions.getResolverKey(ResolutionType.SCRIPT_SERVLET));
      jakartaResolverNames = new String[names.length];
      for(int i = 0; i < names.length; i++) {
        jakartaResolverNames[i] = names[i] + JAKARTA_SUFFIX;
      }
    }
  }

  @Override
  protected boolean hasServletClasses() {
    // The definitions name the servlet classes; weaving needs none of them loaded.
    return true;
  }

  @Override
  protected boolean hasMetricsSupport() {
    return true;
  }

  /**
   * Whether calls of this handler are left out.
   */
  public boolean isIgnored(Object handler) {
    return handler != null && ignoredClasses.contains(handler.getClass().getName());
  }

  /**
   * Only the outermost call of a request opens a payload; nested calls only count the nesting.
   */
  @Override
  protected void processRequest(AsyncCapability asyncHandler, Object request, Object response) {
    RequestState state = getState();
    if(state.nesting++ > 0 || !contextImpl.isRecording() || !asyncHandler.isEnabled() || isRedispatched(state, asyncHandler, request)) {
      return;
    }
    state.description = describe(state, asyncHandler, request);
    state.payload = new ServletErrorPayload(state.description);
    ProbeHandler.fillTimingAndId(contextImpl, state.payload);
    state.active = true;
  }

  /**
   * A request that its async context dispatched again carries the state that startAsync bound to
   * it; it is reported when that context completes, and the call keeps that state for its error.
   */
  private boolean isRedispatched(RequestState state, AsyncCapability asyncHandler, Object request) {
    try {
      return asyncHandler.isAsyncEnabled() && (state.completion = asyncHandler.getCompletion(request)) != null;
    }
    catch(ReflectiveOperationException e) {
      handleThrowable(e);
      return false;
    }
  }

  /**
   * The end of the outermost call reports the request with its status or its error, unless it
   * started async or was dispatched by its async context: then that context keeps the error and
   * reports the request when it completes.
   */
  @Override
  protected void processError(Throwable t, boolean endRequested) {
    RequestState state = getState();
    if(state.nesting == 0 || --state.nesting > 0) {
      return;
    }
    if(state.completion != null) {
      state.completion.setError(t);
    }
    else if(state.payload != null) {
      state.recordStatus(state.statusCode);
      state.payload.report(contextImpl, state.description, state.statusCode, t, false);
    }
    state.reset();
  }

  /**
   * The request of the outermost call started async: its dispatcher binds it to a listener that
   * reports it when its async context completes.
   */
  public void asyncStarted(AsyncDispatcher dispatcher, Object asyncContext) {
    RequestState state = getState();
    if(state.payload != null && state.completion == null && asyncContext != null) {
      try {
        state.completion = dispatcher.startAsync(contextImpl, state, asyncContext);
      }
      catch(Throwable t) {
        handleThrowable(t);
      }
    }
  }

  /**
   * An event of the async listener that startAsync bound: a new startAsync rebinds it, an error is
   * kept, a timeout marked, and the completion reports the request once.
   */
  public void asyncEvent(AsyncDispatcher dispatcher, AsyncProbe listener, String event, Object asyncEvent) {
    try {
      AsyncListener state = (AsyncListener)listener.__ejt_getPayload();
      switch(event) {
        case "onStartAsync":
          dispatcher.dispatchPayload(listener, asyncEvent);
          break;
        case "onError":
          dispatcher.failAsync(state, asyncEvent);
          break;
        case "onTimeout":
          state.markTimedOut();
          break;
        default:
          ((AsyncDispatcher.AsyncDispatchState)state).finish(dispatcher);
      }
    }
    catch(Throwable t) {
      handleThrowable(t);
    }
  }

  /**
   * The outermost Jetty 12 core handler of a request: an AsyncCompletion tracks it and marks the
   * request with its attribute.
   */
  public void handleCoreRequest(AsyncBridge bridge, Object request, Object response) {
    RequestState state = getState();
    if(state.nesting++ > 0 || !contextImpl.isRecording()) {
      return;
    }
    try {
      state.description = describe(state, bridge, request);
      AsyncCompletion completion = new AsyncCompletion(contextImpl, bridge, request, response);
      ProbeHandler.fillTimingAndId(contextImpl, completion);
      completion.setDescription(contextImpl, state.description);
      completion.start(state.description);
      state.payload = completion;
      state.active = true;
    }
    catch(Throwable t) {
      handleThrowable(t);
    }
  }

  /**
   * The end of the outermost core handler. The bridge supports neither async nor callback
   * reporting, so a request that the handler took (or failed) is reported as handle returns, with
   * the status and error it has then, unless a servlet behind it started async: then its async
   * context reports it when it completes. The attribute is released now, or with an error once Jetty's
   * completion listener ran. A request that the handler declined is left to the next handler.
   */
  public void handleCoreExit(Throwable thrown, boolean handled) {
    RequestState state = getState();
    if(state.nesting == 0 || --state.nesting > 0) {
      return;
    }
    AsyncCompletion completion = (AsyncCompletion)state.payload;
    String description = state.description;
    boolean asyncStarted = state.completion != null;
    state.reset();
    if(completion != null) {
      try {
        completion.onComplete(thrown);
        if((handled || thrown != null) && !asyncStarted) {
          completion.report(contextImpl, description, completion.getStatusCode(), completion.getError(), false);
        }
        completion.markDeferred();
        completion.finish();
      }
      catch(Throwable t) {
        handleThrowable(t);
      }
    }
  }

  private String describe(RequestState state, AsyncSupportProvider asyncHandler, Object request) {
    ResolutionType splitType = resolverOptions.getSplitType();
    // servlet resolvers take servlet requests only
    if(splitType == ResolutionType.SCRIPT_GENERIC || splitType == ResolutionType.SCRIPT_SERVLET && asyncHandler instanceof AsyncCapability) {
      String[] names = splitType == ResolutionType.SCRIPT_SERVLET && asyncHandler == JakartaServletLoaderContextImpl.INSTANCE
          ? jakartaResolverNames : resolverOptions.getResolverNames();
      for(RequestResolverScript script : asyncHandler.resolveScripts(names, splitType)) {
        try {
          String name = script.resolve(ScriptEnvironment.current(), state.createResult(asyncHandler, request, null, splitType));
          if(name != null) {
            return name;
          }
        }
        catch(Throwable t) {
          handleThrowable(t);
        }
      }
    }
    String path = resolverOptions.isUrlSplitting() || !(asyncHandler instanceof AsyncCapability)
        ? asyncHandler.getRequestUri(request) : ((AsyncCapability)asyncHandler).getRequestPath(request);
    String query = resolverOptions.isFullQuery() ? asyncHandler.getQueryString(request) : null;
    return query == null ? path : path + "?" + query;
  }
}
