package com.zendeno.agent.common.listeners;

/**
 * Listeners by the id of the method they listen to.
 */
public interface ListenerTable<T> {

    T get(int id);

    void put(int id, T listeners);
}
