/*
 * Times JNDI naming and directory operations and reports each one as a query payload plus an
 * event. getInterceptionMethods sends most Context and DirContext methods to the "action" handler
 * with only the name argument, and sends the search overloads to "search" with the name and the
 * second argument. recordName and recordNameFilter build a description and, only while recording,
 * open a payload through the per-thread state in the PayloadThreadLocal tracker. finishQuery and
 * endQuery close the level and emit any payload it returns with event type 0, while popQuery and
 * discardQuery pass the level to tracker.endPayload instead. Whether a call may open a payload is
 * decided by ThreadState.enter.
 */
package com.zendeno.agent.probe.middleware;

import com.zendeno.agent.probe.AbstractProbe;
import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.context.ProbeContext;
import com.zendeno.agent.probe.future.PayloadThreadLocal;
import com.zendeno.agent.probe.payload.BasePayloadInfo;
import com.zendeno.agent.probe.structures.ProbeMetaData;
import com.zendeno.agent.util.InterceptionDefinition;

public class JndiProbe extends AbstractProbe {

    /**
     * Class names are written in slash-separated internal form here.
     */
    private static final String CONTEXT_CLASS = "javax/naming/Context";
    private static final String DIR_CONTEXT_CLASS = "javax/naming/directory/DirContext";

    /**
     * Position of the name parameter in every intercepted signature, so it is the only argument
     * the "action" handler receives.
     */
    private static final int NAME_ARG_INDEX = 0;

    /**
     * Shared by startQuery, finishQuery and popQuery; each thread reads its own ThreadState from
     * it.
     */
    private PayloadThreadLocal tracker = new PayloadThreadLocal();

    public JndiProbe() {
        super(true);
    }

