/*
 * Checks that a resolver compiled against javax.servlet still resolves jakarta.servlet requests
 * once JakartaTranslator.translate has rewritten its class bytes. The test reads the compiled
 * class file, defines the rewritten bytes in a child class loader, and calls the resulting
 * instance with a proxy request.
 */
package com.zendeno.agent.probe.async.servlet;

import com.zendeno.agent.it.ServletResolver;
import com.zendeno.agent.scripts.RequestResolverScript;
import org.junit.jupiter.api.Test;

import java.io.InputStream;
import java.lang.reflect.Proxy;

import static org.junit.jupiter.api.Assertions.*;

class JakartaTranslatorTest {

    @Test
    void aJavaxResolverServesJakartaRequestsAfterTranslation() throws Exception {
        byte[] javax;
        // The relative resource name is looked up in ServletResolver's own package, so this reads
        // that class's compiled bytes.
        try (InputStream in = ServletResolver.class.getResourceAsStream("ServletResolver.class")) {
            javax = in.readAllBytes();
        }
        byte[] jakarta = JakartaTranslator.translate(javax);
        // The anonymous subclass exists to reach the protected defineClass; passing null as the
        // name takes the class name from the bytes.
        Class<?> translated = new ClassLoader(getClass().getClassLoader()) {
            Class<?> define() {
                return defineClass(null, jakarta, 0, jakarta.length);
            }
        }.define();
        assertEquals(ServletResolver.class.getName() + "_Jakarta", translated.getName());

        // The proxy returns "/named" for getServletPath and "GET" for getMethod; any other call,
        // including getHeader("X-Name"), returns "jakarta", so the expected result is "named GET
        // jakarta".
        Object request = Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{jakarta.servlet.http.HttpServletRequest.class},
                (proxy, method, args) -> switch (method.getName()) {
                    case "getServletPath" -> "/named";
                    case "getMethod" -> "GET";
                    default -> "jakarta";
                });
        // The cast works because the parent loader supplies RequestResolverScript; the null
        // context is fine because ServletResolver never reads it.
        RequestResolverScript resolver = (RequestResolverScript) translated.getDeclaredConstructor().newInstance();
        assertEquals("named GET jakarta", resolver.resolve(null, request));
    }
}
