package com.zendeno.agent.util;

/**
 * A counter that callers advance with value++ to number what they create.
 */
public class IdCounter {
    public int value = 1;
}
