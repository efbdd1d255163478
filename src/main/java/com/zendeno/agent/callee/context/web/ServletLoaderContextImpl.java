/*
 * Reads request data from a javax.servlet.http.HttpServletRequest through reflection on behalf of
 * AsyncCapability. This covers the servlet path, request URI, query string, headers and HTTP
 * method. The static block resolves all six methods in one try. servletAvailable becomes true only
 * when no step throws, and every reader checks that flag before it invokes. Readers turn errors
 * into null, except the HTTP method, which falls back to "GET". resolveScripts keeps a one-entry
 * cache of loaded resolver scripts.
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

public class ServletLoaderContextImpl extends AsyncCapability {
    public static final ServletLoaderContextImpl INSTANCE = new ServletLoaderContextImpl();

    /**
     * Assigned once below; if a step throws, it and every later lookup stay null.
     */
    private static final Method getServletPathMethod, getRequestUriMethod, getQueryStringMethod, getHeaderMethod, getMethodMethod, getAttributeMethod;
    private static final boolean servletAvailable;

    /**
     * Last arguments and result of resolveScripts, matched by reference.
     */
    private static String[] cachedPatterns;
    private static ResolutionType cachedConfig;
    private static RequestResolverScript[] cachedScripts;

    static {
        Method pGetServletPathMethod = null, pGetRequestUriMethod = null, pGetQueryStringMethod = null, pGetHeaderMethod = null, pGetMethodMethod = null, pGetAttributeMethod = null;
        boolean pServletAvailable = false;
        try {
            Class clazz = Class.forName("javax.servlet.http.HttpServletRequest");
            pGetServletPathMethod = ReflectionUtil.findMethod(clazz, "getServletPath").value;
            pGetRequestUriMethod = ReflectionUtil.findMethod(clazz, "getRequestURI").value;
            pGetQueryStringMethod = ReflectionUtil.findMethod(clazz, "getQueryString").value;
            pGetHeaderMethod = ReflectionUtil.findMethod(clazz, "getHeader", String.class).value;
            pGetMethodMethod = ReflectionUtil.findMethod(clazz, "getMethod").value;
            pGetAttributeMethod = ReflectionUtil.findMethod(clazz, "getAttribute", String.class).value;
            // Reached only when no step above threw, so a true flag means every lookup ran.
            pServletAvailable = true;
        } catch (Throwable t) {
            ProbeHandler.handleThrowable(t);
        }
        getServletPathMethod = pGetServletPathMethod;
        getRequestUriMethod = pGetRequestUriMethod;
        getQueryStringMethod = pGetQueryStringMethod;
        getHeaderMethod = pGetHeaderMethod;
        getMethodMethod = pGetMethodMethod;
        getAttributeMethod = pGetAttributeMethod;
        servletAvailable = pServletAvailable;
    }

    @Override
    public AsyncListener getCompletion(Object request) throws ReflectiveOperationException {
        // Reads the attribute keyed by REQUEST_ATTRIBUTE_PARAMETERS; null or any non-AsyncListener
        // value gives null. Reflection errors propagate to the caller.
        Object obj = getAttributeMethod.invoke(request, AsyncDispatcher.REQUEST_ATTRIBUTE_PARAMETERS);
        return (obj instanceof AsyncListener) ? (AsyncListener)obj : null;
    }

    @Override
    public boolean isAsyncEnabled() {
        return true;
    }

    @Override
    public boolean isAsyncSupported() {
        return false;
    }

    @Override
    public String getQueryString(Object request) {
        // Errors here and in getRequestPath go to ProbeHandler.handleThrowable before null is
        // returned. The header, URI and method readers return their fallback without that call.
        if (servletAvailable) {
            try {
                return (String)getQueryStringMethod.invoke(request, ReflectionUtil.NO_ARGS);
            } catch (Throwable t) {
                ProbeHandler.handleThrowable(t);
                return null;
            }
        } else {
            return null;
        }
    }

    @Override
    public String getHeaderValue(Object request, Object[] arguments) {
        if (servletAvailable) {
            try {
                // arguments is spread into getHeader(String), so it must hold exactly one String,
                // such as {"Host"}.
                return (String)getHeaderMethod.invoke(request, arguments);
            } catch (Throwable t) {
                return null;
            }
        } else {
            return null;
        }
    }

    @Override
    public String getHeaderValue(Object request, String name) {
        if (servletAvailable) {
            try {
                return (String)getHeaderMethod.invoke(request, name);
            } catch (Throwable t) {
                return null;
            }
        } else {
            return null;
        }
    }

    @Override
    public String getRequestPath(Object request) {
        if (servletAvailable) {
            try {
                return (String)getServletPathMethod.invoke(request, ReflectionUtil.NO_ARGS);
            } catch (Throwable t) {
                ProbeHandler.handleThrowable(t);
                return null;
            }
        } else {
            return null;
        }
    }

    @Override
    public String getRequestUri(Object request) {
        if (servletAvailable) {
            try {
                return (String)getRequestUriMethod.invoke(request, ReflectionUtil.NO_ARGS);
            } catch (Throwable t) {
                return null;
            }
        } else {
            return null;
        }
    }

    @Override
    public String getRequestMethod(Object request) {
        // Falls back to "GET" when the servlet API is unavailable or the call throws; a null from
        // getMethod is passed through as is.
        if (servletAvailable) {
            try {
                return (String)getMethodMethod.invoke(request, ReflectionUtil.NO_ARGS);
            } catch (Throwable t) {
                return "GET";
            }
        } else {
            return "GET";
        }
    }

    @Override
    public boolean isEnabled() {
        // True only when every HttpServletRequest lookup in the static block completed without
        // throwing.
        return servletAvailable;
    }

    @Override
    public synchronized RequestResolverScript[] resolveScripts(String[] scripts, ResolutionType config) {
        if (cachedPatterns == scripts && cachedConfig == config) {
            return cachedScripts;
        }
        RequestResolverScript[] result = ResolverScriptLoader.load(scripts, ServletLoaderContextImpl.class.getClassLoader());
        cachedPatterns = scripts;
        cachedConfig = config;
        cachedScripts = result;
        return result;
    }
}
