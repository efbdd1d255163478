/*
 * Exercises GrpcProbeConfig, RequestResolverOptions, JmsOptions and ResolutionType through XML
 * reading, map writing and map reading, plus equality and hashing. Each options test reads
 * attributes from an element built by the xml helper, writes the options to a map, reads that map
 * into a fresh instance and compares the two. Repeated reads show that an attribute missing from
 * the XML leaves the earlier value in place.
 */
package com.zendeno.agent.probe.async.servlet;

import com.zendeno.agent.probe.grpc.GrpcProbeConfig;
import com.zendeno.agent.probe.middleware.JmsOptions;
import com.zendeno.agent.triggers.nanoxml.XMLElement;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class ProbeOptionsTest {

    /**
     * Encodes the snippet as UTF-8 and parses it into the element that every read method takes.
     */
    private static XMLElement xml(String text) throws Exception {
        return XMLElement.parse(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    void grpcOptionsKeepAbsentAttributesAndWriteNoDefaults() throws Exception {
        GrpcProbeConfig config = new GrpcProbeConfig();
        config.read(xml("<options recordClient='false'/>"));
        assertFalse(config.isRecordClient());
        assertTrue(config.isRecordServer());
        // This XML has no recordClient, so the false set by the first read survives; recordServer
        // defaults to true before this read.
        config.read(xml("<options recordServer='false'/>"));
        assertFalse(config.isRecordClient());

        Map<String, String> map = new HashMap<>();
        config.writeToMap(map);
        assertEquals(Map.of("recordClient", "false", "recordServer", "false"), map);
        // A fresh config writes nothing, so only values that differ from their defaults reach the
        // map.
        new GrpcProbeConfig().writeToMap(map = new HashMap<>());
        assertTrue(map.isEmpty());

        GrpcProbeConfig copy = new GrpcProbeConfig();
        copy.readFromMap(Map.of("recordClient", "false", "recordServer", "false"));
        assertEquals(config, copy);
        assertEquals(config.hashCode(), copy.hashCode());
        assertNotEquals(new GrpcProbeConfig(), copy);
        // This pins the hash of a default config at 32, so changing the hash formula breaks this
        // line.
        assertEquals(32, new GrpcProbeConfig().hashCode());
    }

    @Test
    void requestResolverOptionsReadOlderAttributesAndKeys() throws Exception {
        RequestResolverOptions options = new RequestResolverOptions();
        // The older attribute names urlSplitting, splittingResolution and requestResolvers are
        // still read; splittingResolution '2' gives SCRIPT_SERVLET, and the resolver list is split
        // on commas with the spaces trimmed.
        options.read(xml("<options urlSplitting='false' splittingResolution='2' fullQuery='true' requestResolvers='a.B, c.D'/>"));
        assertFalse(options.isUrlSplitting());
        assertEquals(ResolutionType.SCRIPT_SERVLET, options.getSplitType());
        assertTrue(options.isFullQuery());
        assertArrayEquals(new String[]{"a.B", "c.D"}, options.getResolverNames());

        // The split attribute sets urlSplitting, and the unknown splitType value leaves the
        // earlier SCRIPT_SERVLET in place.
        options.read(xml("<options split='true' splitType='unknown'/>"));
        assertTrue(options.isUrlSplitting());
        assertEquals(ResolutionType.SCRIPT_SERVLET, options.getSplitType());

        Map<String, String> map = new HashMap<>();
        options.writeToMap(map);
        // Only splitType (as its key "script") and fullQuery are written, yet the copy read back
        // from this map still equals the original.
        assertEquals(Map.of("splitType", "script", "fullQuery", "true"), map);
        RequestResolverOptions copy = new RequestResolverOptions();
        copy.readFromMap(map);
        assertEquals(options, copy);
        assertEquals(options.hashCode(), copy.hashCode());
        copy.setSplitType(ResolutionType.SCRIPT_GENERIC);
        assertNotEquals(options, copy);
        // SCRIPT_GENERIC enables the "genericResolvers" name and disables "requestResolvers".
        assertTrue(copy.isResolverEnabled("genericResolvers"));
        assertFalse(copy.isResolverEnabled("requestResolvers"));
    }

    @Test
    void jmsOptionsReadFlagsAndScript() throws Exception {
        JmsOptions options = new JmsOptions();
        // receiveEnabled keeps its default of true; getScript returns null for 'demo.Missing', but
        // the name is still written back to the map.
        options.read(xml("<options listenerEnabled='false' script='demo.Missing'/>"));
        assertTrue(options.isReceiveEnabled());
        assertFalse(options.isListenerEnabled());
        assertNull(options.getScript());

        Map<String, String> map = new HashMap<>();
        options.writeToMap(map);
        assertEquals(Map.of("listenerEnabled", "false", "script", "demo.Missing"), map);
        JmsOptions copy = new JmsOptions();
        copy.readFromMap(map);
        assertEquals(options, copy);
        assertEquals(options.hashCode(), copy.hashCode());
        assertNotEquals(new JmsOptions(), copy);
    }

    @Test
    void resolutionTypeKeysAliasesAndLabels() {
        // fromKey takes "1", the key "script" and the alias "none". A null key returns the given
        // default, and an unrecognised key returns null.
        assertEquals(ResolutionType.PATH, ResolutionType.fromKey("1", null));
        assertEquals(ResolutionType.SCRIPT_SERVLET, ResolutionType.fromKey("script", null));
        assertEquals(ResolutionType.SCRIPT_GENERIC, ResolutionType.fromKey("none", null));
        assertEquals(ResolutionType.PATH, ResolutionType.fromKey(null, ResolutionType.PATH));
        assertNull(ResolutionType.fromKey("other", null));
        assertEquals("generic", ResolutionType.SCRIPT_GENERIC.getKey());
        assertEquals("Script servlet", ResolutionType.SCRIPT_SERVLET.toString());
    }
}
