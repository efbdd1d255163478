/*
 * Calls methods of Shop, whose order method the configured probe "Orders" instruments through
 * OrderScript. The checks require that only outermost calls be recorded, and that a null payload
 * record nothing. cancel must not be reported.
 */
package com.zendeno.agent.it;

import com.zendeno.agent.scripts.ProbeScript;
import com.zendeno.api.agent.ScriptContext;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class ScriptedIT {

    public static class Shop {
        /**
         * order calls itself count - 1 times. order("apple", 2) makes one nested call, which is
         * not reported as a second event.
         */
        public void order(String item, int count) {
            if (count > 1) {
                order(item, count - 1);
            }
        }

        public void cancel(String item, int count) {
        }
    }

    /**
     * The config's script of the "Orders" probe: "order <item>", and nothing for free items.
     */
    public static class OrderScript implements ProbeScript {
        @Override
        public String getPayload(ScriptContext scriptContext, Class callerClass, Object instance, Object[] arguments) {
            // A null payload suppresses the event, so order("free", 1) is not logged.
            return "free".equals(arguments[0]) ? null : "order " + arguments[0];
        }
    }

    @Test
    void outermostScriptedCallsAreRecorded() throws Exception {
        Shop shop = new Shop();
        shop.order("apple", 2);
        shop.order("pear", 1);
        shop.order("free", 1);
        shop.cancel("apple", 1);

        assertEquals(1, AgentLog.lines().stream().filter(l -> l.equals("start | scripted probe Orders")).count());
        assertEquals(1, AgentLog.lines().stream().filter(l -> l.startsWith("event | Orders | Event | order apple | ")).count());
        assertEquals(1, AgentLog.lines().stream().filter(l -> l.startsWith("event | Orders | Event | order pear | ")).count());
        // Apple and pear give the only two events, since free returns null and cancel is not
        // counted.
        assertEquals(2, AgentLog.lines().stream().filter(l -> l.startsWith("event | Orders | ")).count());
        // Events is 1 or 2 because the calls may land in different one-second telemetry periods.
        AgentLog.await(l -> l.matches("telemetry \\| Orders \\| Events=[12], Average Duration=\\d+ us"));
    }
}
