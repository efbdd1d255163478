package com.zendeno.agent;

/**
 * Display labels of enum constants: the name in words, first letter upper case, for example
 * SCRIPT_SERVLET gives "Script servlet".
 */
public class EnumLabels {

    public static String getLabel(Enum<?> value) {
        String words = value.name().replace('_', ' ').toLowerCase();
        return Character.toUpperCase(words.charAt(0)) + words.substring(1);
    }
}
