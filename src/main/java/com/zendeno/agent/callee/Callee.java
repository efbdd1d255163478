package com.zendeno.agent.callee;

import com.zendeno.agent.util.InterceptionDefinition;

/**
 * Maps the handler names of a probe's definitions to the probe's calls. The weaver calls it on
 * enter, on normal exit and on a throw of each woven method; only enter gets the arguments, the
 * exit and throw hooks get an empty array.
 */
public interface Callee {

    /**
     * Returns the value for the definition's replaced argument; ignored where it has none.
     */
    Object enter(InterceptionDefinition definition, Object self, Object[] args);

    default void exit(InterceptionDefinition definition, Object self, Object[] args, Object result) {
    }

    default void error(InterceptionDefinition definition, Object self, Object[] args, Throwable t) {
    }
}
