package com.zendeno.agent.probe.context;

/**
 * The class that woven code calls. The start puts it on the bootstrap class path, so classes of
 * every loader, the JDK's own included, can reach it; the weaver installs the one instance that
 * hands each call on to its probe.
 */
public abstract class ProbeHook {
    public static volatile ProbeHook hook;

    /**
     * Returns the value that replaces the definition's replaced argument, if it has one.
     */
    public static Object enter(int definitionId, Object self, Object[] args) {
        ProbeHook h = hook;
        return h == null ? null : h.onEnter(definitionId, self, args);
    }

    /**
     * The result comes first, so woven code calls this with the returned value that it keeps.
     */
    public static void exit(Object result, int definitionId, Object self, Object[] args) {
        ProbeHook h = hook;
        if (h != null) {
            h.onExit(definitionId, self, args, result);
        }
    }

    public static void error(Throwable t, int definitionId, Object self, Object[] args) {
        ProbeHook h = hook;
        if (h != null) {
            h.onError(definitionId, self, args, t);
        }
    }

    protected abstract Object onEnter(int definitionId, Object self, Object[] args);

    protected abstract void onExit(int definitionId, Object self, Object[] args, Object result);

    protected abstract void onError(int definitionId, Object self, Object[] args, Throwable t);
}