    @Override
    public InterceptionDefinition[] getInterceptionMethods() {
        // One flags value is used for every definition below.
        long flags = 8512L;
        int[] nameArgIndexes = new int[] {NAME_ARG_INDEX};
        // For search, argument 1 is either the matching Attributes or the filter String, depending
        // on the overload.
        int[] searchArgIndexes = new int[] {0, 1};

        // Each method is listed once for its Name overload and once for its String overload. For
        // rename only the old name (argument 0) reaches the handler.
        return new InterceptionDefinition[] {
                // javax.naming.Context
                new InterceptionDefinition(CONTEXT_CLASS, "lookup", "(Ljavax/naming/Name;)Ljava/lang/Object;", flags).handler("action").argumentIndexes(nameArgIndexes),
                new InterceptionDefinition(CONTEXT_CLASS, "lookup", "(Ljava/lang/String;)Ljava/lang/Object;", flags).handler("action").argumentIndexes(nameArgIndexes),
                new InterceptionDefinition(CONTEXT_CLASS, "lookupLink", "(Ljavax/naming/Name;)Ljava/lang/Object;", flags).handler("action").argumentIndexes(nameArgIndexes),
                new InterceptionDefinition(CONTEXT_CLASS, "lookupLink", "(Ljava/lang/String;)Ljava/lang/Object;", flags).handler("action").argumentIndexes(nameArgIndexes),
                new InterceptionDefinition(CONTEXT_CLASS, "bind", "(Ljavax/naming/Name;Ljava/lang/Object;)V", flags).handler("action").argumentIndexes(nameArgIndexes),
                new InterceptionDefinition(CONTEXT_CLASS, "bind", "(Ljava/lang/String;Ljava/lang/Object;)V", flags).handler("action").argumentIndexes(nameArgIndexes),
                new InterceptionDefinition(CONTEXT_CLASS, "rebind", "(Ljavax/naming/Name;Ljava/lang/Object;)V", flags).handler("action").argumentIndexes(nameArgIndexes),
                new InterceptionDefinition(CONTEXT_CLASS, "rebind", "(Ljava/lang/String;Ljava/lang/Object;)V", flags).handler("action").argumentIndexes(nameArgIndexes),
                new InterceptionDefinition(CONTEXT_CLASS, "unbind", "(Ljavax/naming/Name;)V", flags).handler("action").argumentIndexes(nameArgIndexes),
                new InterceptionDefinition(CONTEXT_CLASS, "unbind", "(Ljava/lang/String;)V", flags).handler("action").argumentIndexes(nameArgIndexes),
                new InterceptionDefinition(CONTEXT_CLASS, "rename", "(Ljavax/naming/Name;Ljavax/naming/Name;)V", flags).handler("action").argumentIndexes(nameArgIndexes),
                new InterceptionDefinition(CONTEXT_CLASS, "rename", "(Ljava/lang/String;Ljava/lang/String;)V", flags).handler("action").argumentIndexes(nameArgIndexes),
                new InterceptionDefinition(CONTEXT_CLASS, "list", "(Ljavax/naming/Name;)Ljavax/naming/NamingEnumeration;", flags).handler("action").argumentIndexes(nameArgIndexes),
                new InterceptionDefinition(CONTEXT_CLASS, "list", "(Ljava/lang/String;)Ljavax/naming/NamingEnumeration;", flags).handler("action").argumentIndexes(nameArgIndexes),
                new InterceptionDefinition(CONTEXT_CLASS, "listBindings", "(Ljavax/naming/Name;)Ljavax/naming/NamingEnumeration;", flags).handler("action").argumentIndexes(nameArgIndexes),
                new InterceptionDefinition(CONTEXT_CLASS, "listBindings", "(Ljava/lang/String;)Ljavax/naming/NamingEnumeration;", flags).handler("action").argumentIndexes(nameArgIndexes),
                new InterceptionDefinition(CONTEXT_CLASS, "destroySubcontext", "(Ljavax/naming/Name;)V", flags).handler("action").argumentIndexes(nameArgIndexes),
                new InterceptionDefinition(CONTEXT_CLASS, "destroySubcontext", "(Ljava/lang/String;)V", flags).handler("action").argumentIndexes(nameArgIndexes),
                new InterceptionDefinition(CONTEXT_CLASS, "createSubcontext", "(Ljavax/naming/Name;)Ljavax/naming/Context;", flags).handler("action").argumentIndexes(nameArgIndexes),
                new InterceptionDefinition(CONTEXT_CLASS, "createSubcontext", "(Ljava/lang/String;)Ljavax/naming/Context;", flags).handler("action").argumentIndexes(nameArgIndexes),

                // javax.naming.directory.DirContext
                new InterceptionDefinition(DIR_CONTEXT_CLASS, "getAttributes", "(Ljavax/naming/Name;)Ljavax/naming/directory/Attributes;", flags).handler("action").argumentIndexes(nameArgIndexes),
                new InterceptionDefinition(DIR_CONTEXT_CLASS, "getAttributes", "(Ljava/lang/String;)Ljavax/naming/directory/Attributes;", flags).handler("action").argumentIndexes(nameArgIndexes),
                new InterceptionDefinition(DIR_CONTEXT_CLASS, "getAttributes", "(Ljavax/naming/Name;[Ljava/lang/String;)Ljavax/naming/directory/Attributes;", flags).handler("action").argumentIndexes(nameArgIndexes),
                new InterceptionDefinition(DIR_CONTEXT_CLASS, "getAttributes", "(Ljava/lang/String;[Ljava/lang/String;)Ljavax/naming/directory/Attributes;", flags).handler("action").argumentIndexes(nameArgIndexes),
                new InterceptionDefinition(DIR_CONTEXT_CLASS, "modifyAttributes", "(Ljavax/naming/Name;ILjavax/naming/directory/Attributes;)V", flags).handler("action").argumentIndexes(nameArgIndexes),
                new InterceptionDefinition(DIR_CONTEXT_CLASS, "modifyAttributes", "(Ljava/lang/String;ILjavax/naming/directory/Attributes;)V", flags).handler("action").argumentIndexes(nameArgIndexes),
                new InterceptionDefinition(DIR_CONTEXT_CLASS, "modifyAttributes", "(Ljavax/naming/Name;[Ljavax/naming/directory/ModificationItem;)V", flags).handler("action").argumentIndexes(nameArgIndexes),
                new InterceptionDefinition(DIR_CONTEXT_CLASS, "modifyAttributes", "(Ljava/lang/String;[Ljavax/naming/directory/ModificationItem;)V", flags).handler("action").argumentIndexes(nameArgIndexes),
                new InterceptionDefinition(DIR_CONTEXT_CLASS, "bind", "(Ljavax/naming/Name;Ljava/lang/Object;Ljavax/naming/directory/Attributes;)V", flags).handler("action").argumentIndexes(nameArgIndexes),
                new InterceptionDefinition(DIR_CONTEXT_CLASS, "bind", "(Ljava/lang/String;Ljava/lang/Object;Ljavax/naming/directory/Attributes;)V", flags).handler("action").argumentIndexes(nameArgIndexes),
                new InterceptionDefinition(DIR_CONTEXT_CLASS, "rebind", "(Ljavax/naming/Name;Ljava/lang/Object;Ljavax/naming/directory/Attributes;)V", flags).handler("action").argumentIndexes(nameArgIndexes),
                new InterceptionDefinition(DIR_CONTEXT_CLASS, "rebind", "(Ljava/lang/String;Ljava/lang/Object;Ljavax/naming/directory/Attributes;)V", flags).handler("action").argumentIndexes(nameArgIndexes),
                new InterceptionDefinition(DIR_CONTEXT_CLASS, "createSubcontext", "(Ljavax/naming/Name;Ljavax/naming/directory/Attributes;)Ljavax/naming/directory/DirContext;", flags).handler("action").argumentIndexes(nameArgIndexes),
                new InterceptionDefinition(DIR_CONTEXT_CLASS, "createSubcontext", "(Ljava/lang/String;Ljavax/naming/directory/Attributes;)Ljavax/naming/directory/DirContext;", flags).handler("action").argumentIndexes(nameArgIndexes),
                new InterceptionDefinition(DIR_CONTEXT_CLASS, "getSchema", "(Ljavax/naming/Name;)Ljavax/naming/directory/DirContext;", flags).handler("action").argumentIndexes(nameArgIndexes),
                new InterceptionDefinition(DIR_CONTEXT_CLASS, "getSchema", "(Ljava/lang/String;)Ljavax/naming/directory/DirContext;", flags).handler("action").argumentIndexes(nameArgIndexes),
                new InterceptionDefinition(DIR_CONTEXT_CLASS, "getSchemaClassDefinition", "(Ljavax/naming/Name;)Ljavax/naming/directory/DirContext;", flags).handler("action").argumentIndexes(nameArgIndexes),
                new InterceptionDefinition(DIR_CONTEXT_CLASS, "getSchemaClassDefinition", "(Ljava/lang/String;)Ljavax/naming/directory/DirContext;", flags).handler("action").argumentIndexes(nameArgIndexes),
                new InterceptionDefinition(DIR_CONTEXT_CLASS, "search", "(Ljavax/naming/Name;Ljavax/naming/directory/Attributes;[Ljava/lang/String;)Ljavax/naming/NamingEnumeration;", flags).handler("search").argumentIndexes(searchArgIndexes),
                new InterceptionDefinition(DIR_CONTEXT_CLASS, "search", "(Ljava/lang/String;Ljavax/naming/directory/Attributes;[Ljava/lang/String;)Ljavax/naming/NamingEnumeration;", flags).handler("search").argumentIndexes(searchArgIndexes),
                new InterceptionDefinition(DIR_CONTEXT_CLASS, "search", "(Ljavax/naming/Name;Ljavax/naming/directory/Attributes;)Ljavax/naming/NamingEnumeration;", flags).handler("search").argumentIndexes(searchArgIndexes),
                new InterceptionDefinition(DIR_CONTEXT_CLASS, "search", "(Ljava/lang/String;Ljavax/naming/directory/Attributes;)Ljavax/naming/NamingEnumeration;", flags).handler("search").argumentIndexes(searchArgIndexes),
                new InterceptionDefinition(DIR_CONTEXT_CLASS, "search", "(Ljavax/naming/Name;Ljava/lang/String;Ljavax/naming/directory/SearchControls;)Ljavax/naming/NamingEnumeration;", flags).handler("search").argumentIndexes(searchArgIndexes),
                new InterceptionDefinition(DIR_CONTEXT_CLASS, "search", "(Ljava/lang/String;Ljava/lang/String;Ljavax/naming/directory/SearchControls;)Ljavax/naming/NamingEnumeration;", flags).handler("search").argumentIndexes(searchArgIndexes),
                new InterceptionDefinition(DIR_CONTEXT_CLASS, "search", "(Ljavax/naming/Name;Ljava/lang/String;[Ljava/lang/Object;Ljavax/naming/directory/SearchControls;)Ljavax/naming/NamingEnumeration;", flags).handler("search").argumentIndexes(searchArgIndexes),
                new InterceptionDefinition(DIR_CONTEXT_CLASS, "search", "(Ljava/lang/String;Ljava/lang/String;[Ljava/lang/Object;Ljavax/naming/directory/SearchControls;)Ljavax/naming/NamingEnumeration;", flags).handler("search").argumentIndexes(searchArgIndexes),
        };
    }

