package com.zendeno.agent.probe.context;

import com.zendeno.agent.ProbeThreadManager;
import com.zendeno.agent.probe.TelemetryProbe;
import com.zendeno.agent.probe.async.servlet.ServletInterceptor;
import com.zendeno.agent.probe.event.ProbeEvent;
import com.zendeno.agent.probe.payload.BasePayloadInfo;
import com.zendeno.agent.probe.structures.ProbeMetaData;
import com.zendeno.agent.probe.structures.TelemetryUnit;
import com.zendeno.agent.triggers.TriggerLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Collects what the probes record and writes it to the agent's log: a line an event as it comes,
 * once a second a line a probe whose telemetries have a value, and the payload totals at exit.
 */
public class JavaCollector {
    private final Set<Integer> registered = ConcurrentHashMap.newKeySet();
    private final List<ProbeContext> contexts = new CopyOnWriteArrayList<>();
    // probe name and description -> {count, total microseconds}
    private final Map<String, long[]> payloads = new TreeMap<>();
    // probe context -> event type -> {count, total microseconds} of the current second
    private final Map<ProbeContext, Map<Integer, long[]>> second = new ConcurrentHashMap<>();
    private volatile boolean enabled;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void register(int probeId) {
        registered.add(probeId);
    }

    public void unregister(int probeId) {
        registered.remove(probeId);
    }

    public boolean isEnabled(int probeId) {
        return enabled && registered.contains(probeId);
    }

    public void addProbeContext(ProbeContext context) {
        contexts.add(context);
    }

    /**
     * Ends a payload's timing; every mode ends it the same way.
     */
    public void end(BasePayloadInfo payload, int mode) {
        payload.calculateTime(null);
    }

    /**
     * Adds a payload made with its probe's context to the totals, annotated or not.
     */
    public void record(ProbeThreadManager threadManager, BasePayloadInfo payload, boolean annotate) {
        addPayload(payload.getContext(), payload);
    }

    /**
     * Adds a payload to the totals of its probe and description.
     */
    public void addPayload(ProbeContext context, BasePayloadInfo payload) {
        synchronized (payloads) {
            long[] total = payloads.computeIfAbsent(context.getProbe().getMetaData().getName() + " | " + payload.getDescription(), k -> new long[2]);
            total[0]++;
            total[1] += payload.getTime(BasePayloadInfo.MICROSECONDS);
        }
    }

    public void addEvent(ProbeEvent event) {
        ProbeContext context = event.getContext();
        ProbeMetaData metaData = context.getProbe().getMetaData();
        StringBuilder line = new StringBuilder("event | ").append(metaData.getName())
                .append(" | ").append(metaData.getTypeName(event.getType()))
                .append(" | ").append(event.getDescription())
                .append(" | ").append(event.getDurationMicro()).append(" us");
        if (context.getProbe() instanceof ServletInterceptor) {
            line.append(" | level ").append(event.getType());
        }
        TriggerLog.out.println(line);
        Map<Integer, long[]> types = second.computeIfAbsent(context, c -> new ConcurrentHashMap<>());
        long[] counts = types.computeIfAbsent(event.getType(), t -> new long[2]);
        synchronized (counts) {
            counts[0]++;
            counts[1] += event.getDurationMicro();
        }
    }

    /**
     * Writes the telemetries of the second that ends now.
     */
    public void sampleTelemetries() {
        for (ProbeContext context : contexts) {
            ProbeMetaData metaData = context.getProbe().getMetaData();
            Map<Integer, long[]> types = second.remove(context);
            if (metaData == null || !metaData.isTelemetry()) {
                continue;
            }
            List<ProbeMetaData.Telemetry> telemetries = metaData.getTelemetries();
            long[] custom = new long[telemetries.size()];
            if (context.getProbe() instanceof TelemetryProbe) {
                ((TelemetryProbe) context.getProbe()).fillTelemetryData(context, custom);
            }
            List<String> values = new ArrayList<>();
            boolean anyValue = false;
            int customIndex = 0;
            for (ProbeMetaData.Telemetry telemetry : telemetries) {
                long value = telemetry.custom ? custom[customIndex++] : computed(telemetry, types);
                if (value != Long.MIN_VALUE) {
                    anyValue |= value != 0;
                    values.add(telemetry.name + "=" + value + (telemetry.unit == TelemetryUnit.DURATION ? " us" : ""));
                }
            }
            if (anyValue) {
                TriggerLog.out.println("telemetry | " + metaData.getName() + " | " + String.join(", ", values));
            }
        }
    }

    private static long computed(ProbeMetaData.Telemetry telemetry, Map<Integer, long[]> types) {
        long count = 0;
        long duration = 0;
        for (int type : telemetry.eventTypes) {
            long[] counts = types == null ? null : types.get(type);
            if (counts != null) {
                count += counts[0];
                duration += counts[1];
            }
        }
        if (telemetry.unit == TelemetryUnit.COUNT) {
            return count;
        }
        return count == 0 ? Long.MIN_VALUE : duration / count;
    }

    /**
     * Writes a line a payload with its count and total time.
     */
    public void writePayloads() {
        synchronized (payloads) {
            for (Map.Entry<String, long[]> entry : payloads.entrySet()) {
                TriggerLog.out.println("payload | " + entry.getKey() + " | " + entry.getValue()[0] + " calls | " + entry.getValue()[1] + " us");
            }
        }
    }

    /**
     * Samples the telemetries once a second and writes the payload totals when the JVM exits.
     */
    public void start() {
        Thread sampler = new Thread(() -> {
            while (true) {
                try {
                    Thread.sleep(1000);
                    sampleTelemetries();
                } catch (InterruptedException e) {
                    return;
                }
            }
        }, "ZendeNo telemetry");
        sampler.setDaemon(true);
        sampler.start();
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            sampleTelemetries();
            writePayloads();
            TriggerLog.out.flush();
        }, "ZendeNo payloads"));
    }
}
