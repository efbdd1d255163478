package com.zendeno.agent.scripting;

import com.zendeno.agent.triggers.nanoxml.XMLElement;

/**
 * The method that a scripted probe's method element names: its class, name and descriptor
 * (signature); without a signature every method of that name is meant.
 */
public class MethodSpec {
    private final String className;
    private final String methodName;
    private final String signature;

    public MethodSpec(XMLElement element) {
        this.className = XmlAttributes.getAttribute(element, "class");
        this.methodName = XmlAttributes.getAttribute(element, "name");
        this.signature = XmlAttributes.getAttribute(element, "signature");
    }

    public String getClassName() {
        return className;
    }

    public String getMethodName() {
        return methodName;
    }

    public String getSignature() {
        return signature;
    }
}
