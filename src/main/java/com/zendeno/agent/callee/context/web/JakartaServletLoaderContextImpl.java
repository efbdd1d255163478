/*
 * Reads request data from a jakarta.servlet HttpServletRequest (servlet path, URI, query string,
 * headers, method and the stored async listener) through Method handles resolved once in the
 * static block. The available flag is true only when every handle resolved, and each reader checks
 * it before invoking. resolveScripts loads request resolver scripts with this class's loader and
 * keeps the last result in a one-entry cache.
 */
package com.zendeno.agent.callee.context.web;

import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.async.servlet.AsyncCapability;
import com.zendeno.agent.probe.async.servlet.AsyncDispatcher;
import com.zendeno.agent.probe.async.servlet.AsyncListener;
import com.zendeno.agent.probe.async.servlet.ResolutionType;
import com.zendeno.agent.probe.async.servlet.ResolverScriptLoader;
import com.zendeno.agent.scripts.RequestResolverScript;
import com.zendeno.agent.util.reflect.ReflectionUtil;

import java.lang.reflect.Method;

public class JakartaServletLoaderContextImpl extends AsyncCapability {
    private static final Method getServletPathMethod;
    private static final Method getRequestUriMethod;
    private static final Method getQueryStringMethod;
    private static final Method getHeaderMethod;
    private static final Method getMethodMethod;
    private static final Method getAttributeMethod;

    /**
     * Set only after the last lookup succeeds, so a single missing method disables every reader
     * that checks it.
     */
    private static final boolean available;

    public static final JakartaServletLoaderContextImpl INSTANCE = new JakartaServletLoaderContextImpl();

    @Override
    public AsyncListener getCompletion(Object request) throws ReflectiveOperationException {
        // No available check happens here, and any attribute that is absent or not an
        // AsyncListener gives null.
        Object attribute = getAttributeMethod.invoke(request, AsyncDispatcher.REQUEST_ATTRIBUTE_PARAMETERS);
        return attribute instanceof AsyncListener ? (AsyncListener)attribute : null;
    }

    @Override
    public boolean isAsyncEnabled() {
        return true;
    }

    @Override
    public String getQueryString(Object request) {
        if (available) {
            try {
                // Unlike getHeaderValue, getRequestUri and getRequestMethod, a failure here is
                // reported before null is returned.
                return (String)getQueryStringMethod.invoke(request, ReflectionUtil.NO_ARGS);
            } catch (Throwable t) {
                ProbeHandler.handleThrowable(t);
            }
        }
        return null;
    }

    /**
     * args becomes the invoke argument array, so it must hold exactly one String. Failures here
     * are not reported and yield null, as in getRequestUri and getRequestMethod.
     */
    @Override
    public String getHeaderValue(Object request, Object[] args) {
        if (available) {
            try {
                return (String)getHeaderMethod.invoke(request, args);
            } catch (Throwable t) {
            }
        }
        return null;
    }

    @Override
    public String getHeaderValue(Object request, String name) {
        if (available) {
            try {
                // The name is passed as the single varargs argument to getHeader.
                return (String)getHeaderMethod.invoke(request, name);
            } catch (Throwable t) {
            }
        }
        return null;
    }

    @Override
    public String getRequestPath(Object request) {
        if (available) {
            try {
                // Returns the servlet path, not the full request URI that getRequestUri gives.
                return (String)getServletPathMethod.invoke(request, ReflectionUtil.NO_ARGS);
            } catch (Throwable t) {
                ProbeHandler.handleThrowable(t);
            }
        }
        return null;
    }
    
    @Override
    public String getRequestUri(Object request) {
        if (available) {
            try {
                return (String)getRequestUriMethod.invoke(request, ReflectionUtil.NO_ARGS);
            } catch (Throwable t) {
            }
        }
        return null;
    }

    @Override
    public String getRequestMethod(Object request) {
        if (available) {
            try {
                return (String)getMethodMethod.invoke(request, ReflectionUtil.NO_ARGS);
            } catch (Throwable t) {
            }
        }
        // "GET" is the default whenever the class is unavailable or the call fails, so callers
        // never get null here.
        return "GET";
    }

    @Override
    public boolean isEnabled() {
        return available;
    }

    /**
     * One cached entry shared by all callers; the synchronized method guards reads and updates of
     * these three fields.
     */
    private static String[] cachedPaths;
    private static ResolutionType cachedType;
    private static RequestResolverScript[] cachedScripts;

    @Override
    public synchronized RequestResolverScript[] resolveScripts(String[] scriptPaths, ResolutionType type) {
        // Matching is by array identity, not content: a new array with the same paths, or a
        // different type, reloads and replaces the cache.
        if (cachedPaths == scriptPaths && cachedType == type) {
            return cachedScripts;
        } else {
            RequestResolverScript[] scripts = ResolverScriptLoader.load(scriptPaths, JakartaServletLoaderContextImpl.class.getClassLoader());
            cachedPaths = scriptPaths;
            cachedType = type;
            cachedScripts = scripts;

            return scripts;
        }
    }

    static {
        // The locals stay null unless resolved, and available1 stays false on any failure.
        Method servletPath = null;
        Method requestUri = null;
        Method queryString = null;
        Method header = null;
        Method method = null;
        Method getAttribute = null;
        boolean available1 = false;

        try {
            Class<?> requestClass = Class.forName("jakarta.servlet.http.HttpServletRequest");
            servletPath = ReflectionUtil.findMethod(requestClass, "getServletPath").value;
            requestUri = ReflectionUtil.findMethod(requestClass, "getRequestURI").value;
            queryString = ReflectionUtil.findMethod(requestClass, "getQueryString").value;
            header = ReflectionUtil.findMethod(requestClass, "getHeader", String.class).value;
            method = ReflectionUtil.findMethod(requestClass, "getMethod").value;
            getAttribute = ReflectionUtil.findMethod(requestClass, "getAttribute", String.class).value;
            available1 = true;
        } catch (Throwable t) {
            ProbeHandler.handleThrowable(t);
        }
        getServletPathMethod = servletPath;
        getRequestUriMethod = requestUri;
        getQueryStringMethod = queryString;
        getHeaderMethod = header;
        getMethodMethod = method;
        getAttributeMethod = getAttribute;
        available = available1;
    }
}
