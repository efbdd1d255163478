/*
 * Returns the Packet of a JAX-WS Fiber by calling Fiber.getPacket through reflection, resolved
 * once at class load. A method that cannot be found, a call that throws or a non-Fiber argument
 * gives null.
 */
package com.zendeno.agent.callee.context.web;

import com.zendeno.agent.probe.async.servlet.WsContext;
import com.zendeno.agent.util.reflect.ReflectionUtil;

import java.lang.reflect.Method;

public class WsFiberContextImpl implements WsContext.WsFiberContext {
    public static final WsFiberContextImpl INSTANCE = new WsFiberContextImpl();

    private static final Method getPacketMethod;

    static {
        Method pGetPacketMethod = null;
        try {
            pGetPacketMethod = ReflectionUtil.findMethod(Class.forName("com.sun.xml.ws.api.pipe.Fiber"), "getPacket").value;
        } catch (Throwable t) {
            // getPacketMethod will be null
        }
        getPacketMethod = pGetPacketMethod;
    }

    @Override
    public Object getPacket(Object fiber) {
        if (getPacketMethod != null) {
            try {
                return getPacketMethod.invoke(fiber, ReflectionUtil.NO_ARGS);
            } catch (Throwable t) {
                return null;
            }
        } else {
            return null;
        }
    }
}
