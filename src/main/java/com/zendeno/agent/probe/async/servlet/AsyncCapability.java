/*
 * Describes a container's async support: whether it is enabled, the request path and the request's
 * listener lookup; it always reports itself deferrable.
 */
package com.zendeno.agent.probe.async.servlet;

public abstract class AsyncCapability implements AsyncSupportProvider {
  public abstract AsyncListener getCompletion(Object request) throws ReflectiveOperationException;

  public abstract boolean isAsyncEnabled();

  @Override
  public boolean isDeferrable() {
    return true;
  }

  public abstract String getRequestPath(Object request);

  @Override
  public abstract boolean isEnabled();
}
