/*
 * Keeps, per method id, the listeners of woven scripted-probe methods: addListener builds a table
 * by appending, register publishes it, and getListeners reads whichever table was published last.
 */
package com.zendeno.agent.probe.scripted;

import com.zendeno.agent.common.listeners.ListenerTable;

import java.util.Arrays;

/**
 * The listeners of the scripted probes' woven methods, by method id.
 */
public class ProbeRegistry {
    private static final ProbeListener[] NONE = new ProbeListener[0];

    private volatile ListenerTable<ProbeListener[]> table;

    public static void addListener(ListenerTable<ProbeListener[]> table, int methodId, ProbeListener listener) {
        ProbeListener[] listeners = table.get(methodId);
        // A new array one slot longer is made instead of changing the stored one, so arrays
        // already handed out by getListeners stay as they were.
        listeners = listeners == null ? new ProbeListener[1] : Arrays.copyOf(listeners, listeners.length + 1);
        listeners[listeners.length - 1] = listener;
        table.put(methodId, listeners);
    }

    public void register(ListenerTable<ProbeListener[]> table) {
        this.table = table;
    }

    public ProbeListener[] getListeners(int methodId) {
        ListenerTable<ProbeListener[]> current = table;
        ProbeListener[] listeners = current == null ? null : current.get(methodId);
        return listeners == null ? NONE : listeners;
    }
}
