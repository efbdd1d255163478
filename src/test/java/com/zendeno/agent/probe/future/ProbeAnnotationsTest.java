/*
 * Checks that the container annotations ProbeDefs and ProbeTargets carry their nested ProbeDef and
 * ProbeTarget values with the expected defaults, and that a subclass can see them.
 */
package com.zendeno.agent.probe.future;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class ProbeAnnotationsTest {

    @ProbeDefs(probes = {@ProbeDef(name = "a", timeout = 5, priority = 2), @ProbeDef(name = "b")})
    @ProbeTargets(targets = @ProbeTarget(name = "t", limit = 3))
    static class Annotated {
    }

    static class Inheriting extends Annotated {
    }

    @Test
    void annotationsAreReadableThroughTheirContainers() {
        ProbeDefs defs = Inheriting.class.getAnnotation(ProbeDefs.class);
        assertEquals(2, defs.probes().length);
        assertEquals("a", defs.probes()[0].name());
        assertEquals(5, defs.probes()[0].timeout());
        // The unset members default to kind UNKNOWN and order -1, and ProbeTarget.enabled defaults
        // to false.
        assertEquals(ProbeKind.UNKNOWN, defs.probes()[1].kind());
        assertEquals(-1, defs.probes()[1].order());

        ProbeTarget target = Inheriting.class.getAnnotation(ProbeTargets.class).targets()[0];
        assertEquals("t", target.name());
        assertEquals(3, target.limit());
        assertFalse(target.enabled());
        // ProbeDef appears only inside its container and is never found directly on the class.
        assertNull(Annotated.class.getAnnotation(ProbeDef.class));
    }
}
