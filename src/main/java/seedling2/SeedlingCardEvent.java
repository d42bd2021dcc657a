/*
 * Immutable value holder tying a card to an int action and a JSON parameter object, with equality,
 * hashing and toString over all three fields.
 */
package seedling2;

import com.oplus.pantanal.seedling.bean.SeedlingCard;

import kotlin.jvm.internal.Intrinsics;

import org.json.JSONObject;

public final class SeedlingCardEvent {

    private final SeedlingCard card;

    private final int action;

    private final JSONObject params;

    public SeedlingCardEvent(SeedlingCard card, int action, JSONObject params) {
        // Both the card and the params must be non-null, and a null throws here. This lets
        // hashCode call both without checks.
        Intrinsics.checkNotNullParameter(card, "card");
        Intrinsics.checkNotNullParameter(params, "params");
        this.card = card;
        this.action = action;
        this.params = params;
    }

    public final int getAction() {
        return this.action;
    }

    public final SeedlingCard getCard() {
        return this.card;
    }

    public final JSONObject getParams() {
        return this.params;
    }

    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof SeedlingCardEvent)) {
            return false;
        }
        SeedlingCardEvent seedlingCardEvent = (SeedlingCardEvent) other;
        // The params are compared with their own equals method, so matching depends on how
        // JSONObject defines equality.
        return Intrinsics.areEqual(this.card, seedlingCardEvent.card) && this.action == seedlingCardEvent.action && Intrinsics.areEqual(this.params, seedlingCardEvent.params);
    }

    public int hashCode() {
        // The same 31-multiplier chain as SeedlingCardAction, with card hash, then action, then
        // the params hash. No null branch is needed because the constructor rejects nulls.
        return (((this.card.hashCode() * 31) + Integer.hashCode(this.action)) * 31) + this.params.hashCode();
    }

    public String toString() {
        return "SeedlingCardEvent(card=" + this.card + ", action=" + this.action + ", params=" + this.params + ")";
    }
}
