/*
 * Immutable value holder for a card action: a required widget code, an int action and an optional
 * string map of parameters, compared field by field.
 */
package seedling2;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import java.util.Map;

public final class SeedlingCardAction {

    /**
     * Holds no state or methods; it exists only as a shared static instance.
     */
    public static final Companion companion = new Companion(null);

    private final String widgetCode;

    private final int action;

    private final Map<String, String> param;

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }
    }

    public SeedlingCardAction(String widgetCode, int action, Map<String, String> param) {
        // A null widget code throws at once, which is why hashCode can call it without a check.
        Intrinsics.checkNotNullParameter(widgetCode, "widgetCode");
        this.widgetCode = widgetCode;
        this.action = action;
        this.param = param;
    }

    public final Map<String, String> getParam() {
        return this.param;
    }

    public final String getWidgetCode() {
        return this.widgetCode;
    }

    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof SeedlingCardAction)) {
            return false;
        }
        SeedlingCardAction seedlingCardAction = (SeedlingCardAction) other;
        // Intrinsics.areEqual is null-safe, so two actions that both have a null param map compare
        // equal.
        return Intrinsics.areEqual(this.widgetCode, seedlingCardAction.widgetCode) && this.action == seedlingCardAction.action && Intrinsics.areEqual(this.param, seedlingCardAction.param);
    }

    public int hashCode() {
        // Uses the 31-multiplier chain: with a widget code hash h and action 2, the value is (h *
        // 31 + 2) * 31 plus the map's hash, or plus 0 when param is null.
        int result = ((this.widgetCode.hashCode() * 31) + Integer.hashCode(this.action)) * 31;
        Map<String, String> map = this.param;
        return result + (map == null ? 0 : map.hashCode());
    }

    public String toString() {
        return "SeedlingCardAction(widgetCode=" + this.widgetCode + ", action=" + this.action + ", param=" + this.param + ")";
    }
}
