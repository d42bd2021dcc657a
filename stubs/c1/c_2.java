// Stand-in for the COUI library's COUIAlertDialogBuilder under its shrunk name c1.c_2, on androidx AlertDialog.Builder (w = setTitle, j/i = setMessage, s/t0 = setPositiveButton, m/l = setNegativeButton, a = create, z = show).
package c1;

import android.content.Context;
import android.content.DialogInterface;
import androidx.appcompat.app.AlertDialog;

public class c_2 extends AlertDialog.Builder {
    public c_2(Context context) {
        super(context);
    }

    public c_2(Context context, int themeResId) {
        super(context, themeResId);
    }

    /** styleResId is laid over the dialog theme of the builder's context (0: none). */
    public c_2(Context context, int themeResId, int styleResId) {
        super(context, themeResId);
        if (styleResId != 0) {
            getContext().getTheme().applyStyle(styleResId, true);
        }
    }

    public c_2 w(CharSequence title) {
        setTitle(title);
        return this;
    }

    public c_2 j(CharSequence message) {
        setMessage(message);
        return this;
    }

    public c_2 i(int messageId) {
        setMessage(messageId);
        return this;
    }

    public c_2 s(CharSequence text, DialogInterface.OnClickListener listener) {
        setPositiveButton(text, listener);
        return this;
    }

    public c_2 t0(int textId, DialogInterface.OnClickListener listener) {
        setPositiveButton(textId, listener);
        return this;
    }

    public c_2 m(CharSequence text, DialogInterface.OnClickListener listener) {
        setNegativeButton(text, listener);
        return this;
    }

    public c_2 l(int textId, DialogInterface.OnClickListener listener) {
        setNegativeButton(textId, listener);
        return this;
    }

    public AlertDialog a() {
        return create();
    }

    public AlertDialog z() {
        return show();
    }
}
