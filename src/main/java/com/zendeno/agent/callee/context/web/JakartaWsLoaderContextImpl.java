/*
 * Reads the service name from a jakarta.xml.ws.Service by reflection, returning it as an Object
 * without conversion, or null when the class or method could not be resolved, the argument is not
 * a Service, or the call fails.
 */
package com.zendeno.agent.callee.context.web;

import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.async.servlet.WsContext.WsContextProvider;
import com.zendeno.agent.util.reflect.ReflectionUtil;

import java.lang.reflect.Method;

public class JakartaWsLoaderContextImpl implements WsContextProvider {
    private static final Class serviceClass;
    private static final Method getServiceNameMethod;

    public static final JakartaWsLoaderContextImpl INSTANCE = new JakartaWsLoaderContextImpl();

    @Override
    public Object getServiceName(Object service) {
        // An argument that is null or not a Service skips the call, and failures are dropped
        // silently.
        if (serviceClass != null && getServiceNameMethod != null && serviceClass.isInstance(service)) {
            try {
                return getServiceNameMethod.invoke(service, ReflectionUtil.NO_ARGS);
            } catch (Throwable t) {}
        }
        return null;
    }

    static {
        Class cls = null;
        Method method = null;
        try {
            cls = Class.forName("jakarta.xml.ws.Service");
            method = ReflectionUtil.findMethod(cls, "getServiceName").value;
        } catch (Throwable t) {
            ProbeHandler.handleThrowable(t);
        }
        serviceClass = cls;
        getServiceNameMethod = method;
    }
}
