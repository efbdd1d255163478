package com.zendeno.agent.scripting;

import com.zendeno.agent.triggers.nanoxml.XMLElement;

public class XmlAttributes {

    /**
     * The attribute's value, null when the element has none.
     */
    public static String getAttribute(XMLElement element, String name) {
        return element.getStringAttribute(name, null);
    }
}
