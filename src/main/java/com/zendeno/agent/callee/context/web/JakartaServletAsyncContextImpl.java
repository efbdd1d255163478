/*
 * Adapts AsyncDispatcher to the jakarta.servlet API: each hook reads the request, response or
 * status of an async context, stores or removes a request attribute, adds a listener or reads an
 * async event, and does it through Method handles held in the nested Accessors class. Those
 * handles are resolved the first time any hook touches Accessors, and that same step calls
 * AsyncDispatcher.enable(). probeFor wraps an agent AsyncListener in a probe implementing
 * jakarta.servlet.AsyncListener, which bindListener can then register on the context.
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

public class JakartaServletAsyncContextImpl extends AsyncDispatcher {
    public static final JakartaServletAsyncContextImpl INSTANCE = new JakartaServletAsyncContextImpl();

    @Override
    protected Object getRequest(Object asyncContext) throws ReflectiveOperationException {
        // The first call to any hook initializes Accessors, running its lookups and
        // AsyncDispatcher.enable() once.
        return Accessors.getRequest().invoke(asyncContext, ReflectionUtil.NO_ARGS);
    }

    @Override
    protected Object getResponse(Object asyncContext) throws ReflectiveOperationException {
        return Accessors.responseMethod.invoke(asyncContext, ReflectionUtil.NO_ARGS);
    }

    @Override
    protected int getStatus(Object response) throws ReflectiveOperationException {
        // unwrap response wrappers until the status accessor applies
        while (!Accessors.statusMethod.getDeclaringClass().isInstance(response)) {
            response = Accessors.wrapperResponseMethod.invoke(response, ReflectionUtil.NO_ARGS);
        }
        // The unboxing cast relies on getStatus returning an int.
        return (Integer)Accessors.statusMethod.invoke(response, ReflectionUtil.NO_ARGS);
    }

    @Override
    protected void bindState(Object request, Object state) throws ReflectiveOperationException {
        Accessors.setAttributeMethod.invoke(request, REQUEST_ATTRIBUTE, state);
    }

    @Override
    protected void releaseState(Object request) throws ReflectiveOperationException {
        Accessors.removeAttributeMethod.invoke(request, REQUEST_ATTRIBUTE_PARAMETERS);
    }

    @Override
    protected void bindListener(Object asyncContext, Object listener) throws ReflectiveOperationException {
        Accessors.addListenerMethod.invoke(asyncContext, listener);
    }

    @Override
    protected Object getAsyncContext(Object event) throws ReflectiveOperationException {
        return Accessors.getAsyncContextMethod.invoke(event, ReflectionUtil.NO_ARGS);
    }

    @Override
    protected Throwable getError(Object event) throws ReflectiveOperationException {
        return (Throwable)Accessors.getThrowableMethod.invoke(event, ReflectionUtil.NO_ARGS);
    }

    @Override
    protected AsyncProbe probeFor(AsyncListener listener) {
        // The listener goes in the second position with this dispatcher in the third; with a null
        // probe, because its definition failed, this call throws.
        return Accessors.asyncListenerProbe.create(null, listener, this, 0);
    }

    /**
     * Holder class, so the reflective lookups wait until a hook is first used instead of running
     * when the outer class loads.
     */
    static class Accessors {
        /**
         * The class name is appended to "jakarta.servlet.", so "http.HttpServletResponse" names
         * jakarta.servlet.http.HttpServletResponse; a failed lookup is reported and stored as
         * null, and a later invoke through it throws NullPointerException.
         */
        private static Method lookup(String className, String methodName, Class<?>... argumentTypes) {
            try {
                return ReflectionUtil.findMethod(Class.forName("jakarta.servlet." + className), methodName, argumentTypes).value;
            } catch (Throwable t) {
                ProbeHandler.handleThrowable(t);
                return null;
            }
        }

        static Method getRequest() {
            return requestMethod;
        }

        private static final Method requestMethod = lookup("AsyncContext", "getRequest");
        private static final Method responseMethod = lookup("AsyncContext", "getResponse");
        private static final Method wrapperResponseMethod = lookup("ServletResponseWrapper", "getResponse");
        private static final Method statusMethod = lookup("http.HttpServletResponse", "getStatus");
        private static final Method setAttributeMethod = lookup("ServletRequest", "setAttribute", String.class, Object.class);
        private static final Method removeAttributeMethod = lookup("ServletRequest", "removeAttribute", String.class);
        private static final Method getAsyncContextMethod = lookup("AsyncEvent", "getAsyncContext");
        private static final Method getThrowableMethod = lookup("AsyncEvent", "getThrowable");

        private static final Method addListenerMethod;
        private static final Probe asyncListenerProbe;

        static {
            // Runs after the field initializers above and before the addListener lookup, so enable
            // happens even if every lookup fails.
            AsyncDispatcher.enable();
            Method method = null;
            Probe probe = null;
            try {
                Class<?> asyncListenerSuperclass = Class.forName("jakarta.servlet.AsyncListener");
                method = ReflectionUtil.findMethod(Class.forName("jakarta.servlet.AsyncContext"), "addListener", asyncListenerSuperclass).value;
                probe = ProbeFactory.define(asyncListenerSuperclass, "com/zendeno/agent/callee/JakartaServletAsyncListener", true, ProbeFactory.Finality.FINAL, ProbeFactory.Finality.NONE, ProbeFactory.Finality.FINAL, true);
            } catch (Throwable t) {
                ProbeHandler.handleThrowable(t);
            }
            addListenerMethod = method;
            asyncListenerProbe = probe;
        }
    }
}
