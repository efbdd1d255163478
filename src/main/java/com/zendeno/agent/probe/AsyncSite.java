package com.zendeno.agent.probe;

/**
 * A place where a call leaves this JVM. Its remote string names it to the receiving side, which
 * enters the remote call of that name.
 */
public class AsyncSite {
    private final String remoteString;

    public AsyncSite(String remoteString) {
        this.remoteString = remoteString;
    }

    public String getRemoteStringInAgent() {
        return remoteString;
    }
}
