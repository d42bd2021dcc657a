/*
 * Turns a click on a text span into an accessibility action on a stored node, identifying the span
 * by putting its id in the action's arguments.
 */
package app.accessibility;

import android.os.Bundle;
import android.text.style.ClickableSpan;
import android.view.View;

import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;

public final class AccessibleClickableSpan extends ClickableSpan {
    private final int spanId;
    private final AccessibilityNodeInfoCompat nodeInfo;
    private final int actionId;

    public AccessibleClickableSpan(
            int spanId,
            AccessibilityNodeInfoCompat nodeInfo,
            int actionId
    ) {
        this.spanId = spanId;
        this.nodeInfo = nodeInfo;
        this.actionId = actionId;
    }

    // Forwards the click to the node as an action carrying the original span id.
    @Override
    public void onClick(View widget) {
        // A new Bundle is built for every click, so clicks share no state; the clicked widget
        // itself is not used.
        Bundle arguments = new Bundle();
        arguments.putInt("ACCESSIBILITY_CLICKABLE_SPAN_ID", spanId);
        nodeInfo.performAction(actionId, arguments);
    }
}
