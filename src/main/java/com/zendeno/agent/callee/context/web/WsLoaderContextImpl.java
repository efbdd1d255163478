/*
 * Reads the qualified service name of a javax.xml.ws.Service through reflection. In the static
 * block, clazz is assigned inside the call, so the loaded class is kept even if the method lookup
 * then throws. getServiceName needs both the class and the method to be present.
 */
package com.zendeno.agent.callee.context.web;

import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.async.servlet.WsContext;
import com.zendeno.agent.util.reflect.ReflectionUtil;

import java.lang.reflect.Method;

public class WsLoaderContextImpl implements WsContext.WsContextProvider {
    public static final WsLoaderContextImpl INSTANCE = new WsLoaderContextImpl();

    private static final Class serviceClass;
    private static final Method getServiceNameMethod;

    static {
        Method pGetServiceNameMethod = null;
        Class clazz = null;
        try {
            pGetServiceNameMethod = ReflectionUtil.findMethod(clazz = Class.forName("javax.xml.ws.Service"), "getServiceName").value;
        } catch (Throwable t) {
            ProbeHandler.handleThrowable(t);
        }
        serviceClass = clazz;
        getServiceNameMethod = pGetServiceNameMethod;
    }

    @Override
    public Object getServiceName(Object service) {
        if (serviceClass != null && getServiceNameMethod != null) {
            // isInstance is false for null and for non-Service objects, so those return null
            // without any invoke.
            if (serviceClass.isInstance(service)) {
                try {
                    return getServiceNameMethod.invoke(service, ReflectionUtil.NO_ARGS);
                } catch (Throwable t) {
                    return null;
                }
            } else {
                return null;
            }
        } else {
            return null;
        }
    }
}
