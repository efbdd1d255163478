package com.zendeno.agent.probe.async.servlet;

import com.zendeno.agent.scripts.RequestResolverScript;

/**
 * A container's request accessors, reached by reflection, and what it supports.
 */
public interface AsyncSupportProvider {
  default boolean isEnabled() {
    return true;
  }

  default boolean isDeferrable() {
    return false;
  }

  /**
   * Whether requests are tracked through the container's own async support (AsyncBridge).
   */
  default boolean isAsyncSupported() {
    return false;
  }

  /**
   * Whether a request is reported when the container's completion callback runs.
   */
  default boolean isCallbackSupported() {
    return false;
  }

  String getRequestUri(Object request);

  String getQueryString(Object request);

  String getRequestMethod(Object request);

  String getHeaderValue(Object request, String name);

  /**
   * arguments is the argument array of the header getter: one header name.
   */
  String getHeaderValue(Object request, Object[] arguments);

  /**
   * The resolver scripts of these class names, loaded once for the same array and type.
   */
  RequestResolverScript[] resolveScripts(String[] scripts, ResolutionType type);
}
