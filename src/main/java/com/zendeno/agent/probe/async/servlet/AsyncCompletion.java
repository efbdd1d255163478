/*
 * Follows one async servlet request from listener registration to a single report and the release
 * of its references. A report needs both onComplete, which sets finished, and tryFinish, which
 * sets dispatched; they may arrive in either order, and whichever comes second calls completeOnce.
 * Release after that also needs endRequested and, when an error handler was added to the request,
 * that handler's callback through accept or onError. Volatile flags share this state across
 * threads, and the synchronized completeOnce and release each run their bodies once.
 */
package com.zendeno.agent.probe.async.servlet;

import com.zendeno.agent.ZendeNoThreadManager;
import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.context.ProbeContext;

import java.util.function.Consumer;

/**
 * Tracks an asynchronously continued servlet request until its completion is reported and the
 * registered listeners are released.
 */
public class AsyncCompletion extends ServletInterceptor.ServletErrorPayload implements AsyncListener, Consumer {
  /**
   * Call tree id given to deferred payloads whose id is still 0, here in tryFinish and in the
   * dispatcher's startAsync.
   */
  public static final int END_EVENT_ID = -2147483547;

  private final ProbeContext handler;
  private AsyncBridge bridge;
  private Object request;
  private Object response;
  private String description;
  private volatile Throwable error;
  private volatile boolean timedOut;
  private volatile boolean finished;
  private volatile boolean dispatched;
  private volatile boolean endRequested;
  private volatile boolean finishing;
  private volatile boolean listenerRegistered;
  private volatile boolean errorOccurred;
  private int statusCode;
  private boolean cleanedUp;
  private boolean handled;
  private boolean registered;

  public AsyncCompletion(ProbeContext handler, AsyncBridge bridge, Object request, Object response) {
    super(null);
    this.handler = handler;
    this.bridge = bridge;
    this.request = request;
    this.response = response;
  }

  public void start(String description) throws ReflectiveOperationException {
    this.description = description;
    // If addListener throws, registered stays false, so tryFinish later only keeps the status.
    bridge.addListener(request, this);
    registered = true;
  }

  /// AsyncListener

  @Override
  public synchronized void setError(Throwable error) {
    if(error != null && this.error == null) {
      this.error = error;
    }
  }

  @Override
  public void markTimedOut() {
    timedOut = true;
  }

  public synchronized void dispatch(AsyncDispatcher dispatcher, Object asyncContext) throws ReflectiveOperationException {
    // The handled flag limits binding to one call per instance.
    if(!handled) {
      dispatcher.bindAsync(this, asyncContext);
      handled = true;
    }
  }

  public void onComplete(Throwable error) throws ReflectiveOperationException {
    if(finished) return;

    // When there is an error, an error handler is also added, so release then waits for its
    // callback.
    statusCode = bridge.getStatus(response);
    if(error != null) {
      setError(error);
      registerListener();
    }
    finished = true;

    // The report is only written once the request has also been dispatched.
    if(dispatched) {
      completeOnce();
    }
  }

  public boolean tryFinish() throws ReflectiveOperationException {
    // A completion without a timeout ends here with false; a timed-out request is still
    // dispatched.
    if(finished && !timedOut) {
      return false;
    }
    // Without a registered listener nothing is reported: only the status is kept, and end is
    // requested so that finish can release directly.
    if(!registered) {
      statusCode = bridge.getStatus(response);
      endRequested = true;
      return false;
    }
    calculateTime(handler);
    setWaitingMicro(getTime(MICROSECONDS));
    setDeferred();
    if(getCallTreeId() == 0) {
      setCallTreeId(END_EVENT_ID);
    }
    ZendeNoThreadManager.restartAsyncTime(this);
    dispatched = true;
    // If onComplete ran first, this call completes; otherwise onComplete does so once it sees
    // dispatched.
    if(finished) {
      completeOnce();
    }
    return true;
  }

  private synchronized void completeOnce() throws ReflectiveOperationException {
    // The finishing flag blocks a second report and lets markDeferred and onError release once
    // canFinalize holds.
    if(finishing) return;
    finishing = true;
    try {
      if(handler.isRecording()) {
        report(handler, description, statusCode, error, timedOut);
      }
    } finally {
      // This runs in finally, so references are released even if reporting throws.
      if(canFinalize()) {
        finalizeAsync();
      }
    }
  }

  public void markDeferred() throws ReflectiveOperationException {
    endRequested = true;
    if(finishing && canFinalize()) {
      finalizeAsync();
    }
  }

  public void onError(Throwable error) {
    errorOccurred = true;
    if(finishing && canFinalize()) {
      try {
        finalizeAsync();
      } catch(Throwable t) {
        ProbeHandler.handleThrowable(t);
      }
    }
  }

  public void finish() throws ReflectiveOperationException {
    // With no error handler to wait for, release happens at once; finishing is still set
    // afterward, even when release throws.
    if(endRequested && !listenerRegistered) {
      try {
        release();
      } finally {
        finishing = true;
      }
      return;
    }
    finishing = true;
    if(canFinalize()) {
      finalizeAsync();
    }
  }

  public void markFinished() {
    finished = true;
    registerListener();
    endRequested = true;
  }

  public void complete() throws ReflectiveOperationException {
    finished = true;
    finishing = true;
    finalizeAsync();
  }

  public int getStatusCode() {
    return statusCode;
  }

  public Throwable getError() {
    return error;
  }

  private void registerListener() {
    try {
      // listenerRegistered is set only when adding succeeds, so a failed registration never makes
      // release wait for a callback.
      bridge.addErrorHandler(request, this);
      listenerRegistered = true;
    } catch(Throwable t) {
      ProbeHandler.handleThrowable(t);
    }
  }

  // Finalization waits for the end request and, if an error handler was registered, for its callback.
  private boolean canFinalize() {
    return endRequested && (!listenerRegistered || errorOccurred);
  }

  private synchronized void finalizeAsync() throws ReflectiveOperationException {
    release();
  }

  /**
   * The cleanedUp guard, checked under the lock, makes release idempotent when finish() and a
   * container thread's finalization race. The listener is removed only if it is still this
   * instance, so a newer listener on the same request survives. References are dropped even if
   * removal throws.
   */
  private synchronized void release() throws ReflectiveOperationException {
    if(!cleanedUp) {
      cleanedUp = true;
      try {
        if(registered && bridge.getCompletion(request) == this) {
          bridge.removeListener(request);
        }
      } finally {
        bridge = null;
        request = null;
        response = null;
        error = null;
        description = null;
      }
    }
  }

  @Override
  public void accept(Object t) {
    // Callback for the error handler added in registerListener.
    onError((Throwable)t);
  }
}
