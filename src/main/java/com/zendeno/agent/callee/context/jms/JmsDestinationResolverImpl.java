package com.zendeno.agent.callee.context.jms;

import com.zendeno.agent.probe.middleware.JmsProbe;
import com.zendeno.agent.util.reflect.ReflectionUtil;

import java.lang.reflect.Method;

/**
 * Reads getJMSDestination() of a javax.jms or a jakarta.jms message by reflection. Where the API
 * is missing, the resolver accepts no message.
 */
public class JmsDestinationResolverImpl implements JmsProbe.DestinationResolver {
    public static final JmsDestinationResolverImpl JAVAX = new JmsDestinationResolverImpl("javax.jms.Message");
    public static final JmsDestinationResolverImpl JAKARTA = new JmsDestinationResolverImpl("jakarta.jms.Message");

    private final Class<?> messageClass;
    private final Method getDestinationMethod;

    private JmsDestinationResolverImpl(String messageClassName) {
        Class<?> pMessageClass = null;
        Method pGetDestinationMethod = null;
        try {
            pMessageClass = Class.forName(messageClassName);
            pGetDestinationMethod = ReflectionUtil.findMethod(pMessageClass, "getJMSDestination").value;
        } catch (Throwable t) {
            // this API is not on the class path: messageClass stays null
        }
        messageClass = pGetDestinationMethod == null ? null : pMessageClass;
        getDestinationMethod = pGetDestinationMethod;
    }

    /**
     * The resolver of the message's own API: a message is only ever described through it.
     */
    public static JmsDestinationResolverImpl of(Object message) {
        return JAVAX.messageClass != null && JAVAX.messageClass.isInstance(message) ? JAVAX : JAKARTA;
    }

    @Override
    public Object resolveDestination(Object message) {
        try {
            return getDestinationMethod.invoke(message, ReflectionUtil.NO_ARGS);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
