/*
 * Declares the reflective operations an async completion needs on a container's request and
 * response: starting async handling, reading the response status, and adding, looking up and
 * removing the request's listener and error handler.
 */
package com.zendeno.agent.probe.async.servlet;

import java.util.function.Consumer;

public abstract class AsyncBridge implements AsyncSupportProvider {
  public abstract Object startAsync(Object response, AsyncCompletion completion);

  public abstract int getStatus(Object response) throws ReflectiveOperationException;

  public abstract AsyncListener getCompletion(Object request) throws ReflectiveOperationException;

  public abstract void addListener(Object request, AsyncListener listener) throws ReflectiveOperationException;

  public abstract void removeListener(Object request) throws ReflectiveOperationException;

  public abstract void addErrorHandler(Object request, Consumer<Throwable> handler) throws ReflectiveOperationException;
}
