package com.zendeno.agent.scripting;

import java.util.ArrayList;
import java.util.List;

/**
 * Numbers the methods that scripted probes weave. The same class, name and signature give the
 * same id, so several probes may listen to one method.
 */
public class MethodKinds {
    private static final List<String> keys = new ArrayList<>();
    private static final List<MethodSpec> specs = new ArrayList<>();

    /**
     * The method's id, from 1; 0 when the element names no class or method.
     */
    public static synchronized int resolve(MethodSpec spec) {
        if (spec.getClassName() == null || spec.getMethodName() == null) {
            return 0;
        }
        String key = spec.getClassName() + "." + spec.getMethodName() + spec.getSignature();
        int index = keys.indexOf(key);
        if (index < 0) {
            keys.add(key);
            specs.add(spec);
            index = keys.size() - 1;
        }
        return index + 1;
    }

    /**
     * The methods to weave; the one at index i has the id i + 1.
     */
    public static synchronized List<MethodSpec> getSpecs() {
        return new ArrayList<>(specs);
    }
}
