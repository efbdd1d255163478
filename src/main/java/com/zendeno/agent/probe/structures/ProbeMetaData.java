/*
 * Describes a probe through a fluent builder: create sets the name, each setter returns the same
 * object for chaining, and the add methods append telemetries, whose order getTelemetries keeps.
 * Count and average-duration telemetries carry the event types they are computed from, while
 * custom ones carry none and are marked custom. getTypeName turns an event type number into its
 * display name.
 */
package com.zendeno.agent.probe.structures;

import java.util.ArrayList;
import java.util.List;

/**
 * What a probe records: its name, its event type names and its telemetries. Count and average
 * duration telemetries are computed from the events of the listed types; custom telemetries are
 * filled by the probe (TelemetryProbe), in the order they were added.
 */
public class ProbeMetaData {
    private final String name;
    private final List<Telemetry> telemetries = new ArrayList<>();
    /**
     * Starts empty, so until customTypeNames is called every type is shown by its number.
     */
    private String[] customTypeNames = new String[0];
    private String description;
    /**
     * Set to the probe name by the constructor; payloadName replaces it.
     */
    private String payloadName;
    private boolean payload;
    private boolean events;
    private boolean telemetry;
    private boolean formatPayloadOperation;
    private boolean deferredOperations;
    private boolean async;
    /**
     * The one flag that starts true; every other flag starts false until set.
     */
    private boolean controlObjectView = true;

    private ProbeMetaData(String name) {
        this.name = name;
        this.payloadName = name;
    }

    /**
     * The only way to get an instance, since the constructor is private.
     */
    public static ProbeMetaData create(String name) {
        return new ProbeMetaData(name);
    }

    public ProbeMetaData payload(boolean payload) {
        this.payload = payload;
        return this;
    }

    public ProbeMetaData events(boolean events) {
        this.events = events;
        return this;
    }

    public ProbeMetaData telemetry(boolean telemetry) {
        this.telemetry = telemetry;
        return this;
    }

    public ProbeMetaData customTypeNames(String... customTypeNames) {
        this.customTypeNames = customTypeNames;
        return this;
    }

    public ProbeMetaData formatPayloadOperation(boolean formatPayloadOperation) {
        this.formatPayloadOperation = formatPayloadOperation;
        return this;
    }

    public ProbeMetaData deferredOperations(boolean deferredOperations) {
        this.deferredOperations = deferredOperations;
        return this;
    }

    public ProbeMetaData async(boolean async) {
        this.async = async;
        return this;
    }

    public ProbeMetaData controlObjectView(boolean controlObjectView) {
        this.controlObjectView = controlObjectView;
        return this;
    }

    public ProbeMetaData payloadName(String payloadName) {
        this.payloadName = payloadName;
        return this;
    }

    public ProbeMetaData description(String description) {
        this.description = description;
        return this;
    }

    public void addCountTelemetry(String name, int[] eventTypes, String shortName, boolean stacked) {
        telemetries.add(new Telemetry(name, TelemetryUnit.COUNT, eventTypes, false));
    }

    public void addAverageDurationTelemetry(String name, int[] eventTypes, String shortName, boolean stacked) {
        telemetries.add(new Telemetry(name, TelemetryUnit.DURATION, eventTypes, false));
    }

    public void addCustomTelemetry(String name, TelemetryUnit unit, int flags, String shortName, boolean stacked) {
        // A custom telemetry gets null event types and custom set to true, so code reading
        // eventTypes must check custom or null first.
        telemetries.add(new Telemetry(name, unit, null, true));
    }

    public String getName() {
        return name;
    }

    public List<Telemetry> getTelemetries() {
        return telemetries;
    }

    public boolean isTelemetry() {
        return telemetry;
    }

    /**
     * The name of an event type, or its number when the probe names no such type.
     */
    public String getTypeName(int type) {
        // Both bounds are checked, so with names {"read", "write"} type 1 gives "write", while 2
        // and -1 give "2" and "-1".
        return type >= 0 && type < customTypeNames.length ? customTypeNames[type] : String.valueOf(type);
    }

    /**
     * One telemetry entry; for the count and duration kinds, eventTypes holds the array passed in
     * and custom is false.
     */
    public static class Telemetry {
        public final String name;
        public final TelemetryUnit unit;
        public final int[] eventTypes;
        public final boolean custom;

        Telemetry(String name, TelemetryUnit unit, int[] eventTypes, boolean custom) {
            this.name = name;
            this.unit = unit;
            this.eventTypes = eventTypes;
            this.custom = custom;
        }
    }
}
