/*
 * Runs the web-service accessors against classes from the real JAX-WS, Commons HttpClient 3, Axis2
 * and JAX-WS runtime libraries, one library after another in a single test. Each accessor's result
 * is compared with what the library itself reports or with the object the test passed in.
 */
package com.zendeno.agent.callee.context.web;

import com.sun.xml.ws.api.message.Packet;
import com.sun.xml.ws.api.pipe.Engine;
import com.sun.xml.ws.api.pipe.Fiber;
import com.sun.xml.ws.api.pipe.NextAction;
import com.sun.xml.ws.api.pipe.TubeCloner;
import com.sun.xml.ws.api.pipe.helper.AbstractTubeImpl;
import org.apache.axis2.client.OperationClient;
import org.apache.axis2.client.ServiceClient;
import org.apache.axis2.context.ConfigurationContext;
import org.apache.axis2.engine.AxisConfiguration;
import org.apache.commons.httpclient.methods.GetMethod;
import org.junit.jupiter.api.Test;

import javax.xml.namespace.QName;
import java.lang.reflect.Constructor;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.jupiter.api.Assertions.*;

class WsContextTest {

    @Test
    void accessorsReadTheRealLibraries() throws Exception {
        QName name = new QName("urn:demo", "Greeter");
        assertEquals(name, WsLoaderContextImpl.INSTANCE.getServiceName(javax.xml.ws.Service.create(name)));
        assertEquals(name, JakartaWsLoaderContextImpl.INSTANCE.getServiceName(jakarta.xml.ws.Service.create(name)));
        // An object that isn't a Service gives null rather than an exception.
        assertNull(WsLoaderContextImpl.INSTANCE.getServiceName("not a service"));
        // The Jakarta accessor gives null for a javax Service, since the two APIs' Service types
        // are unrelated classes.
        assertNull(JakartaWsLoaderContextImpl.INSTANCE.getServiceName(javax.xml.ws.Service.create(name)));

        // Building the method opens no connection; only its header list is changed and read back.
        GetMethod get = new GetMethod("http://127.0.0.1/");
        WsApache3ContextImpl.INSTANCE.setRequestHeader(get, "X-Demo", "1");
        assertEquals("1", get.getRequestHeader("X-Demo").getValue());

        // an empty configuration, without the transports of Axis2's default one
        ServiceClient client = new ServiceClient(new ConfigurationContext(new AxisConfiguration()), null);
        OperationClient operationClient = client.createClient(ServiceClient.ANON_OUT_IN_OP);
        Object operation = WsAxisContextImpl.INSTANCE.getAxisOperation(operationClient);
        // The accessor must return the very operation object held by the anonymous service, not an
        // equal copy.
        assertSame(client.getAxisService().getOperation(ServiceClient.ANON_OUT_IN_OP), operation);
        assertEquals(ServiceClient.ANON_OUT_IN_OP, WsAxisContextImpl.INSTANCE.getOperationName(operation));
        assertEquals(client.getAxisService().getName(), WsAxisContextImpl.INSTANCE.getServiceName(operation));
        // The worker class isn't public, so it is found by name and its constructor is made
        // accessible; it is built with the operation client first and two nulls.
        Class<?> workerClass = Class.forName("org.apache.axis2.description.OutInAxisOperationClient$NonBlockingInvocationWorker");
        Constructor<?> workerConstructor = workerClass.getDeclaredConstructors()[0];
        workerConstructor.setAccessible(true);
        Object worker = workerConstructor.newInstance(operationClient, null, null);
        // getOuterInvoker must lead from the worker back to the client it was built with.
        assertSame(operationClient, WsAxisContextImpl.INSTANCE.getOuterInvoker(worker));

        Packet packet = new Packet();
        AtomicReference<Object> seen = new AtomicReference<>();
        // runSync runs the tube on this thread, so inside processRequest Fiber.current() is the
        // running fiber and its packet is the one passed in.
        Fiber fiber = new Engine("test").createFiber();
        fiber.runSync(new AbstractTubeImpl() {
            @Override
            public NextAction processRequest(Packet request) {
                seen.set(WsFiberContextImpl.INSTANCE.getPacket(Fiber.current()));
                // Returning the request ends processing; processResponse and processException only
                // pass on what they get.
                return doReturnWith(request);
            }

            @Override
            public NextAction processResponse(Packet response) {
                return doReturnWith(response);
            }

            @Override
            public NextAction processException(Throwable t) {
                return doThrow(t);
            }

            @Override
            public AbstractTubeImpl copy(TubeCloner cloner) {
                return this;
            }

            @Override
            public void preDestroy() {
            }
        }, packet);
        assertSame(packet, seen.get());
    }
}
