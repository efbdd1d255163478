/*
 * Times the receipt of JMS messages under both the javax and the jakarta APIs, and reports each
 * one as a payload plus an event. getInterceptionMethods binds listener onMessage, the
 * MessageConsumer receive variants, the JMSConsumer receiveBody variants and an ActiveMQ
 * message-creation hook to named handlers. The begin, finish, describe and end methods all share
 * one ProbeState per thread. A begin call opens a payload only when none is open on the thread;
 * nested calls only raise a depth count, so one outer operation yields at most one payload. Finish
 * calls close a level, set the description and emit the payload with the sync or async type, while
 * end calls close a level and drop what they take.
 */
package com.zendeno.agent.probe.middleware;

import com.zendeno.agent.ProbeThreadManager;
import com.zendeno.agent.ScriptEnvironment;
import com.zendeno.agent.ThreadLocalProvider;
import com.zendeno.agent.ZendeNoThreadManager;
import com.zendeno.agent.probe.AbstractProbe;
import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.ProbeOptions;
import com.zendeno.agent.probe.future.ConfigurationContext;
import com.zendeno.agent.probe.payload.BasePayloadInfo;
import com.zendeno.agent.probe.structures.MethodSignature;
import com.zendeno.agent.probe.structures.ProbeMetaData;
import com.zendeno.agent.scripts.JmsScript;
import com.zendeno.agent.util.InterceptionDefinition;
import com.zendeno.agent.util.ServletFlavor;

public class JmsProbe extends AbstractProbe {

    private static final String JMS_LISTENER_CLASS = "javax.jms.MessageListener";
    private static final String JMS_CONSUMER_CLASS = "javax.jms.MessageConsumer";
    private static final String JAKARTA_LISTENER_CLASS = "jakarta.jms.MessageListener";
    private static final String JAKARTA_CONSUMER_CLASS = "jakarta.jms.MessageConsumer";

    /**
     * Event type ids passed to createEvent and registered in getMetaData: finishReceive and
     * finishReceiveBody emit SYNC_TYPE, and finishListener emits ASYNC_TYPE.
     */
    public final static int SYNC_TYPE = 0;
    public final static int ASYNC_TYPE = 1;

    public final static String MESSAGES_TELEMETRY = "Messages";

    public final static String SYNC_TYPE_NAME = "Synchronous message";

    public final static String ASYNC_TYPE_NAME = "Asynchronous message";

    private JmsScript script;
    /**
     * receiveEnabled gates beginReceive, beginReceiveBody and describeListener, and
     * listenerEnabled gates beginListener; both stay true until setConfiguration receives a
     * JmsOptions.
     */
    private boolean receiveEnabled = true;
    private boolean listenerEnabled = true;

    /**
     * Holds a ProbeState per thread, built by ProbeState::new, so nesting depth and the open
     * payload are tracked separately for each thread.
     */
    private ThreadLocal<ProbeState> state = ThreadLocalProvider.getInstance().create(ProbeState::new);

