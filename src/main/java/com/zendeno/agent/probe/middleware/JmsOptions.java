/*
 * Holds the JMS probe's options and moves them between XML, a map and comparisons. Both switches
 * start true and the script class starts null. read and readFromMap fall back to the values
 * already held when an attribute is missing, so a later read keeps what an earlier one set.
 * writeToMap hands each value to the base class's put helpers together with its default.
 */
package com.zendeno.agent.probe.middleware;

import com.zendeno.agent.probe.ProbeOptions;
import com.zendeno.agent.probe.scripted.ScriptedProbe;
import com.zendeno.agent.scripts.JmsScript;
import com.zendeno.agent.triggers.nanoxml.XMLElement;

import java.io.IOException;
import java.util.Objects;

/**
 * Options of the JMS probe: whether synchronous receives and listener calls are recorded, and the
 * class of the JmsScript that describes the messages.
 */
public class JmsOptions extends ProbeOptions {

    private static final String RECEIVE_ENABLED_ATTR = "receiveEnabled";
    private static final String LISTENER_ENABLED_ATTR = "listenerEnabled";
    private static final String SCRIPT_ATTR = "script";
    private static final boolean DEFAULT_RECEIVE_ENABLED = true;
    private static final boolean DEFAULT_LISTENER_ENABLED = true;
    private boolean receiveEnabled = DEFAULT_RECEIVE_ENABLED;
    private boolean listenerEnabled = DEFAULT_LISTENER_ENABLED;
    private String scriptClass;

    public boolean isReceiveEnabled() {
        return receiveEnabled;
    }

    public boolean isListenerEnabled() {
        return listenerEnabled;
    }

    /**
     * The script named by the options, loaded with the system class loader; null when none is
     * named or it can't be loaded.
     */
    public JmsScript getScript() {
        // Loads the class again on each call, since nothing is cached. An unnamed class, one that
        // can't be loaded, and one that is not a JmsScript all give null.
        Object script = ScriptedProbe.loadScript(scriptClass, ClassLoader.getSystemClassLoader());
        return script instanceof JmsScript ? (JmsScript) script : null;
    }

    @Override
    public void read(XMLElement xmlElement) throws IOException {
        // Base options are read first; each JMS attribute then defaults to its current value
        // rather than its constant default.
        super.read(xmlElement);
        receiveEnabled = xmlElement.getBooleanAttribute(RECEIVE_ENABLED_ATTR, receiveEnabled);
        listenerEnabled = xmlElement.getBooleanAttribute(LISTENER_ENABLED_ATTR, listenerEnabled);
        scriptClass = xmlElement.getStringAttribute(SCRIPT_ATTR, scriptClass);
    }

    @Override
    public void readFromMap(Object map) {
        receiveEnabled = getBoolean(map, RECEIVE_ENABLED_ATTR, receiveEnabled);
        listenerEnabled = getBoolean(map, LISTENER_ENABLED_ATTR, listenerEnabled);
        scriptClass = getString(map, SCRIPT_ATTR, scriptClass);
    }

    @Override
    public void writeToMap(Object map) {
        putBoolean(map, RECEIVE_ENABLED_ATTR, receiveEnabled, DEFAULT_RECEIVE_ENABLED);
        putBoolean(map, LISTENER_ENABLED_ATTR, listenerEnabled, DEFAULT_LISTENER_ENABLED);
        putString(map, SCRIPT_ATTR, scriptClass, null);
    }

    @Override
    protected boolean equalValues(ProbeOptions options) {
        // The cast holds only for JmsOptions. Objects.equals lets two null script classes count as
        // equal.
        JmsOptions that = (JmsOptions) options;
        return receiveEnabled == that.receiveEnabled && listenerEnabled == that.listenerEnabled
                && Objects.equals(scriptClass, that.scriptClass);
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields that equalValues compares, so options that compare equal
        // also hash alike.
        return Objects.hash(receiveEnabled, listenerEnabled, scriptClass);
    }
}
