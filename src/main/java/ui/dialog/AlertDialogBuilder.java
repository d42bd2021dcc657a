package ui.dialog;

import android.content.Context;

import c1.c_2;

/**
 * The app's alert-dialog builder: the COUI dialog builder (c1.c_2) with the theme and style
 * constructors the screens use.
 */
public class AlertDialogBuilder extends c_2 {

    public AlertDialogBuilder(Context context) {
        super(context);
    }

    public AlertDialogBuilder(Context context, int themeResId) {
        super(context, themeResId);
    }

    public AlertDialogBuilder(Context context, int themeResId, int styleResId) {
        super(context, themeResId, styleResId);
    }
}
