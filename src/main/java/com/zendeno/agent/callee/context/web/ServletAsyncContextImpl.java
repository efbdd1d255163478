/*
 * Supplies the servlet operations that AsyncDispatcher needs, all through reflection on
 * javax.servlet types. These cover getting the request and response from an AsyncContext, reading
 * the status, binding state as a request attribute, registering listeners and reading AsyncEvent
 * data. The Method handles live in the nested Accessors class, which is initialized on the first
 * access to one of its fields. Each lookup there fails on its own and leaves only its field null.
 * The same setup defines the probe that wraps agent listeners as javax.servlet.AsyncListener
 * instances.
 */
package com.zendeno.agent.callee.context.web;

import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.async.servlet.AsyncDispatcher;
import com.zendeno.agent.probe.async.servlet.AsyncListener;
import com.zendeno.agent.probe.proxy.AsyncProbe;
import com.zendeno.agent.probe.proxy.Probe;
import com.zendeno.agent.probe.proxy.ProbeFactory;
import com.zendeno.agent.util.reflect.ReflectionUtil;

import java.lang.reflect.Method;

public class ServletAsyncContextImpl extends AsyncDispatcher {
    public static final ServletAsyncContextImpl INSTANCE = new ServletAsyncContextImpl();

    @Override
    protected Object getRequest(Object asyncContext) throws ReflectiveOperationException {
        return Accessors.getRequestGetter().invoke(asyncContext, ReflectionUtil.NO_ARGS);
    }

    @Override
    protected Object getResponse(Object asyncContext) throws ReflectiveOperationException {
        return Accessors.responseGetter.invoke(asyncContext, ReflectionUtil.NO_ARGS);
    }

    @Override
    protected int getStatus(Object response) throws ReflectiveOperationException {
        // unwrap response wrappers until an HttpServletResponse is reached
        while (!Accessors.statusGetter.getDeclaringClass().isInstance(response)) {
            // Each pass calls ServletResponseWrapper.getResponse. For example, a non-HTTP response
            // inside two plain wrappers takes two calls before the loop exits. A response that is
            // neither an HttpServletResponse nor a wrapper makes invoke throw
            // IllegalArgumentException; a null one makes it throw NullPointerException.
            response = Accessors.servletResponseGetter.invoke(response, ReflectionUtil.NO_ARGS);
        }
        // Unboxes the Integer from HttpServletResponse.getStatus.
        return (int)Accessors.statusGetter.invoke(response, ReflectionUtil.NO_ARGS);
    }

    @Override
    protected void bindState(Object request, Object state) throws ReflectiveOperationException {
        // Stores state under REQUEST_ATTRIBUTE; ServletRequest.setAttribute replaces any earlier
        // value with that name.
        Accessors.setAttributeMethod.invoke(request, AsyncDispatcher.REQUEST_ATTRIBUTE, state);
    }

    @Override
    protected void releaseState(Object request) throws ReflectiveOperationException {
        Accessors.removeAttributeMethod.invoke(request, AsyncDispatcher.REQUEST_ATTRIBUTE_PARAMETERS);
    }

    @Override
    protected void bindListener(Object asyncContext, Object listener) throws ReflectiveOperationException {
        // The listener must be a javax.servlet.AsyncListener, such as the probe from probeFor; any
        // other type makes invoke throw IllegalArgumentException.
        Accessors.addListenerMethod.invoke(asyncContext, listener);
    }

    @Override
    protected Object getAsyncContext(Object event) throws ReflectiveOperationException {
        return Accessors.asyncContextGetter.invoke(event, ReflectionUtil.NO_ARGS);
    }

    @Override
    protected Throwable getError(Object event) throws ReflectiveOperationException {
        return (Throwable)Accessors.throwableGetter.invoke(event, ReflectionUtil.NO_ARGS);
    }

    @Override
    protected AsyncProbe probeFor(AsyncListener listener) {
        // Creates a probe instance around the agent listener, passing null, the listener and this
        // dispatcher.
        return Accessors.listenerProbe.create(null, listener, this, 0);
    }

    /**
     * A separate class, so the servlet lookups run when one of its fields is first used rather
     * than when ServletAsyncContextImpl loads.
     */
    static class Accessors {
        /**
         * Static initializers run in text order, so these eight lookups finish before the
         * AsyncDispatcher.enable() call in the block below.
         */
        private static final Method requestGetter = findServletMethod("AsyncContext", "getRequest");
        private static final Method responseGetter = findServletMethod("AsyncContext", "getResponse");
        private static final Method servletResponseGetter = findServletMethod("ServletResponseWrapper", "getResponse");
        private static final Method statusGetter = findServletMethod("http.HttpServletResponse", "getStatus");
        private static final Method setAttributeMethod = findServletMethod("ServletRequest", "setAttribute", String.class, Object.class);
        private static final Method removeAttributeMethod = findServletMethod("ServletRequest", "removeAttribute", String.class);
        private static final Method asyncContextGetter = findServletMethod("AsyncEvent", "getAsyncContext");
        private static final Method throwableGetter = findServletMethod("AsyncEvent", "getThrowable");
        private static final Method addListenerMethod;
        private static final Probe listenerProbe;

        static {
            AsyncDispatcher.enable();
            Method pAddListenerMethod = null;
            Probe pListenerProbe = null;
            try {
                Class<?> listenerType = Class.forName("javax.servlet.AsyncListener");
                // Uses the AsyncListener type loaded just above; if that class cannot be loaded,
                // both this method and the probe stay null.
                pAddListenerMethod = ReflectionUtil.findMethod(Class.forName("javax.servlet.AsyncContext"), "addListener", listenerType).value;
                pListenerProbe = ProbeFactory.define(listenerType, "com/zendeno/agent/callee/ServletAsyncListener", true, ProbeFactory.Finality.FINAL, ProbeFactory.Finality.NONE, ProbeFactory.Finality.FINAL, true);
            } catch (Throwable t) {
                ProbeHandler.handleThrowable(t);
            }
            addListenerMethod = pAddListenerMethod;
            listenerProbe = pListenerProbe;
        }

        /**
         * className is appended to "javax.servlet.", so "http.HttpServletResponse" names
         * javax.servlet.http.HttpServletResponse. Each field fails on its own and is then null.
         */
        private static Method findServletMethod(String className, String methodName, Class<?>... parameters) {
            try {
                return ReflectionUtil.findMethod(Class.forName("javax.servlet." + className), methodName, parameters).value;
            } catch (Throwable t) {
                ProbeHandler.handleThrowable(t);
                return null;
            }
        }

        static Method getRequestGetter() {
            return requestGetter;
        }
    }
}
