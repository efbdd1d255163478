package com.zendeno.agent.probe.async.servlet;

/**
 * Web-service accessors, reached by reflection. Each returns null where its class or member is
 * missing.
 */
public interface WsContext {
  interface WsContextProvider {
    Object getServiceName(Object service);
  }

  interface WsAxisContext {
    Object getAxisOperation(Object operationClient);

    Object getOperationName(Object axisOperation);

    Object getServiceName(Object axisOperation);

    Object getOuterInvoker(Object invoker);
  }

  interface WsApacheContext {
    void setRequestHeader(Object httpMethod, String name, String value);
  }

  interface WsFiberContext {
    Object getPacket(Object fiber);
  }
}
