/*
 * Adapts Jetty's server Request and Response to the agent's AsyncBridge by calling Jetty methods
 * through reflection. The outer static block looks up the request readers (HTTP method, headers,
 * URI path and query) once. Each reader checks its Method for null and turns any thrown error into
 * an empty or null result. Attribute, status and completion-listener methods live in the nested
 * AsyncSupport class, and so does the Callback probe. Its static setup runs on the first use of
 * one of its fields and calls AsyncDispatcher.enable(). Resolver scripts are cached in static
 * fields under the instance lock.
 */
package com.zendeno.agent.callee.context.web;

import com.zendeno.agent.codegen.GeneratorContext;
import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.async.servlet.AsyncBridge;
import com.zendeno.agent.probe.async.servlet.AsyncCompletion;
import com.zendeno.agent.probe.async.servlet.AsyncDispatcher;
import com.zendeno.agent.probe.async.servlet.AsyncListener;
import com.zendeno.agent.probe.async.servlet.ResolutionType;
import com.zendeno.agent.probe.async.servlet.ResolverScriptLoader;
import com.zendeno.agent.probe.proxy.Probe;
import com.zendeno.agent.probe.proxy.ProbeFactory;
import com.zendeno.agent.scripts.RequestResolverScript;
import com.zendeno.agent.util.reflect.ReflectionUtil;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.function.Consumer;

public class JettyLoaderContextImpl extends AsyncBridge {
    /**
     * Single shared instance; all lookups and the script cache are static, so any other instance
     * would share them.
     */
    public static final JettyLoaderContextImpl INSTANCE = new JettyLoaderContextImpl();

    /**
     * Resolved once below and never reassigned; each is null if its own lookup, or an earlier step
     * in the same try, threw.
     */
    private static final Method requestMethod, requestHeaders, getHttpUri, getQuery, getPath;
    private static final Method headerGetter;

    /**
     * Last arguments and result of resolveScripts, compared by reference, so a new array with
     * equal contents still reloads.
     */
    private static String[] cachedPatterns;
    private static ResolutionType cachedConfig;
    private static RequestResolverScript[] cachedScripts;

    static {
        // Locals let each final field be assigned exactly once after the try, whichever step
        // failed.
        Method pRequestMethod = null, pRequestHeaders = null, pGetHttpUri = null, pGetQuery = null, pGetPath = null;
        Method pHeaderGetter = null;
        // Steps run in order, so a failure at the HttpURI class lookup leaves the three Request
        // methods set and the URI and header methods null.
        try {
            Class clazz = Class.forName("org.eclipse.jetty.server.Request");
            pRequestMethod = ReflectionUtil.findMethod(clazz, "getMethod").value;
            pRequestHeaders = ReflectionUtil.findMethod(clazz, "getHeaders").value;
            pGetHttpUri = ReflectionUtil.findMethod(clazz, "getHttpURI").value;
            clazz = Class.forName("org.eclipse.jetty.http.HttpURI");
            pGetQuery = ReflectionUtil.findMethod(clazz, "getQuery").value;
            pGetPath = ReflectionUtil.findMethod(clazz, "getPath").value;
            clazz = Class.forName("org.eclipse.jetty.http.HttpFields");
            pHeaderGetter = ReflectionUtil.findMethod(clazz, "get", String.class).value;
        } catch (Throwable t) {
            ProbeHandler.handleThrowable(t);
        }
        requestMethod = pRequestMethod;
        requestHeaders = pRequestHeaders;
        getHttpUri = pGetHttpUri;
        getQuery = pGetQuery;
        getPath = pGetPath;
        headerGetter = pHeaderGetter;
    }

    @Override
    public Object startAsync(Object response, AsyncCompletion completion) {
        // Wraps the response and completion in an instance of the Callback probe. The first call
        // here loads AsyncSupport and runs its static setup.
        return AsyncSupport.completionProbe.create(response, completion, null, 0);
    }

