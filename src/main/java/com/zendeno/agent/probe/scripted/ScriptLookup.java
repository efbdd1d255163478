package com.zendeno.agent.probe.scripted;

import com.zendeno.agent.scripts.ProbeScript;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Finds the scripts of the scripted probes with the class loader of the woven class, loading each
 * script once.
 */
public class ScriptLookup {
    private final ClassLoader loader;
    private final Map<String, ProbeScript> scripts = new ConcurrentHashMap<>();

    public ScriptLookup(ClassLoader loader) {
        this.loader = loader;
    }

    /**
     * Null when the script can't be loaded; the failure is logged once.
     */
    public ProbeScript find(String scriptName, int listenerId) {
        if (scriptName == null) {
            return null;
        }
        ProbeScript script = scripts.computeIfAbsent(scriptName, name -> {
            Object loaded = ScriptedProbe.loadScript(name, loader);
            return loaded instanceof ProbeScript ? (ProbeScript) loaded : MISSING;
        });
        return script == MISSING ? null : script;
    }

    private static final ProbeScript MISSING = (context, callerClass, instance, arguments) -> null;
}
