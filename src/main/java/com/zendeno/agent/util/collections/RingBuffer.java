/*
 * Stores the newest values in a fixed long array: start marks the oldest kept value and size
 * counts the values kept.
 */
package com.zendeno.agent.util.collections;

/**
 * Keeps the last capacity values; adding to a full buffer drops the oldest.
 */
public class RingBuffer implements ValueBuffer {
    private final long[] values;
    private int start;
    private int size;

    public RingBuffer(int capacity) {
        values = new long[capacity];
    }

    @Override
    public void add(long value) {
        // With capacity 3, start 0 and size 3, adding writes index 0 over the oldest value and
        // moves start to 1; capacity must be above zero for the modulo.
        values[(start + size) % values.length] = value;
        if (size < values.length) {
            size++;
        } else {
            start = (start + 1) % values.length;
        }
    }

    @Override
    public long get(int i) {
        if (i < 0 || i >= size) {
            throw new IndexOutOfBoundsException(i);
        }
        return values[(start + i) % values.length];
    }

    @Override
    public int size() {
        return size;
    }

    @Override
    public void clear() {
        start = 0;
        size = 0;
    }
}
