/*
 * Reads Axis2 client internals through reflection. It gets the AxisOperation held by an
 * OperationClient, that operation's name, the name of its AxisService, and the enclosing client of
 * a non-blocking invocation worker. Four separate try blocks in the static setup each fill only
 * their own handles. A class that cannot be loaded therefore leaves null only in the accessors
 * that depend on it. Every accessor returns null when its handle is null, when the call throws or
 * when an intermediate value is null.
 */
package com.zendeno.agent.callee.context.web;

import com.zendeno.agent.probe.async.servlet.WsContext;
import com.zendeno.agent.util.reflect.ReflectionUtil;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class WsAxisContextImpl implements WsContext.WsAxisContext {
    public static final WsAxisContextImpl INSTANCE = new WsAxisContextImpl();

    private static final Field axisOpField, workerOuterField;
    private static final Method getNameMethod, getAxisServiceMethod, getServiceNameMethod;

    static {
        Field pAxisOpField = null;
        try {
            pAxisOpField = ReflectionUtil.findField(Class.forName("org.apache.axis2.client.OperationClient"), "axisOp").value;
        } catch (Throwable t) {
            // axisOpField will be null
        }
        axisOpField = pAxisOpField;
        Method pGetNameMethod = null, pGetAxisServiceMethod = null;
        try {
            Class<?> clazz = Class.forName("org.apache.axis2.description.AxisOperation");
            pGetNameMethod = ReflectionUtil.findMethod(clazz, "getName").value;
            pGetAxisServiceMethod = ReflectionUtil.findMethod(clazz, "getAxisService").value;
        } catch (Throwable t) {
            // getNameMethod and getAxisServiceMethod will be null
        }
        getNameMethod = pGetNameMethod;
        getAxisServiceMethod = pGetAxisServiceMethod;
        Method pGetServiceNameMethod = null;
        try {
            pGetServiceNameMethod = ReflectionUtil.findMethod(Class.forName("org.apache.axis2.description.AxisService"), "getName").value;
        } catch (Throwable t) {
            // getServiceNameMethod will be null
        }
        getServiceNameMethod = pGetServiceNameMethod;
        Field pWorkerOuterField = null;
        try {
            // this$0 holds a non-static inner class's reference to its enclosing instance, here
            // the OutInAxisOperationClient that owns the worker.
            pWorkerOuterField = ReflectionUtil.findField(Class.forName("org.apache.axis2.description.OutInAxisOperationClient$NonBlockingInvocationWorker"), "this$0").value;
        } catch (Throwable t) {
            // workerOuterField will be null
        }
        workerOuterField = pWorkerOuterField;
    }

    @Override
    public Object getAxisOperation(Object oc) {
        if (axisOpField != null) {
            try {
                // Field.get on an object of another class throws IllegalArgumentException, caught
                // below, so a non-OperationClient yields null.
                return axisOpField.get(oc);
            } catch (Throwable t) {
                return null;
            }
        } else {
            return null;
        }
    }

    @Override
    public Object getOperationName(Object axisOp) {
        if (getNameMethod != null) {
            try {
                return getNameMethod.invoke(axisOp, ReflectionUtil.NO_ARGS);
            } catch (Throwable t) {
                return null;
            }
        } else {
            return null;
        }
    }

    @Override
    public Object getServiceName(Object axisOp) {
        // Needs both handles: AxisOperation.getAxisService, then AxisService.getName on the
        // result. An operation with no service gives null.
        if (getAxisServiceMethod != null && getServiceNameMethod != null) {
            try {
                Object axisService = getAxisServiceMethod.invoke(axisOp, ReflectionUtil.NO_ARGS);
                if (axisService == null) {
                    return null;
                } else {
                    return getServiceNameMethod.invoke(axisService, ReflectionUtil.NO_ARGS);
                }
            } catch (Throwable t) {
                return null;
            }
        } else {
            return null;
        }
    }

    @Override
    public Object getOuterInvoker(Object invoker) {
        if (workerOuterField != null) {
            try {
                // Returns the enclosing client object; an invoker of another type makes Field.get
                // throw, which yields null.
                return workerOuterField.get(invoker);
            } catch (Throwable t) {
                return null;
            }
        } else {
            return null;
        }
    }
}