    @Override
    public int getStatus(Object response) throws ReflectiveOperationException {
        // The cast unboxes the Integer that the Jetty Response returns.
        return (int)AsyncSupport.getStatusMethod.invoke(response, ReflectionUtil.NO_ARGS);
    }

    @Override
    public AsyncListener getCompletion(Object request) throws ReflectiveOperationException {
        // Reads the attribute keyed by REQUEST_ATTRIBUTE_PARAMETERS; null or a value of any other
        // type yields null. Reflection errors propagate.
        Object obj = AsyncSupport.getAttributeMethod.invoke(request, AsyncDispatcher.REQUEST_ATTRIBUTE_PARAMETERS);
        return (obj instanceof AsyncListener) ? (AsyncListener)obj : null;
    }

    @Override
    public void addListener(Object request, AsyncListener listener) throws ReflectiveOperationException {
        // Stores the listener on the Jetty Request under REQUEST_ATTRIBUTE.
        AsyncSupport.setAttributeMethod.invoke(request, AsyncDispatcher.REQUEST_ATTRIBUTE, listener);
    }

    @Override
    public void removeListener(Object request) throws ReflectiveOperationException {
        AsyncSupport.removeAttributeMethod.invoke(request, AsyncDispatcher.REQUEST_ATTRIBUTE_PARAMETERS);
    }

    @Override
    public void addErrorHandler(Object request, Consumer<Throwable> consumer) throws ReflectiveOperationException {
        // Request.addCompletionListener is static, the request is passed as first argument
        AsyncSupport.addCompletionListenerMethod.invoke(null, request, consumer);
    }

    @Override
    public String getRequestMethod(Object request) {
        // Never returns null: a missing Method, a null result or any thrown error all give the
        // empty string.
        if (requestMethod != null) {
            try {
                String ret = (String)requestMethod.invoke(request);
                if (ret == null) {
                    return "";
                } else {
                    return ret;
                }
            } catch (Throwable t) {
                return "";
            }
        } else {
            return "";
        }
    }

    /**
     * Shared by getQueryString and getRequestUri. A failed getHttpURI lookup returns null, which
     * callers treat like a request with no URI; exceptions go to the caller's catch.
     */
    private Object getHttpUri(Object request) throws InvocationTargetException, IllegalAccessException {
        if (getHttpUri != null) {
            return getHttpUri.invoke(request);
        } else {
            return null;
        }
    }

    @Override
    public String getQueryString(Object request) {
        // Two-step chain: Request.getHttpURI, then HttpURI.getQuery on its result. A null at
        // either step or any error gives null.
        if (getQuery != null) {
            try {
                Object httpUri = getHttpUri(request);
                if (httpUri == null) {
                    return null;
                } else {
                    return (String)getQuery.invoke(httpUri);
                }
            } catch (Throwable t) {
                return null;
            }
        } else {
            return null;
        }
    }

    @Override
    public String getRequestUri(Object request) {
        // Same chain as getQueryString but ends in HttpURI.getPath, so the result is the path
        // without the query.
        if (getPath != null) {
            try {
                Object httpUri = getHttpUri(request);
                if (httpUri == null) {
                    return null;
                } else {
                    return (String)getPath.invoke(httpUri);
                }
            } catch (Throwable t) {
                return null;
            }
        } else {
            return null;
        }
    }

    @Override
    public String getHeaderValue(Object request, Object[] arguments) {
        // Fetches the request's HttpFields, then spreads arguments into HttpFields.get(String), so
        // the array must hold exactly one String, such as {"Host"}.
        if (requestHeaders != null) {
            try {
                Object headers = requestHeaders.invoke(request);
                if (headers == null) {
                    return null;
                } else {
                    return (String)headerGetter.invoke(headers, arguments);
                }
            } catch (Throwable t) {
                return null;
            }
        } else {
            return null;
        }
    }

