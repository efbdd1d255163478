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

  protected abstract Object getRequest(Object asyncContext) throws ReflectiveOperationException;

  protected abstract Object getResponse(Object asyncContext) throws ReflectiveOperationException;

  protected abstract int getStatus(Object response) throws ReflectiveOperationException;

  protected abstract void bindState(Object request, Object state) throws ReflectiveOperationException;

  protected abstract void releaseState(Object request) throws ReflectiveOperationException;

  /**
   * Registers {@code listener} on {@code asyncContext}.
   */
  protected abstract void bindListener(Object asyncContext, Object listener) throws ReflectiveOperationException;

  protected abstract Object getAsyncContext(Object event) throws ReflectiveOperationException;

  protected abstract Throwable getError(Object event) throws ReflectiveOperationException;

  /**
   * Creates a probe that carries {@code payload}.
   */
  protected abstract AsyncProbe probeFor(AsyncListener payload);

  /**
   * Wraps the payload in a probe and registers that probe on the given async context.
   */
  public void bindAsync(AsyncListener payload, Object asyncContext) throws ReflectiveOperationException {
    bindListener(asyncContext, probeFor(payload));
  }

  public void failAsync(AsyncListener payload, Object event) throws ReflectiveOperationException {
    payload.setError(getError(event));
  }

  /**
   * Probes carrying a dispatch state rebind through it so its response is refreshed. Any other
   * probe is bound to the async context of the event.
   */
  public void dispatchPayload(AsyncProbe payload, Object event) throws ReflectiveOperationException {
    Object probePayload = payload.__ejt_getPayload();
    if(probePayload instanceof AsyncDispatchState) {
      ((AsyncDispatchState)probePayload).bindResponse(this, payload, event);
    }
    else {
      bindListener(getAsyncContext(event), payload);
    }
  }

  /**
   * Order matters: the state must exist before its probe is created. Timing starts only after
   * binding succeeded. Only a ReflectiveOperationException during binding releases the state
   * bound to the request before being rethrown.
   */
  public AsyncDispatchState startAsync(ProbeContext handler, ServletInterceptor.RequestState parentState, Object asyncContext) throws ReflectiveOperationException {
    Object request = getRequest(asyncContext);
    AsyncDispatchState state = new AsyncDispatchState(handler, parentState.payload, parentState.description, request);
    state.response = getResponse(asyncContext);
    AsyncProbe probe = probeFor(state);
    try {
      bindState(request, state);
      bindListener(asyncContext, probe);
    }
    catch(ReflectiveOperationException e) {
      // Release the request's state again if it could not be bound.
      releaseState(request);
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
   * Per-dispatch state. Its status comes from the most recently read response.
   */
  public static class AsyncDispatchState implements AsyncListener {
    private final ProbeContext handler;
    private final ServletInterceptor.ServletErrorPayload servlet;
    private final String description;
    private final Object request;
    private Object response;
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
     * Replaces the response with the one of the async context behind this event, so a later
     * finish reads the status of the latest dispatch.
     */
    public synchronized void bindResponse(AsyncDispatcher dispatcher, AsyncProbe payload, Object event) throws ReflectiveOperationException {
      Object asyncContext = dispatcher.getAsyncContext(event);
      response = dispatcher.getResponse(asyncContext);
      dispatcher.bindListener(asyncContext, payload);
    }

    /**
     * Reports at most once. The request's state is released in finally even when reading the
     * status or reporting throws.
     */
    public synchronized void finish(AsyncDispatcher dispatcher) throws ReflectiveOperationException {
      if(finished) return;
      finished = true;
      try {
        if(handler.isRecording()) {
          servlet.report(handler, description, dispatcher.getStatus(response), error, timedOut);
        }
      }
      finally {
        dispatcher.releaseState(request);
      }
    }
  }
}
