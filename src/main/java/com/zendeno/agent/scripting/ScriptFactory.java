package com.zendeno.agent.scripting;

import com.zendeno.agent.util.Script;

/**
 * Makes script instances from the script classes that the config names.
 */
public class ScriptFactory {

    public static Script load(String className, ClassLoader loader) throws ReflectiveOperationException {
        return (Script) Class.forName(className, true, loader).getDeclaredConstructor().newInstance();
    }
}