    @Override
    public String getHeaderValue(Object request, String name) {
        // Same two steps as the array form, with name passed as the single argument.
        if (requestHeaders != null) {
            try {
                Object headers = requestHeaders.invoke(request);
                if (headers == null) {
                    return null;
                } else {
                    return (String)headerGetter.invoke(headers, name);
                }
            } catch (Throwable t) {
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Synchronized so the three cache fields change together. A hit needs the very same scripts
     * array and config as the last call. Only one pair is kept, so alternating between two arrays
     * reloads every time. Scripts load with this class's loader.
     */
    @Override
    public synchronized RequestResolverScript[] resolveScripts(String[] scripts, ResolutionType config) {
        if (cachedPatterns == scripts && cachedConfig == config) {
            return cachedScripts;
        }
        RequestResolverScript[] result = ResolverScriptLoader.load(scripts, JettyLoaderContextImpl.class.getClassLoader());
        cachedPatterns = scripts;
        cachedConfig = config;
        cachedScripts = result;
        return result;
    }

    @Override
    public boolean isAsyncSupported() {
        return false;
    }

    @Override
    public boolean isCallbackSupported() {
        return false;
    }

    /**
     * Passed to ProbeFactory.define to choose which Callback methods the probe generates.
     */
    static class AsyncSupport implements ProbeFactory.Listener {
        /**
         * Null for any lookup that threw, and for every later lookup in the same try.
         */
        private static final Method getAttributeMethod, setAttributeMethod, removeAttributeMethod, getStatusMethod, addCompletionListenerMethod;
        private static final Probe completionProbe;

        static {
            // Called before the try, so the dispatcher is enabled even when the Jetty classes
            // cannot be loaded.
            AsyncDispatcher.enable();
            Method pGetAttributeMethod = null, pSetAttributeMethod = null, pRemoveAttributeMethod = null;
            Method pGetStatusMethod = null, pAddCompletionListenerMethod = null;
            Probe pCompletionProbe = null;
            try {
                Class clazz = Class.forName("org.eclipse.jetty.server.Request");
                pGetAttributeMethod = ReflectionUtil.findMethod(clazz, "getAttribute", String.class).value;
                pSetAttributeMethod = ReflectionUtil.findMethod(clazz, "setAttribute", String.class, Object.class).value;
                pRemoveAttributeMethod = ReflectionUtil.findMethod(clazz, "removeAttribute", String.class).value;
                clazz = Class.forName("org.eclipse.jetty.server.Response");
                pGetStatusMethod = ReflectionUtil.findMethod(clazz, "getStatus").value;
                // Request is loaded again because clazz held Response. Arguments are evaluated
                // left to right, so the assignment sets clazz before it is read as the first
                // parameter type, matching the static addCompletionListener(Request, Consumer).
                pAddCompletionListenerMethod = ReflectionUtil.findMethod(clazz = Class.forName("org.eclipse.jetty.server.Request"), "addCompletionListener", clazz, Consumer.class).value;

                clazz = Class.forName("org.eclipse.jetty.util.Callback");
                // Defines the JettyCallback probe over Jetty's Callback. The new AsyncSupport
                // passed last is consulted through shouldGenerate to pick the methods.
                pCompletionProbe = ProbeFactory.define(clazz, "com/zendeno/agent/callee/JettyCallback", false, ProbeFactory.Finality.NONE, ProbeFactory.Finality.NONE, ProbeFactory.Finality.FINAL, true, new AsyncSupport());
            } catch (Throwable t) {
                ProbeHandler.handleThrowable(t);
            }
            getAttributeMethod = pGetAttributeMethod;
            setAttributeMethod = pSetAttributeMethod;
            removeAttributeMethod = pRemoveAttributeMethod;
            getStatusMethod = pGetStatusMethod;
            addCompletionListenerMethod = pAddCompletionListenerMethod;
            completionProbe = pCompletionProbe;
        }

        @Override
        public boolean shouldGenerate(Method method) {
            // The name test excludes every overload of completeWith; all other Callback methods
            // are generated.
            return !method.getName().equals("completeWith");
        }

        @Override
        public void onMethodGenerated(Method method, String recorderDescriptor, GeneratorContext context) {

        }
    }
}