    /**
     * Carries the query description given at construction; the probe sets its timing and id in
     * startQuery.
     */
    private static class JndiPayload extends BasePayloadInfo {
        public JndiPayload(ProbeContext context, String description) {
            super(context, description);
        }

        @Override
        public int getType() {
            return -3;
        }
    }

    @Override
    public ProbeMetaData getMetaData() {
        // The single count series uses type id 0, which matches the event type emitted in
        // finishQuery and the single name "Query".
        ProbeMetaData metaData = ProbeMetaData.create("JNDI").payload(true).events(true).telemetry(true);
        metaData.addCountTelemetry("Queries", new int[]{0}, "qu", true);
        metaData.customTypeNames("Query");
        return metaData;
    }

    /**
     * Example: a lookup of "java:comp/env" gives the description "[NAME] java:comp/env"; nothing
     * is opened while not recording.
     */
    public void recordName(Object name) {
        if (contextImpl.isRecording()) {
            startQuery("[NAME] " + toDisplayString(name));
        }
    }

    public void finishQuery() {
        // Reads the calling thread's state, which startQuery used to open the payload.
        PayloadThreadLocal.ThreadState threadState = (PayloadThreadLocal.ThreadState) tracker.get();
        if (threadState != null) {
            // exit returns a payload only for the level that opened it; nested levels get null and
            // emit nothing.
            BasePayloadInfo info = threadState.exit();
            if (info != null) {
                // Timing is computed before the payload and its event are added, so both carry the
                // finished duration.
                info.calculateTime(contextImpl);
                contextImpl.addPayload(threadState.threadManager, info);
                contextImpl.addEvent(threadState.threadManager, contextImpl.createEvent(threadState.threadManager, info, 0, null));
            }
        }
    }

