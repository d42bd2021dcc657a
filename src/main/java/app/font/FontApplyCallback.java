/*
 * Forwards the outcome of a font request to a TypefaceApplier. A retrieved typeface is passed on
 * as is, and on failure the typeface given to the constructor is applied instead. Once cancel has
 * been called, neither outcome reaches the applier.
 */
package app.font;

import android.graphics.Typeface;

public final class FontApplyCallback extends ResourcesFontCallback {

    private final Typeface typeface;
    private final TypefaceApplier applier;
    /**
     * Set only by cancel and never cleared, so cancelling is permanent for this callback.
     */
    private boolean cancelled;

    public FontApplyCallback(TypefaceApplier typefaceApplier, Typeface typeface) {
        this.typeface = typeface;
        this.applier = typefaceApplier;
    }

    private void applyTypeface(Typeface typefaceToApply) {
        if (!this.cancelled) {
            this.applier.apply(typefaceToApply);
        }
    }

    public void cancel() {
        this.cancelled = true;
    }

    @Override
    public void onFontRetrievalFailed(int reason) {
        applyTypeface(this.typeface);
    }

    @Override
    public void onFontRetrieved(Typeface retrievedTypeface, boolean synchronous) {
        applyTypeface(retrievedTypeface);
    }


    public interface TypefaceApplier {
        void apply(Typeface typeface);
    }
}
