package com.zendeno.agent.probe.async.servlet;

import com.zendeno.agent.probe.scripted.ScriptedProbe;
import com.zendeno.agent.scripts.RequestResolverScript;
import com.zendeno.agent.util.Script;
import com.zendeno.api.agent.HttpRequest;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads request resolver scripts by class name.
 */
public class ResolverScriptLoader {
  /**
   * Scripts that can't be loaded, or are no resolvers, are left out; the failure is logged.
   */
  public static RequestResolverScript[] load(String[] classNames, ClassLoader loader) {
    List<RequestResolverScript> scripts = new ArrayList<>();
    for(String className : classNames) {
      Script script = ScriptedProbe.loadScript(className, loader);
      if(script instanceof RequestResolverScript) {
        scripts.add((RequestResolverScript)script);
      }
    }
    return scripts.toArray(new RequestResolverScript[0]);
  }

  /**
   * The request as generic resolvers see it, read through the container's accessors. The handler
   * class is not part of that view.
   */
  public static class ResultHolder implements HttpRequest {
    private AsyncSupportProvider provider;
    private Object request;

    public void set(AsyncSupportProvider provider, Object request, String handlerClass) {
      this.provider = provider;
      this.request = request;
    }

    @Override
    public String getRequestURI() {
      return provider.getRequestUri(request);
    }

    @Override
    public String getQueryString() {
      return provider.getQueryString(request);
    }

    @Override
    public String getMethod() {
      return provider.getRequestMethod(request);
    }

    @Override
    public String getHeader(String name) {
      return provider.getHeaderValue(request, name);
    }
  }
}
