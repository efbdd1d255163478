/*
 * Stores listeners in a ConcurrentHashMap. get returns null for an unregistered id, and put
 * replaces earlier listeners.
 */
package com.zendeno.agent.common.listeners;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ListenerTableImpl<T> implements ListenerTable<T> {
    private final Map<Integer, T> listeners = new ConcurrentHashMap<>();

    @Override
    public T get(int id) {
        return listeners.get(id);
    }

    @Override
    public void put(int id, T listeners) {
        this.listeners.put(id, listeners);
    }
}
