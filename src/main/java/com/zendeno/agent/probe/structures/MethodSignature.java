/*
 * Holds a method's name with its JVM descriptor, as in viaCaller with
 * (Ljava/lang/CharSequence;)Ljava/lang/CharSequence;, which names a calling method.
 */
package com.zendeno.agent.probe.structures;

/**
 * A method's name and JVM descriptor.
 */
public class MethodSignature {
    private final String name;
    private final String descriptor;

    public MethodSignature(String name, String descriptor) {
        this.name = name;
        this.descriptor = descriptor;
    }

    public String getName() {
        return name;
    }

    public String getDescriptor() {
        return descriptor;
    }
}