    /**
     * Closes the level through endPayload; this method adds no payload or event itself.
     */
    public void popQuery() {
        tracker.endPayload();
    }

    /**
     * Example: name "ou=people" with filter "(cn=a)" gives "[NAME] ou=people [FILTER](cn=a)", with
     * no space after the tag.
     */
    public void recordNameFilter(Object name, Object filter) {
        if (contextImpl.isRecording()) {
            startQuery("[NAME] " + toDisplayString(name) + " [FILTER]" + toDisplayString(filter));
        }
    }

    /**
     * Same effect as finishQuery.
     */
    public void endQuery() {
        finishQuery();
    }

    /**
     * Same effect as popQuery.
     */
    public void discardQuery() {
        popQuery();
    }

    private void startQuery(String description) {
        PayloadThreadLocal.ThreadState threadState = (PayloadThreadLocal.ThreadState) tracker.get();
        // enter decides whether this level may open a payload; when it refuses, the description is
        // built but not used.
        if (threadState.enter()) {
            JndiPayload info = new JndiPayload(contextImpl, description);
            ProbeHandler.fillTimingAndId(contextImpl, info);
            // Stored directly on the thread state, so that finishQuery can later pick it up
            // through exit.
            threadState.payload = info;
        }
    }

    private String toDisplayString(Object object) {
        try {
            // A null argument shows as "<null>"; because Throwable is caught, a failing toString
            // yields a placeholder instead of breaking the intercepted JNDI call.
            return object == null ? "<null>" : object.toString();
        } catch (Throwable ignored) {
            return "<exception in toString>";
        }
    }

}
