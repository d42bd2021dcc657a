/*
 * Forwards a track event to the shared AgentManager instance, catching any Throwable from that
 * call and logging it under the CommonAgent tag instead of rethrowing.
 */
package common.agent;

import android.content.Context;

import event.TrackEvent;

import manager.AgentManager;

import logging.AgentLog;

public class CommonAgent extends BaseAgent{
    private static String describeError(Throwable e) {
        return "recordCommon: addTrackEvent exception:" + e;
    }

    public static void recordCommonEvent(Context context, TrackEvent event) {
        try {
            AgentManager.getInstance().addTrackEvent(context, event);
        } catch (Throwable e) {
            AgentLog.error("CommonAgent", () -> describeError(e));
        }
    }
}
