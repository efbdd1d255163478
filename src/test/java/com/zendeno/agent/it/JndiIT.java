/*
 * Checks the agent's JNDI probe two ways. One goes through the JDK's LDAP provider against an
 * in-memory directory server. The other goes through an InitialContextFactory whose Context is a
 * reflection proxy. Successful lookups and searches should each give one Query event, named by
 * their DN and, for a search, its filter. Failed lookups should leave no trace in the log.
 */
package com.zendeno.agent.it;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import org.junit.jupiter.api.Test;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NameNotFoundException;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.spi.InitialContextFactory;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class JndiIT {

    @Test
    void jdkLdapCallsAreRecordedOnceEach() throws Exception {
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=demo");
        // Port 0 lets the listener take any free port on loopback. The port is read back with
        // getListenPort to build the provider URL.
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), 0, null));
        InMemoryDirectoryServer server = new InMemoryDirectoryServer(config);
        // The parent entry dc=demo is added first, so that cn=jndi can be added beneath it.
        server.add("dn: dc=demo", "objectClass: domain", "dc: demo");
        server.add("dn: cn=jndi,dc=demo", "objectClass: person", "cn: jndi", "sn: J");
        server.startListening();
        try {
            Hashtable<String, String> env = new Hashtable<>();
            env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
            env.put(Context.PROVIDER_URL, "ldap://127.0.0.1:" + server.getListenPort() + "/");
            DirContext context = new InitialDirContext(env);
            context.lookup("cn=jndi,dc=demo");
            context.lookup("cn=jndi,dc=demo");
            // Throws because no such entry exists. The check below requires that this DN never
            // appear in the log.
            assertThrows(NameNotFoundException.class, () -> context.lookup("cn=nobody,dc=demo"));
            context.lookup("dc=demo");
            // A search is named by its base and its filter together, as in "[NAME] dc=demo
            // [FILTER](cn=jndi)".
            context.search("dc=demo", "(cn=jndi)", new SearchControls()).close();
            context.close();
        } finally {
            server.shutDown(true);
        }

        // The JNDI probe must start once, whichever tests use it.
        assertEquals(1, AgentLog.lines().stream().filter(l -> l.startsWith("start | probes JNDI")).count());
        // Two lookups of the same DN give two events, not one, and not one per internal LDAP call.
        assertEquals(2, AgentLog.lines().stream().filter(l -> l.matches("event \\| JNDI \\| Query \\| \\[NAME] cn=jndi,dc=demo \\| \\d+ us")).count());
        assertEquals(0, AgentLog.lines().stream().filter(l -> l.contains("cn=nobody")).count());
        assertEquals(1, AgentLog.lines().stream().filter(l -> l.startsWith("event | JNDI | Query | [NAME] dc=demo | ")).count());
        assertEquals(1, AgentLog.lines().stream().filter(l -> l.startsWith("event | JNDI | Query | [NAME] dc=demo [FILTER](cn=jndi) | ")).count());
        AgentLog.await(l -> l.startsWith("telemetry | JNDI | Queries="));
    }

    /** Hands out a Context made by java.lang.reflect.Proxy in the application's loader, whose methods store what they catch into an argument's slot. */
    public static class ProxyContextFactory implements InitialContextFactory {
        /**
         * Each call builds a new bindings map, so contexts share nothing. Only "lookup" is
         * handled, and every other Context method returns null.
         */
        @Override
        public Context getInitialContext(Hashtable<?, ?> environment) {
            Map<Object, Object> bindings = new HashMap<>(Map.of("proxied/one", "1", "proxied/two", "2"));
            return (Context) Proxy.newProxyInstance(ProxyContextFactory.class.getClassLoader(), new Class<?>[]{Context.class}, (proxy, method, args) -> {
                switch (method.getName()) {
                    case "lookup":
                        // args[0] is the name given to lookup. The map's keys are strings, so a
                        // Name object never matches and throws NameNotFoundException.
                        if (!bindings.containsKey(args[0])) {
                            throw new NameNotFoundException(String.valueOf(args[0]));
                        }
                        return bindings.get(args[0]);
                    default:
                        return null;
                }
            });
        }
    }

    @Test
    void proxiedContextVerifiesAndIsRecorded() throws Exception {
        Hashtable<String, String> env = new Hashtable<>();
        env.put(Context.INITIAL_CONTEXT_FACTORY, ProxyContextFactory.class.getName());
        Context context = new InitialContext(env);
        for (int i = 0; i < 3; i++) {
            assertEquals("1", context.lookup("proxied/one"));
        }
        assertThrows(NameNotFoundException.class, () -> context.lookup("proxied/none"));

        // Three lookups through the proxy give three events, and the failed lookup of proxied/none
        // gives none.
        assertEquals(3, AgentLog.lines().stream().filter(l -> l.matches("event \\| JNDI \\| Query \\| \\[NAME] proxied/one \\| \\d+ us")).count());
        assertEquals(0, AgentLog.lines().stream().filter(l -> l.contains("proxied/none")).count());
    }
}
