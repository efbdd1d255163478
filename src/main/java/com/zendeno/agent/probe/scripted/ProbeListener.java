package com.zendeno.agent.probe.scripted;

/**
 * Hears the calls of one woven method of a scripted probe.
 */
public interface ProbeListener {

    void methodEnter(Class callerClass, ScriptLookup lookup, Object instance, Object[] methodArgs, int methodId) throws Exception;

    void methodExit(Object result, Class callerClass, ScriptLookup lookup, int methodId) throws Exception;

    void methodException(Throwable ex, Class callerClass, ScriptLookup lookup, int methodId) throws Exception;

    void cleanup();
}
