package com.zendeno.agent.util;

import com.zendeno.agent.probe.structures.MethodSignature;

/**
 * One method to weave: a class or interface ("/" or "." separated, "A|-p" excludes the classes of
 * package p and its subpackages), the method's name and descriptor, the flags as given, the handler that the probe's
 * callee maps to probe calls, the arguments passed to it and the argument its enter hook replaces.
 */
public class InterceptionDefinition {
    private final String className;
    private final String methodName;
    private final String descriptor;
    private final long flags;
    private String handler;
    private int[] argumentIndexes = new int[0];
    private int replacedArgument = -1;
    private ServletFlavor flavor;
    private MethodSignature[] callingMethods;

    public InterceptionDefinition(String className, String methodName, String descriptor, long flags) {
        this.className = className;
        this.methodName = methodName;
        this.descriptor = descriptor;
        this.flags = flags;
    }

    public InterceptionDefinition handler(String handler) {
        this.handler = handler;
        return this;
    }

    public InterceptionDefinition withKind(String handler) {
        return handler(handler);
    }

    public InterceptionDefinition callbackName(String handler) {
        return handler(handler);
    }

    /**
     * The indexes of the arguments that the hooks get; null passes all of them.
     */
    public InterceptionDefinition argumentIndexes(int[] argumentIndexes) {
        this.argumentIndexes = argumentIndexes;
        return this;
    }

    public InterceptionDefinition withParameterIndices(int[] argumentIndexes) {
        return argumentIndexes(argumentIndexes);
    }

    public InterceptionDefinition passedArguments(int[] argumentIndexes) {
        return argumentIndexes(argumentIndexes);
    }

    public InterceptionDefinition flavor(ServletFlavor flavor) {
        this.flavor = flavor;
        return this;
    }

    public InterceptionDefinition withFlavor(ServletFlavor flavor) {
        return flavor(flavor);
    }

    public InterceptionDefinition replacedArgument(int replacedArgument) {
        this.replacedArgument = replacedArgument;
        return this;
    }

    public InterceptionDefinition callingMethods(MethodSignature[] callingMethods) {
        this.callingMethods = callingMethods;
        return this;
    }

    public String getClassName() {
        return className;
    }

    public String getMethodName() {
        return methodName;
    }

    public String getDescriptor() {
        return descriptor;
    }

    public long getFlags() {
        return flags;
    }

    public String getHandler() {
        return handler;
    }

    public int[] getArgumentIndexes() {
        return argumentIndexes;
    }

    public int getReplacedArgument() {
        return replacedArgument;
    }

    public ServletFlavor getFlavor() {
        return flavor;
    }

    public MethodSignature[] getCallingMethods() {
        return callingMethods;
    }
}
