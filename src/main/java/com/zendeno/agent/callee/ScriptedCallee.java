/*
 * Dispatches woven method calls to the scripted probe listeners registered under a numeric method
 * id, carried as the definition's handler string. Each hook resolves the caller class and its
 * per-loader ScriptLookup, then calls every listener with the arguments, result or throwable.
 */
package com.zendeno.agent.callee;

import com.zendeno.agent.probe.scripted.ProbeListener;
import com.zendeno.agent.probe.scripted.ScriptLookup;
import com.zendeno.agent.probe.scripted.ScriptedProbe;
import com.zendeno.agent.triggers.TriggerLog;
import com.zendeno.agent.util.InterceptionDefinition;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Hands the woven methods of the scripted probes to the listeners that ScriptedProbe registered for
 * their method id, the definition's handler. Scripts are found with the woven class's loader.
 */
public class ScriptedCallee implements Callee {
    /**
     * Holds one ScriptLookup per class loader, built on first use. WeakHashMap is not thread-safe,
     * which is why lookup is synchronized.
     */
    private final Map<ClassLoader, ScriptLookup> lookups = new WeakHashMap<>();

    @Override
    public Object enter(InterceptionDefinition definition, Object self, Object[] args) {
        // self is the Class object for a static method, so listeners get a null instance there.
        Object instance = self instanceof Class ? null : self;
        each(definition, self, (listener, callerClass, lookup, methodId) -> listener.methodEnter(callerClass, lookup, instance, args, methodId));
        return null;
    }

    @Override
    public void exit(InterceptionDefinition definition, Object self, Object[] args, Object result) {
        each(definition, self, (listener, callerClass, lookup, methodId) -> listener.methodExit(result, callerClass, lookup, methodId));
    }

    @Override
    public void error(InterceptionDefinition definition, Object self, Object[] args, Throwable t) {
        each(definition, self, (listener, callerClass, lookup, methodId) -> listener.methodException(t, callerClass, lookup, methodId));
    }

    /**
     * Lets the lambdas throw checked exceptions, which each catches per listener.
     */
    private interface ListenerCall {
        void call(ProbeListener listener, Class<?> callerClass, ScriptLookup lookup, int methodId) throws Exception;
    }

    /**
     * Calls each listener of the method; a static method's hook gets its class in place of the
     * instance.
     */
    private void each(InterceptionDefinition definition, Object self, ListenerCall call) {
        Class<?> callerClass = self instanceof Class ? (Class<?>) self : self.getClass();
        ScriptLookup lookup = lookup(callerClass);
        // The handler must be a decimal int such as "42". Anything else throws
        // NumberFormatException before any listener runs.
        int methodId = Integer.parseInt(definition.getHandler());
        for (ProbeListener listener : ScriptedProbe.registry.getListeners(methodId)) {
            try {
                call.call(listener, callerClass, lookup, methodId);
            } catch (Exception e) {
                e.printStackTrace(TriggerLog.out);
            }
        }
    }

    private synchronized ScriptLookup lookup(Class<?> callerClass) {
        // Bootstrap classes report a null loader, so they share the system loader's lookup.
        ClassLoader loader = callerClass.getClassLoader() == null ? ClassLoader.getSystemClassLoader() : callerClass.getClassLoader();
        return lookups.computeIfAbsent(loader, ScriptLookup::new);
    }
}
