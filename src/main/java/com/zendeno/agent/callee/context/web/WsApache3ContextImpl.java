/*
 * Sets a request header on an Apache Commons HttpClient HttpMethod through reflection.
 * setRequestHeader(String, String) is resolved once when the class loads. If it cannot be found,
 * or the call throws, nothing happens.
 */
package com.zendeno.agent.callee.context.web;

import com.zendeno.agent.probe.async.servlet.WsContext;
import com.zendeno.agent.util.reflect.ReflectionUtil;

import java.lang.reflect.Method;

public class WsApache3ContextImpl implements WsContext.WsApacheContext {
    public static final WsApache3ContextImpl INSTANCE = new WsApache3ContextImpl();

    private static final Method setRequestHeaderMethod;

    static {
        Method pSetRequestHeaderMethod = null;
        try {
            pSetRequestHeaderMethod = ReflectionUtil.findMethod(Class.forName("org.apache.commons.httpclient.HttpMethod"), "setRequestHeader", String.class, String.class).value;
        } catch (Throwable t) {
            // setRequestHeaderMethod will be null
        }
        setRequestHeaderMethod = pSetRequestHeaderMethod;
    }

    @Override
    public void setRequestHeader(Object hm, String name, String value) {
        if (setRequestHeaderMethod != null) {
            try {
                // An hm that is not an HttpMethod makes invoke throw; that is swallowed here, so
                // the header is simply not set.
                setRequestHeaderMethod.invoke(hm, name, value);
            } catch (Throwable t) {
                // can't do anything
            }
        }
    }
}
