package com.zendeno.agent.probe;

import com.zendeno.agent.triggers.nanoxml.XMLElement;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * A probe's options, read from its element in the config file or from a map of strings, and
 * written back to such a map with the defaults left out. Options with resolver scripts name the
 * script classes in an attribute a resolver key, separated by commas.
 */
public class ProbeOptions {
    private final Map<String, String[]> resolverScripts = new HashMap<>();

    public void read(XMLElement xml) throws IOException {
        for (String key : getResolverKeys()) {
            String scripts = xml.getStringAttribute(key, "").trim();
            resolverScripts.put(key, scripts.isEmpty() ? new String[0] : scripts.split("\\s*,\\s*"));
        }
    }

    public void readFromMap(Object map) {
    }

    public void writeToMap(Object map) {
    }

    /**
     * The class names of the resolver scripts under that key; none when the config names none.
     */
    public String[] getResolverScripts(String key) {
        return resolverScripts.getOrDefault(key, new String[0]);
    }

    public String[] getResolverKeys() {
        return new String[0];
    }

    public String[] getParameterTypes(String resolverName) {
        return null;
    }

    public String[] getParameterNames(String resolverName) {
        return null;
    }

    public Class getResultType(String resolverName) {
        return null;
    }

    public Class getScriptType(String resolverName) {
        return null;
    }

    public String getResolverDescription(String resolverName) {
        return null;
    }

    public boolean isResolverEnabled(String resolverName) {
        return true;
    }

    /**
     * Called with each compiled resolver script's class file.
     */
    public void processCompiledScript(String resolverName, String fileNameRoot, File targetDirectory) throws IOException {
    }

    /**
     * Options of the same class with equal values are equal.
     */
    @Override
    public boolean equals(Object o) {
        return o != null && o.getClass() == getClass() && equalValues((ProbeOptions) o);
    }

    @Override
    public int hashCode() {
        return getClass().hashCode();
    }

    protected boolean equalValues(ProbeOptions options) {
        return true;
    }

    protected static boolean getBoolean(Object map, String key, boolean defaultValue) {
        String value = getString(map, key, null);
        return value == null ? defaultValue : Boolean.parseBoolean(value);
    }

    protected static String getString(Object map, String key, String defaultValue) {
        Object value = ((Map<?, ?>) map).get(key);
        return value == null ? defaultValue : value.toString();
    }

    /**
     * Puts the value unless it is the default.
     */
    protected static void putBoolean(Object map, String key, boolean value, boolean defaultValue) {
        if (value != defaultValue) {
            putString(map, key, String.valueOf(value), null);
        }
    }

    @SuppressWarnings("unchecked")
    protected static void putString(Object map, String key, String value, String defaultValue) {
        if (value != null && !value.equals(defaultValue)) {
            ((Map<String, String>) map).put(key, value);
        }
    }
}
