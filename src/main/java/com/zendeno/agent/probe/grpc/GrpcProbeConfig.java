/*
 * Holds the probe's two recording switches, client and server, both on by default, and moves them
 * to and from XML elements and attribute maps. GrpcProbe copies them in setConfiguration.
 * equalValues and hashCode compare only these two flags.
 */
package com.zendeno.agent.probe.grpc;

import com.zendeno.agent.probe.ProbeOptions;
import com.zendeno.agent.triggers.nanoxml.XMLElement;

import java.io.IOException;

public class GrpcProbeConfig extends ProbeOptions {

    private static final String RECORD_CLIENT_ATTR = "recordClient";
    private static final String RECORD_SERVER_ATTR = "recordServer";
    /**
     * These defaults are true, while GrpcProbe's own flags start false until a config is applied.
     */
    private static final boolean DEFAULT_RECORD_CLIENT = true;
    private static final boolean DEFAULT_RECORD_SERVER = true;
    private boolean recordClient = DEFAULT_RECORD_CLIENT;
    private boolean recordServer = DEFAULT_RECORD_SERVER;

    public boolean isRecordClient() {
        return recordClient;
    }

    public void setRecordClient(boolean recordClient) {
        this.recordClient = recordClient;
    }

    public boolean isRecordServer() {
        return recordServer;
    }

    public void setRecordServer(boolean recordServer) {
        this.recordServer = recordServer;
    }

    @Override
    public void read(XMLElement xmlElement) throws IOException {
        super.read(xmlElement);
        // Each flag falls back to its current value, which is true for a fresh config.
        this.recordClient = xmlElement.getBooleanAttribute(RECORD_CLIENT_ATTR, recordClient);
        this.recordServer = xmlElement.getBooleanAttribute(RECORD_SERVER_ATTR, recordServer);
    }

    @Override
    public void readFromMap(Object attributes) {
        // As in read, an absent attribute leaves the current flag unchanged.
        recordClient = getBoolean(attributes, RECORD_CLIENT_ATTR, recordClient);
        recordServer = getBoolean(attributes, RECORD_SERVER_ATTR, recordServer);
    }

    @Override
    public void writeToMap(Object attributesImpl) {
        // Each flag is written together with its default, true, next to its current value.
        putBoolean(attributesImpl, RECORD_CLIENT_ATTR, recordClient, DEFAULT_RECORD_CLIENT);
        putBoolean(attributesImpl, RECORD_SERVER_ATTR, recordServer, DEFAULT_RECORD_SERVER);
    }

    @Override
    protected boolean equalValues(ProbeOptions o) {
        // The cast assumes the caller passes a GrpcProbeConfig; any other ProbeOptions type throws
        // ClassCastException here.
        GrpcProbeConfig that = (GrpcProbeConfig) o;
        if (recordClient != that.recordClient) return false;
        if (recordServer != that.recordServer) return false;
        return true;
    }

    @Override
    public int hashCode() {
        // This uses the same two flags as equalValues, so equal configs hash alike. For example, both
        // flags true give 31 * 1 + 1 = 32.
        int result = (recordClient ? 1 : 0);
        result = 31 * result + (recordServer ? 1 : 0);
        return result;
    }
}
