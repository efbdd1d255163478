/*
 * Sends text messages through an embedded ActiveMQ broker and receives them two ways. Synchronous
 * receives on one session and a listener on a second session must each be logged as JMS events.
 * The Script class names one message. The rest are named by their destination, or as "null
 * message" when a receive times out empty. The log is read after the connection is closed.
 */
package com.zendeno.agent.it;

import com.zendeno.agent.scripts.JmsScript;
import com.zendeno.api.agent.ScriptContext;
import org.apache.activemq.ActiveMQConnectionFactory;
import org.junit.jupiter.api.Test;

import javax.jms.Connection;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.MessageProducer;
import javax.jms.Queue;
import javax.jms.Session;
import javax.jms.TextMessage;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.*;

class JmsIT {

    /**
     * The config's JmsScript: it names the message "scripted" and leaves the others to the
     * destination.
     */
    public static class Script implements JmsScript {
        /**
         * Casts to TextMessage, so a message of any other type would throw here.
         */
        @Override
        public String getDescription(ScriptContext scriptContext, Object message) throws Exception {
            String text = ((TextMessage) message).getText();
            return text.equals("scripted") ? "script: " + text : null;
        }
    }

    @Test
    void receivesAndListenerCallsAreRecorded() throws Exception {
        // The vm transport starts a broker inside the JVM, with no persistence and no JMX.
        ActiveMQConnectionFactory factory = new ActiveMQConnectionFactory("vm://it?broker.persistent=false&broker.useJmx=false");
        Connection connection = factory.createConnection();
        connection.start();
        try {
            Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
            Queue orders = session.createQueue("jms.orders");
            // The producer has no destination of its own, so each send names its queue.
            MessageProducer producer = session.createProducer(null);
            producer.send(orders, session.createTextMessage("plain"));
            producer.send(orders, session.createTextMessage("scripted"));
            MessageConsumer consumer = session.createConsumer(orders);
            assertEquals("plain", ((TextMessage) consumer.receive(1000)).getText());
            assertEquals("scripted", ((TextMessage) consumer.receive(1000)).getText());
            // Nothing was sent to jms.empty, so receive returns null after 100 ms. That empty
            // receive is expected as one "null message" event.
            assertNull(session.createConsumer(session.createQueue("jms.empty")).receive(100));

            // JMS does not allow synchronous calls on a session that has a message listener, so
            // the listener gets its own session.
            Session listenerSession = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
            CountDownLatch received = new CountDownLatch(1);
            listenerSession.createConsumer(listenerSession.createQueue("jms.listen")).setMessageListener(new MessageListener() {
                @Override
                public void onMessage(Message message) {
                    received.countDown();
                }
            });
            producer.send(session.createQueue("jms.listen"), session.createTextMessage("async"));
            // Waits up to five seconds for onMessage, which runs on the broker's delivery thread.
            assertTrue(received.await(5, TimeUnit.SECONDS));
        } finally {
            connection.close();
        }

        // Awaited because the listener's event may be written after the connection closes.
        AgentLog.await(l -> l.startsWith("event | JMS | Asynchronous message | Destination: queue://jms.listen | "));
        assertEquals(1, AgentLog.lines().stream().filter(l -> l.startsWith("event | JMS | Synchronous message | Destination: queue://jms.orders | ")).count());
        assertEquals(1, AgentLog.lines().stream().filter(l -> l.startsWith("event | JMS | Synchronous message | script: scripted | ")).count());
        assertEquals(1, AgentLog.lines().stream().filter(l -> l.startsWith("event | JMS | Synchronous message | null message | ")).count());
        AgentLog.await(l -> l.startsWith("telemetry | JMS | Messages="));
    }
}
