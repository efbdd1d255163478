package com.zendeno.agent.codegen;

/**
 * The class that ProbeFactory is generating, handed to its listener with each generated method.
 */
public class GeneratorContext {
    public final String className;
    public final Class<?> type;

    public GeneratorContext(String className, Class<?> type) {
        this.className = className;
        this.type = type;
    }
}
