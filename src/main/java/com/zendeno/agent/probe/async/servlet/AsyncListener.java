package com.zendeno.agent.probe.async.servlet;

/**
 * Hears how an async request ends.
 */
public interface AsyncListener {
  void setError(Throwable error);

  void markTimedOut();
}
