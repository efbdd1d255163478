package com.zendeno.agent.it;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import org.junit.jupiter.api.Test;

import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import java.net.InetAddress;
import java.util.Hashtable;

import static org.junit.jupiter.api.Assertions.*;

class JndiIT {

    @Test
    void jdkLdapCallsAreRecordedOnceEach() throws Exception {
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=demo");
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), 0, null));
        InMemoryDirectoryServer server = new InMemoryDirectoryServer(config);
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
            assertThrows(NameNotFoundException.class, () -> context.lookup("cn=nobody,dc=demo"));
            context.lookup("dc=demo");
            context.search("dc=demo", "(cn=jndi)", new SearchControls()).close();
            context.close();
        } finally {
            server.shutDown(true);
        }

        assertEquals(1, AgentLog.lines().stream().filter(l -> l.startsWith("start | probes JNDI")).count());
        assertEquals(2, AgentLog.lines().stream().filter(l -> l.matches("event \\| JNDI \\| Query \\| \\[NAME] cn=jndi,dc=demo \\| \\d+ us")).count());
        assertEquals(0, AgentLog.lines().stream().filter(l -> l.contains("cn=nobody")).count());
        assertEquals(1, AgentLog.lines().stream().filter(l -> l.startsWith("event | JNDI | Query | [NAME] dc=demo | ")).count());
        assertEquals(1, AgentLog.lines().stream().filter(l -> l.startsWith("event | JNDI | Query | [NAME] dc=demo [FILTER](cn=jndi) | ")).count());
        AgentLog.await(l -> l.startsWith("telemetry | JNDI | Queries="));
    }
}
