package com.zendeno.agent.probe.async.servlet;

import com.zendeno.agent.ScriptEnvironment;
import com.zendeno.agent.callee.context.web.JakartaServletLoaderContextImpl;
import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.ProbeOptions;
import com.zendeno.agent.probe.future.ConfigurationContext;
import com.zendeno.agent.probe.structures.ProbeMetaData;
import com.zendeno.agent.scripts.RequestResolverScript;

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
    if(state.nesting++ > 0 || !contextImpl.isRecording() || !asyncHandler.isEnabled()) {
      return;
    }
    state.description = describe(state, asyncHandler, request);
    state.payload = new ServletErrorPayload(state.description);
    ProbeHandler.fillTimingAndId(contextImpl, state.payload);
    state.active = true;
  }

  /**
   * The end of the outermost call reports the request with its status or its error.
   */
  @Override
  protected void processError(Throwable t, boolean endRequested) {
    RequestState state = getState();
    if(state.nesting == 0 || --state.nesting > 0) {
      return;
    }
    if(state.payload != null) {
      state.recordStatus(state.statusCode);
      state.payload.report(contextImpl, state.description, state.statusCode, t, false);
    }
    state.reset();
  }

  private String describe(RequestState state, AsyncCapability asyncHandler, Object request) {
    ResolutionType splitType = resolverOptions.getSplitType();
    if(splitType != ResolutionType.PATH) {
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
    String path = resolverOptions.isUrlSplitting() ? asyncHandler.getRequestUri(request) : asyncHandler.getRequestPath(request);
    String query = resolverOptions.isFullQuery() ? asyncHandler.getQueryString(request) : null;
    return query == null ? path : path + "?" + query;
  }
}
