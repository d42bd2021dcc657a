/*
 * Declares the two outcomes of a font request: failure with an int reason, or a retrieved typeface
 * with a synchronous flag.
 */
package app.font;

import android.graphics.Typeface;

public abstract class ResourcesFontCallback {
    public abstract void onFontRetrievalFailed(int reason);

    public abstract void onFontRetrieved(Typeface typeface, boolean synchronous);
}
