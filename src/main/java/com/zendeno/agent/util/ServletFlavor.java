package com.zendeno.agent.util;

/**
 * The API family a definition belongs to; it chooses the objects its handler passes on.
 */
public enum ServletFlavor {
    SERVLET, JAKARTA_SERVLET, JMS, JAKARTA_JMS, GRPC
}
