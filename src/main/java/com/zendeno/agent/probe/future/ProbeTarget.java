/*
 * Annotation naming a probe target, with optional kinds, limit and enabled flag.
 */
package com.zendeno.agent.probe.future;

public @interface ProbeTarget {

    String name();

    ProbeKind[] kinds() default {};

    int limit() default -1;

    boolean enabled() default false;
}
