package com.zendeno.agent.it;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.Predicate;

import static org.junit.jupiter.api.Assertions.fail;

/**
 * Reads the log that the agent of the test JVM writes (failsafe starts it with log=target/agent.log).
 */
class AgentLog {
    private static final Path LOG = Path.of("target", "agent.log");

    static List<String> lines() throws IOException {
        return Files.readAllLines(LOG);
    }

    /**
     * Waits up to five seconds for a line that matches, as telemetry is written once a second.
     */
    static String await(Predicate<String> matches) throws Exception {
        for (int i = 0; i < 50; i++) {
            for (String line : lines()) {
                if (matches.test(line)) {
                    return line;
                }
            }
            Thread.sleep(100);
        }
        fail("no such line in the agent's log:\n" + String.join("\n", lines()));
        return null;
    }
}
