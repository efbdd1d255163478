package com.zendeno.api.agent;

/**
 * The context handed to every script call. Scripts receive it as their first parameter.
 */
public interface ScriptContext {
}