    @Override
    public InterceptionDefinition[] getInterceptionMethods() {
        // Each javax entry has a jakarta twin with the same handler and flavor role. onMessage
        // passes argument 0, the message, to its handler. The two ActiveMQ entries differ in
        // flavor and in the receive signature, and callingMethods limits them to calls made from
        // receive or doReceiveBody.
        return new InterceptionDefinition[] {

                new InterceptionDefinition(JMS_LISTENER_CLASS, "onMessage", "(Ljavax/jms/Message;)V", 8208L).handler("onMessage").
                        argumentIndexes(new int[]{0}).flavor(ServletFlavor.JMS),
                new InterceptionDefinition(JMS_CONSUMER_CLASS, "receive", "()Ljavax/jms/Message;", 687194775568L).handler("receive").flavor(ServletFlavor.JMS),
                new InterceptionDefinition(JMS_CONSUMER_CLASS, "receive", "(J)Ljavax/jms/Message;", 687194775568L).handler("receive").flavor(ServletFlavor.JMS),
                new InterceptionDefinition(JMS_CONSUMER_CLASS, "receiveNoWait", "()Ljavax/jms/Message;", 687194775568L).handler("receive").flavor(ServletFlavor.JMS),

                new InterceptionDefinition("javax.jms.JMSConsumer", "receiveBody", "(Ljava/lang/Class;)Ljava/lang/Object;", 8464L).handler("receiveBody"),
                new InterceptionDefinition("javax.jms.JMSConsumer", "receiveBody", "(Ljava/lang/Class;J)Ljava/lang/Object;", 8464L).handler("receiveBody"),
                new InterceptionDefinition("javax.jms.JMSConsumer", "receiveBodyNoWait", "(Ljava/lang/Class;)Ljava/lang/Object;", 8464L).handler("receiveBody"),

                new InterceptionDefinition(JAKARTA_LISTENER_CLASS, "onMessage", "(Ljakarta/jms/Message;)V", 8208L).handler("onMessage").
                        argumentIndexes(new int[]{0}).flavor(ServletFlavor.JAKARTA_JMS),
                new InterceptionDefinition(JAKARTA_CONSUMER_CLASS, "receive", "()Ljakarta/jms/Message;", 687194775568L).handler("receive").flavor(ServletFlavor.JAKARTA_JMS),
                new InterceptionDefinition(JAKARTA_CONSUMER_CLASS, "receive", "(J)Ljakarta/jms/Message;", 687194775568L).handler("receive").flavor(ServletFlavor.JAKARTA_JMS),
                new InterceptionDefinition(JAKARTA_CONSUMER_CLASS, "receiveNoWait", "()Ljakarta/jms/Message;", 687194775568L).handler("receive").flavor(ServletFlavor.JAKARTA_JMS),

                new InterceptionDefinition("jakarta.jms.JMSConsumer", "receiveBody", "(Ljava/lang/Class;)Ljava/lang/Object;", 8464L).handler("receiveBody"),
                new InterceptionDefinition("jakarta.jms.JMSConsumer", "receiveBody", "(Ljava/lang/Class;J)Ljava/lang/Object;", 8464L).handler("receiveBody"),
                new InterceptionDefinition("jakarta.jms.JMSConsumer", "receiveBodyNoWait", "(Ljava/lang/Class;)Ljava/lang/Object;", 8464L).handler("receiveBody"),

                new InterceptionDefinition(
                        "org.apache.activemq.ActiveMQMessageConsumer",
                        "createActiveMQMessage",
                        "(Lorg/apache/activemq/command/MessageDispatch;)Lorg/apache/activemq/command/ActiveMQMessage;",
                        137438966784L).handler("activeMqMessage").flavor(ServletFlavor.JMS).callingMethods(new MethodSignature[] {
                        new MethodSignature("receive", "()Ljavax/jms/Message;"),
                        new MethodSignature("doReceiveBody", "(Lorg/apache/activemq/command/MessageDispatch;Ljava/lang/Class;)Ljava/lang/Object;")
                }),

                new InterceptionDefinition(
                        "org.apache.activemq.ActiveMQMessageConsumer",
                        "createActiveMQMessage",
                        "(Lorg/apache/activemq/command/MessageDispatch;)Lorg/apache/activemq/command/ActiveMQMessage;",
                        137438966784L).handler("activeMqMessage").flavor(ServletFlavor.JAKARTA_JMS).callingMethods(new MethodSignature[] {
                        new MethodSignature("receive", "()Ljakarta/jms/Message;"),
                        new MethodSignature("doReceiveBody", "(Lorg/apache/activemq/command/MessageDispatch;Ljava/lang/Class;)Ljava/lang/Object;")
                })
        };
    }

    public JmsProbe() {
        super(true);
    }

    /**
     * Tracks nesting on one thread. Example: outer enter gives depth 1 and setPayload stores
     * payloadDepth 1; an inner enter gives depth 2 and returns false; the inner takePayload gives
     * depth 1 and returns null; the outer takePayload gives depth 0 < 1 and returns the payload.
     */
    static class ProbeState {

        public final ProbeThreadManager threadManager = ZendeNoThreadManager.getZendeNoThreadManager();

        private BasePayloadInfo payload;
        private int depth;
        private int payloadDepth;

        public ProbeState() {
        }

        /**
         * Every begin path calls this, even when nothing is recorded, so that the later
         * takePayload has a level to remove; the result is true only when no payload is open,
         * which lets just the outermost call create one.
         */
        public boolean enter() {
            depth++;
            return payload == null;
        }

