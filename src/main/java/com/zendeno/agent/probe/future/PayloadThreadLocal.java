/*
 * Keeps one ThreadState per thread, built on first get through initialValue, that counts how
 * deeply probed calls nest and holds the payload of the outermost one. endPayload steps the depth
 * down and hands back the payload only when the outermost level is left; takePayload clears it at
 * any depth.
 */
package com.zendeno.agent.probe.future;

import com.zendeno.agent.ProbeThreadManager;
import com.zendeno.agent.ZendeNoThreadManager;
import com.zendeno.agent.probe.payload.BasePayloadInfo;

public class PayloadThreadLocal extends ThreadLocal {

    protected ThreadState createState() {
        return new ThreadState();
    }

    public BasePayloadInfo endPayload() {
        return ((ThreadState) this.get()).exit();
    }

    public BasePayloadInfo takePayload() {
        return ((ThreadState) this.get()).clearPayload();
    }

    public void setPayload(BasePayloadInfo payload) {
        ((ThreadState) this.get()).payload = payload;
    }

    @Override
    protected Object initialValue() {
        return this.createState();
    }

    // Per-thread nesting depth and the payload of the outermost call
    public static class ThreadState {

        public final ProbeThreadManager threadManager = ZendeNoThreadManager.getZendeNoThreadManager();

        public BasePayloadInfo payload;

        private int depth;

        public boolean enter() {
            // Post-increment, so this is true only when depth was zero and every nested enter
            // returns false.
            return this.depth++ == 0;
        }

        public BasePayloadInfo exit() {
            // An exit without a matching enter leaves depth at zero and returns null.
            if (this.depth > 0) {
                --this.depth;
                if (this.depth == 0) {
                    BasePayloadInfo result = this.payload;
                    this.payload = null;
                    return result;
                }
            }

            return null;
        }

        public BasePayloadInfo clearPayload() {
            BasePayloadInfo result = this.payload;
            this.payload = null;
            return result;
        }
    }
}
