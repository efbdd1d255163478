package com.zendeno.agent.metrics.status;

/**
 * Counts the statuses recorded for a thread's requests.
 */
public class StatusTracker {
    private int count;

    public void record(int status) {
        count++;
    }

    public int getCount() {
        return count;
    }
}
