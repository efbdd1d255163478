package com.zendeno.agent.util.collections;

/**
 * A bounded buffer of long values.
 */
public interface ValueBuffer {

    void add(long value);

    /**
     * The i-th kept value, oldest first.
     */
    long get(int i);

    int size();

    void clear();
}
