// Stand-in for the COUI library's COUIAlertDialogBuilder under its shrunk name c1.c_2, on androidx AlertDialog.Builder (w = setTitle, j = setMessage, s = setPositiveButton, m = setNegativeButton, z = show).
package c1;

import android.content.Context;
import android.content.DialogInterface;
import androidx.appcompat.app.AlertDialog;

public class c_2 extends AlertDialog.Builder {
    public c_2(Context context) {
        super(context);
    }

    public c_2 w(CharSequence title) {
        setTitle(title);
        return this;
    }

    public c_2 j(CharSequence message) {
        setMessage(message);
        return this;
    }

    public c_2 s(CharSequence text, DialogInterface.OnClickListener listener) {
        setPositiveButton(text, listener);
        return this;
    }

    public c_2 m(CharSequence text, DialogInterface.OnClickListener listener) {
        setNegativeButton(text, listener);
        return this;
    }

    public AlertDialog z() {
        return show();
    }
}
