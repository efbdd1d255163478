/*
 * Builds scripted probes from XML elements. loadProbes creates one ScriptedProbe per element; each
 * adds its listeners to a single table that goes to the static registry once every element is
 * read. For each enabled method child whose spec resolves to some method kind, the constructor
 * creates the probe context on the first such child, then adds a ScriptProbeListener carrying the
 * script name, a running id, the handle and the mode. A probe with no usable method gets no
 * context and is not added to the collector.
 */
package com.zendeno.agent.probe.scripted;

import com.zendeno.agent.ZendeNoThreadManager;
import com.zendeno.agent.ThreadLocalProvider;
import com.zendeno.agent.scripting.MethodKinds;
import com.zendeno.agent.scripting.MethodSpec;
import com.zendeno.agent.scripting.ScriptFactory;
import com.zendeno.agent.scripting.XmlAttributes;
import com.zendeno.agent.common.listeners.ListenerTable;
import com.zendeno.agent.common.listeners.ListenerTableImpl;
import com.zendeno.agent.probe.AbstractProbe;
import com.zendeno.agent.probe.ProbeFlags;
import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.ProbeIds;
import com.zendeno.agent.probe.invocation.ScriptPayload;
import com.zendeno.agent.probe.context.ProbeContext;
import com.zendeno.agent.probe.context.ProbeHook;
import com.zendeno.agent.probe.structures.ProbeMetaData;
import com.zendeno.agent.triggers.TriggerLog;
import com.zendeno.agent.triggers.nanoxml.XMLElement;
import com.zendeno.agent.util.IdCounter;
import com.zendeno.agent.util.Script;

import java.io.IOException;
import java.util.Vector;

public class ScriptedProbe extends AbstractProbe {

    /**
     * Static, so probes from every loadProbes call register into this same registry.
     */
    public static final ProbeRegistry registry = new ProbeRegistry();

    /**
     * One per probe, handed to all of its listeners so they share nesting per thread.
     */
    private ThreadLocal<ThreadState> threadState = ThreadLocalProvider.getInstance().create(ThreadState::new);

    public static void loadProbes(Vector probeList) throws IOException {
        // Shared across the whole list so listener ids are distinct within one load.
        IdCounter id = new IdCounter();
        ListenerTableImpl<ProbeListener[]> mutableTable = new ListenerTableImpl<>();

        for (int i = 0; i < probeList.size(); ++i) {
            XMLElement probeXML = (XMLElement) probeList.get(i);
            try {
                // The instance is not kept; its constructor puts its listeners into the table and
                // its context into the collector.
                new ScriptedProbe(mutableTable, id, probeXML);
            } catch (IOException e) {
                // A failing element skips only that probe; the rest of the list still loads.
                e.printStackTrace();
            }
        }
        // Registered once after the loop, so the registry receives the complete table.
        registry.register(mutableTable);
    }

    private ScriptedProbe(ListenerTable<ProbeListener[]> table, IdCounter id, XMLElement probeXML) throws IOException {
        String name = probeXML.getStringAttribute("name", "Unknown");
        String description = probeXML.getStringAttribute("description", "[No description set]");
        boolean annotatePayloads = probeXML.getBooleanAttribute("annotatePayloads", false);
        int probeHandle = 0;
        int mode = 0;

        Vector children = probeXML.getChildren();
        for (int i = 0; i < children.size(); ++i) {
            XMLElement child = (XMLElement) children.get(i);

            // Only method elements, matched case-insensitively; a missing enabled attribute counts
            // as true.
            if (child.getName().equalsIgnoreCase("method") && child.getBooleanAttribute("enabled", true)) {
                String script = XmlAttributes.getAttribute(child, "script");
                MethodSpec methodSpec = new MethodSpec(child);
                int kinds = MethodKinds.resolve(methodSpec);
                // Zero kinds means the spec resolved to nothing, so the method gets no listener.
                if (kinds != 0) {
                    // The context is created once, at the first usable method; later methods reuse
                    // its handle.
                    if (probeHandle == 0) {
                        probeHandle = createContext(name, description);
                        // Only when payloads are not annotated is mode taken from the handle;
                        // otherwise it stays zero.
                        if (!annotatePayloads && mode == 0) {
                            mode = ProbeFlags.modeFor(probeHandle);
                        }
                    }

                    // id.value++ gives each listener the next id, e.g. 0, 1, 2 for three usable
                    // methods across the list.
                    ProbeRegistry.addListener(table, kinds, new ScriptProbeListener(threadState, script, id.value++, contextImpl, probeHandle, mode, annotatePayloads));
                }
            }
        }

        // Only a probe that created a context is added to the collector, registered by id and
        // logged.
        if (probeHandle != 0) {
            ProbeHandler.getJavaCollector().addProbeContext(contextImpl);
            contextImpl.getCollector().register(contextImpl.getId());
            TriggerLog.out.println("start | scripted probe " + name);
        }
    }

    private int createContext(String name, String description) {
        metaData = ProbeMetaData.create(name);
        metaData.telemetry(true);
        metaData.events(true);
        metaData.payload(true);
        metaData.controlObjectView(false);
        metaData.payloadName(name);
        // Blank descriptions are skipped; when the attribute is absent the non-blank default is
        // set.
        if (description.trim().length() > 0) {
            metaData.description(description);
        }

        // The same one-element array of event type index 0 feeds both the count and the
        // average-duration telemetry.
        int[] eventTypeReference = new int[]{0};
        metaData.customTypeNames("Event");
        metaData.addCountTelemetry("Events", eventTypeReference, "", false);
        metaData.addAverageDurationTelemetry("Average Duration", eventTypeReference, "", false);

        int probeId = ProbeIds.nextId();
        // The context object is not kept here; its collector is enabled at once.
        new ProbeContext(ProbeIds.collector(), ProbeHook.class, this, probeId).getCollector().setEnabled(true);
        return probeId;
    }

    @Override
    public ProbeMetaData getMetaData() {
        return metaData;
    }

    public static Script loadScript(String className, ClassLoader loader) {
        // A null or empty class name returns null without trying to load.
        if (className == null || className.length() == 0) {
            return null;
        } else {
            try {
                return ScriptFactory.load(className, loader);
            } catch (Throwable e) {
                TriggerLog.out.println("Could not load script " + className);
                e.printStackTrace(TriggerLog.out);
                return null;
            }
        }
    }

    // Per-thread nesting depth and the payload started at the outermost intercepted call
    public static class ThreadState {
        public ZendeNoThreadManager threadManager = ZendeNoThreadManager.getZendeNoThreadManager();
        public ScriptPayload currentPayload;
        /**
         * Shared count of nested intercepted calls on this thread.
         */
        protected int depth;
        /**
         * Depth to return to for the current payload; exit hands the payload out when depth falls
         * back to it.
         */
        private int startDepth;

        public boolean enter() {
            return this.depth++ == 0;
        }

        public ScriptPayload exit() {
            if (this.depth > 0) {
                --this.depth;
                // E.g. an outermost enter brings depth to 1 and setPayload sets startDepth 0; a
                // nested enter gives 2, its exit falls to 1 and returns null, and the outer exit
                // falls to 0 and returns the payload.
                if (this.depth == this.startDepth) {
                    ScriptPayload payload = this.currentPayload;
                    this.currentPayload = null;
                    return payload;
                }
            }

            return null;
        }

        public void setPayload(ScriptPayload payload) {
            this.currentPayload = payload;
            // enter has already counted this level, so one less is the depth the matching exit
            // returns to.
            this.startDepth = this.depth - 1;
        }
    }
}
