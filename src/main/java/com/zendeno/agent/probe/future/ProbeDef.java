/*
 * Annotation describing a probe: a required name, plus optional timeout, trigger and exclusion
 * kinds, kind, priority and order.
 */
package com.zendeno.agent.probe.future;

public @interface ProbeDef {

    String name();

    long timeout() default 0;

    ProbeKind[] triggers() default {};

    ProbeKind[] exclusions() default {};

    ProbeKind kind() default ProbeKind.UNKNOWN;

    int priority() default 0;

    int order() default -1;
}
