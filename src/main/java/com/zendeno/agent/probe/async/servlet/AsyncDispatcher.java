package com.zendeno.agent.probe.async.servlet;

import com.zendeno.agent.ZendeNoThreadManager;
import com.zendeno.agent.probe.proxy.AsyncProbe;
import com.zendeno.agent.probe.context.ProbeContext;
import com.zendeno.agent.probe.payload.BasePayloadInfo;

/**
 * Binds asynchronous servlet requests to probes so that their completion can be reported.
 */
public abstract class AsyncDispatcher {
  public static final String REQUEST_ATTRIBUTE = "com.zendeno.servlet.async";
  /**
   * Pre-built single-element argument array holding the attribute name.
   */
  public static final Object[] REQUEST_ATTRIBUTE_PARAMETERS = new Object[]{REQUEST_ATTRIBUTE};

  private static volatile boolean enabled;

  protected abstract Object startRequest(Object request) throws ReflectiveOperationException;

  protected abstract Object wrapContext(Object request) throws ReflectiveOperationException;

  protected abstract int getStatus(Object context) throws ReflectiveOperationException;

  protected abstract void bindState(Object request, Object state) throws ReflectiveOperationException;

  protected abstract void releaseContext(Object request) throws ReflectiveOperationException;

  /**
   * Registers {@code listener} on the async response/request of {@code request}.
   */
  protected abstract void bindListener(Object request, Object listener) throws ReflectiveOperationException;

  protected abstract Object getRequest(Object response) throws ReflectiveOperationException;

  protected abstract Throwable getError(Object response) throws ReflectiveOperationException;

  /**
   * Creates a probe that carries {@code payload}.
   */
  protected abstract AsyncProbe probeFor(AsyncListener payload);

  /**
   * Wraps the payload in a probe and registers that probe on the given response.
   */
  public void bindAsync(AsyncListener payload, Object response) throws ReflectiveOperationException {
    bindListener(response, probeFor(payload));
  }

  public void failAsync(AsyncListener payload, Object response) throws ReflectiveOperationException {
    payload.setError(getError(response));
  }

  /**
   * Probes carrying a dispatch state rebind through it so its context is refreshed. Any other
   * probe is bound to the request obtained from the response.
   */
  public void dispatchPayload(AsyncProbe payload, Object response) throws ReflectiveOperationException {
    Object probePayload = payload.__ejt_getPayload();
    if(probePayload instanceof AsyncDispatchState) {
      ((AsyncDispatchState)probePayload).bindResponse(this, payload, response);
    }
    else {
      bindListener(getRequest(response), payload);
    }
  }

  /**
   * Order matters: the state must exist before its probe is created. Timing starts only after
   * binding succeeded. Only a ReflectiveOperationException during binding releases the started
   * request before being rethrown.
   */
  public AsyncDispatchState startAsync(ProbeContext handler, ServletInterceptor.RequestState parentState, Object syncRequest) throws ReflectiveOperationException {
    Object request = startRequest(syncRequest);
    AsyncDispatchState state = new AsyncDispatchState(handler, parentState.payload, parentState.description, request);
    state.context = wrapContext(syncRequest);
    AsyncProbe probe = probeFor(state);
    try {
      bindState(request, state);
      bindListener(syncRequest, probe);
    }
    catch(ReflectiveOperationException e) {
      // Release the started request again if it could not be bound.
      releaseContext(request);
      throw e;
    }
    // Same deferral steps as AsyncCompletion.tryFinish: calculate timings, take waiting time,
    // defer, default the call tree id, restart async time.
    state.servlet.calculateTime(handler);
    state.servlet.setWaitingMicro(state.servlet.getTime(BasePayloadInfo.MICROSECONDS));
    state.servlet.setDeferred();
    if(state.servlet.getCallTreeId() == 0) {
      state.servlet.setCallTreeId(AsyncCompletion.END_EVENT_ID);
    }
    ZendeNoThreadManager.restartAsyncTime(state.servlet);
    return state;
  }

  public static boolean isEnabled() {
    return enabled;
  }

  public static void enable() {
    enabled = true;
  }

  /**
   * Per-dispatch state. Its status comes from the most recently wrapped context.
   */
  public static class AsyncDispatchState implements AsyncListener {
    private final ProbeContext handler;
    private final ServletInterceptor.ServletErrorPayload servlet;
    private final String description;
    private final Object request;
    private Object context;
    private Throwable error;
    private boolean timedOut;
    private boolean finished;

    private AsyncDispatchState(ProbeContext handler, ServletInterceptor.ServletErrorPayload servlet, String description, Object request) {
      this.handler = handler;
      this.servlet = servlet;
      this.description = description;
      this.request = request;
    }

    @Override
    public synchronized void setError(Throwable error) {
      if(error != null && this.error == null) {
        this.error = error;
      }
    }

    @Override
    public synchronized void markTimedOut() {
      timedOut = true;
    }

    /**
     * Replaces the context with one wrapped from the request behind this response, so a later
     * finish reads the status of the latest dispatch.
     */
    public synchronized void bindResponse(AsyncDispatcher dispatcher, AsyncProbe payload, Object response) throws ReflectiveOperationException {
      Object currentRequest = dispatcher.getRequest(response);
      context = dispatcher.wrapContext(currentRequest);
      dispatcher.bindListener(currentRequest, payload);
    }

    /**
     * Reports at most once. The request context is released in finally even when reading the
     * status or reporting throws.
     */
    public synchronized void finish(AsyncDispatcher dispatcher) throws ReflectiveOperationException {
      if(finished) return;
      finished = true;
      try {
        if(handler.isRecording()) {
          servlet.report(handler, description, dispatcher.getStatus(context), error, timedOut);
        }
      }
      finally {
        dispatcher.releaseContext(request);
      }
    }
  }
}