        public void setPayload(BasePayloadInfo payload) {
            this.payload = payload;
            // Remembers the level that opened the payload; takePayload hands it back only once
            // depth falls below this level.
            payloadDepth = depth;
        }

        public BasePayloadInfo takePayload() {
            // With depth already 0, an unmatched call returns null and leaves the count at zero
            // instead of going negative.
            if (depth > 0) {
                depth--;
                if (depth < payloadDepth) {
                    BasePayloadInfo info = payload;
                    payload = null;
                    // Resetting payloadDepth to 0 means a later enter/take pair with no payload
                    // can never satisfy depth < payloadDepth.
                    payloadDepth = 0;
                    return info;
                }
            }
            return null;
        }

    }

    private ProbeState getState() {
        return state.get();
    }

    public interface DestinationResolver {
        Object resolveDestination(Object message);
    }

    /**
     * Opens a SyncMessagePayload that is described up front from the message, using the same path
     * as a receive.
     */
    public void beginListener(DestinationResolver destinationResolver, Object message) {
        ProbeState state = getState();
        if (listenerEnabled && contextImpl.isRecording()) {
            // A null message records nothing, but still takes a level so the matching finish or
            // end stays balanced.
            if (message == null) {
                state.enter();
            } else {
                String description = describeMessage(message, destinationResolver);
                recordSyncMessage(state, description);
            }
        } else {
            // Disabled or not recording: count the level only, so takePayload later finds nothing
            // to emit.
            state.enter();
        }
    }

    /**
     * Emits the listener's payload as ASYNC_TYPE, keeping the description set in beginListener.
     */
    public void finishListener() {
        ProbeState state = getState();
        emitPayload(state, null, ASYNC_TYPE);
    }

    /**
     * Closes the level without emitting; a payload returned here is dropped.
     */
    public void endListener() {
        getState().takePayload();
    }

    public void beginReceive() {
        ProbeState state = getState();
        // Opens an undescribed payload; finishReceive fills in the description once the received
        // message is known.
        if (receiveEnabled && contextImpl.isRecording()) {
            recordSyncMessage(state, null);
        } else {
            state.enter();
        }
    }

    public void finishReceive(Object message, DestinationResolver destinationResolver) {
        ProbeState state = getState();
        // Example: an AsyncMessagePayload is open at payloadDepth 1 and a receive nested inside it
        // is at depth 2, so 2 != 1 takes this branch, describes the outer payload and takes one
        // level back to depth 1 without emitting anything.
        if (state.payload == null || state.depth != state.payloadDepth) {
            // no open payloads -> we were called from a JMS listener
            // or: a payload was started deeper within the call hierarchy
            fillListenerDescription(state, message, destinationResolver);
            state.takePayload();
        } else {
            // This receive opened the payload itself, so it is described from the returned message
            // and emitted; a null message is described as "null message".
            emitPayload(state, describeMessage(message, destinationResolver), SYNC_TYPE);
        }
    }

    public void endReceive() {
        getState().takePayload();
    }

    /**
     * Opens an AsyncMessagePayload with no description. A listener call or finishReceiveBody
     * supplies one later.
     */
    public void beginReceiveBody() {
        ProbeState state = getState();
        if (receiveEnabled && contextImpl.isRecording()) {
            // Only the outermost call creates the payload; the described flag stays false until
            // fillListenerDescription runs.
            if (state.enter()) {
                AsyncMessagePayload payload = new AsyncMessagePayload();
                ProbeHandler.fillTimingAndId(contextImpl, payload);
                state.setPayload(payload);
            }
        } else {
            state.enter();
        }
    }

    public void finishReceiveBody() {
        ProbeState state = getState();
        // If no message ever described the open AsyncMessagePayload, for example because
        // receiveBody returned without one, it is emitted as "null message"; otherwise the
        // description already set is kept.
        String description = state.payload instanceof AsyncMessagePayload && !((AsyncMessagePayload)state.payload).described ? "null message" : null;
        emitPayload(state, description, SYNC_TYPE);
    }

    public void endReceiveBody() {
        getState().takePayload();
    }

    /**
     * Adds a description to an open AsyncMessagePayload without changing depth; it is ignored
     * while receiving is disabled or not recording.
     */
    public void describeListener(Object message, DestinationResolver destinationResolver) {
        if (receiveEnabled && contextImpl.isRecording()) {
            fillListenerDescription(getState(), message, destinationResolver);
        }
    }

