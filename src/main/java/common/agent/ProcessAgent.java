/*
 * Hands an event record to the shared AgentManager instance; unlike CommonAgent, nothing here
 * catches exceptions.
 */
package common.agent;

import android.content.Context;

import event.EventRecord;

import manager.AgentManager;

public class ProcessAgent extends BaseAgent {
    public static void recordEvent(Context context, EventRecord eventRecord) {
        AgentManager.getInstance().addEventRecord(context, eventRecord);
    }
}
