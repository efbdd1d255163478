/*
 * Builds a small tree of elements from an XML stream: parse runs the JDK DOM parser, and
 * fromElement copies each element's tag, attributes and child elements into XMLElement objects,
 * recursively. Callers then read attributes as strings or booleans, with a default for absent
 * values, and walk the children through the returned vector.
 */
package com.zendeno.agent.triggers.nanoxml;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

/**
 * An XML element with its attributes and child elements, parsed with the JDK's XML parser.
 */
public class XMLElement {
    private final String name;
    private final Map<String, String> attributes = new LinkedHashMap<>();
    private final Vector<XMLElement> children = new Vector<>();

    public XMLElement(String name) {
        this.name = name;
    }

    /**
     * Parses a document and returns its root element. Malformed XML throws IOException.
     */
    public static XMLElement parse(InputStream in) throws IOException {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Makes the parser reject any document with a DOCTYPE declaration; if the parser
            // doesn't know this feature, setFeature throws ParserConfigurationException, which
            // also ends up as IOException.
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            DocumentBuilder builder = factory.newDocumentBuilder();
            // reports errors by throwing only, not on the standard error stream
            builder.setErrorHandler(new DefaultHandler());
            return fromElement(builder.parse(in).getDocumentElement());
        } catch (SAXException | ParserConfigurationException e) {
            // The message keeps the parser's text and the exception keeps it as cause, so callers
            // need to handle only IOException.
            throw new IOException("Invalid XML: " + e.getMessage(), e);
        }
    }

    /**
     * Text, comments and other non-element nodes are dropped; only element children are kept, in
     * document order.
     */
    private static XMLElement fromElement(Element element) {
        XMLElement xml = new XMLElement(element.getTagName());
        NamedNodeMap attributes = element.getAttributes();
        for (int i = 0; i < attributes.getLength(); i++) {
            Node attribute = attributes.item(i);
            // Attributes are stored under their node names, so a prefixed attribute keeps its full
            // name, such as xml:lang.
            xml.setAttribute(attribute.getNodeName(), attribute.getNodeValue());
        }
        NodeList nodes = element.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            if (nodes.item(i) instanceof Element) {
                xml.children.add(fromElement((Element) nodes.item(i)));
            }
        }
        return xml;
    }

    public String getName() {
        return name;
    }

    /**
     * Returns the element's own vector, raw-typed; its entries are XMLElement objects.
     */
    public Vector getChildren() {
        return children;
    }

    public void setAttribute(String name, String value) {
        attributes.put(name, value);
    }

    /**
     * Only an absent attribute gives the default; a present value is returned unchanged.
     */
    public String getStringAttribute(String name, String defaultValue) {
        String value = attributes.get(name);
        return value == null ? defaultValue : value;
    }

    /**
     * Only "true" and "false" (any case) are read; any other value gives the default.
     */
    public boolean getBooleanAttribute(String name, boolean defaultValue) {
        String value = attributes.get(name);
        if ("true".equalsIgnoreCase(value)) {
            return true;
        } else if ("false".equalsIgnoreCase(value)) {
            return false;
        }
        return defaultValue;
    }
}