    private void fillListenerDescription(ProbeState state, Object message, DestinationResolver destinationResolver) {
        // Receive methods may be called within the listener method. If such an inner receive
        // has not described the message yet, the description of the open payload is set here.
        if (message != null && state.payload instanceof AsyncMessagePayload) {
            AsyncMessagePayload async = (AsyncMessagePayload) state.payload;
            // The first description wins; any later receive or describe call leaves it as it is.
            if (!async.described) {
                async.described = true;
                async.setDescription(contextImpl, describeMessage(message, destinationResolver));
            }
        }
    }

    @Override
    public ProbeMetaData getMetaData() {
        // customTypeNames is given the names in the same order as the type ids 0 and 1 passed to
        // addCountTelemetry.
        ProbeMetaData metaData = ProbeMetaData.create("JMS")
                .payload(true)
                .events(true)
                .telemetry(true);
        metaData.addCountTelemetry(MESSAGES_TELEMETRY, new int[]{SYNC_TYPE, ASYNC_TYPE}, "ms", true);
        metaData.customTypeNames(SYNC_TYPE_NAME, ASYNC_TYPE_NAME);
        return metaData;
    }

    /**
     * Receives pass a null description and get it in finishReceive; listeners pass it here at
     * once.
     */
    private void recordSyncMessage(ProbeState state, String description) {
        if (state.enter()) {
            SyncMessagePayload payload = new SyncMessagePayload();
            if (description != null) {
                payload.setDescription(contextImpl, description);
            }
            ProbeHandler.fillTimingAndId(contextImpl, payload);
            state.setPayload(payload);
        }
    }

    /**
     * Takes one level; the payload is timed and published as a payload plus an event only if this
     * level is the one that opened it.
     */
    private void emitPayload(ProbeState state, String description, int type) {
        BasePayloadInfo payload = state.takePayload();
        if (payload != null) {
            // A null description keeps whatever was set earlier.
            if (description != null) {
                payload.setDescription(contextImpl, description);
            }
            payload.calculateTime(contextImpl);
            contextImpl.addPayload(state.threadManager, payload);
            contextImpl.addEvent(state.threadManager, contextImpl.createEvent(state.threadManager, payload, type, null));
        }
    }

    /**
     * Prefers the configured script's text; if there is no script, or it throws, or it returns
     * null, falls back to "Destination: " plus the resolver's result.
     */
    private String describeMessage(Object obj, DestinationResolver destinationResolver) {
        StringBuilder sb = new StringBuilder();
        if (obj == null) {
            sb.append("null message");
        } else {
            try {
                String d = null;
                if (script != null) {
                    try {
                        d = script.getDescription(ScriptEnvironment.current(), obj);
                    } catch (Throwable t) {
                        // ignored
                    }
                }
                if (d != null) {
                    sb.append(d);
                } else {
                    try {
                        // Example: a destination that resolves to null gives "Destination: null";
                        // if the resolver throws, nothing is appended and the result is empty.
                        Object destination = destinationResolver.resolveDestination(obj);
                        sb.append("Destination: ");
                        sb.append(destination);
                    } catch (Throwable t) {
                        // ignored
                    }
                }
            } catch (Exception e) {
                sb.append("invalid message");
            }
        }
        return sb.toString();
    }

    @Override
    public void setConfiguration(ProbeOptions configuration, ConfigurationContext context, boolean store) {
        super.setConfiguration(configuration, context, store);
        // Other option types leave script and both flags at their previous values.
        if (configuration instanceof JmsOptions) {
            JmsOptions jmsOptions = (JmsOptions) configuration;
            this.script = jmsOptions.getScript();
            this.receiveEnabled = jmsOptions.isReceiveEnabled();
            this.listenerEnabled = jmsOptions.isListenerEnabled();
        }
    }

    /**
     * Payload type for every JMS payload; the sync and async variants share this getType value.
     */
    private static class SyncMessagePayload extends BasePayloadInfo {

        @Override
        public int getType() {
            return -2;
        }
    }

    private static final class AsyncMessagePayload extends SyncMessagePayload {

        /**
         * Set once by fillListenerDescription; finishReceiveBody reads it to decide whether to
         * fall back to "null message".
         */
        private boolean described;
    }
}
