package ui.dialog;

import android.content.Context;
import android.util.TypedValue;
import android.widget.FrameLayout;

import androidx.appcompat.app.AlertDialog;

import com.coui.appcompat.checkbox.COUICheckBox;
import com.oplus.securitypermission.R;

/**
 * Alert-dialog builder whose dialog carries a check box (id cb_ignore_dialog) under the message,
 * with the text and initial state set here.
 */
public class AlertDialogBuilder2 extends AlertDialogBuilder {
    private CharSequence checkBoxText;
    private boolean checkBoxChecked;

    public AlertDialogBuilder2(Context context) {
        super(context);
    }

    public AlertDialogBuilder2 setCheckBoxText(int textId) {
        checkBoxText = getContext().getText(textId);
        return this;
    }

    public AlertDialogBuilder2 setCheckBoxChecked(boolean checked) {
        checkBoxChecked = checked;
        return this;
    }

    @Override
    public AlertDialog create() {
        Context context = getContext();
        COUICheckBox checkBox = new COUICheckBox(context);
        checkBox.setId(R.id.cb_ignore_dialog);
        checkBox.setText(checkBoxText);
        checkBox.setChecked(checkBoxChecked);
        FrameLayout frame = new FrameLayout(context);
        int padding = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24,
                context.getResources().getDisplayMetrics()));
        frame.setPadding(padding, 0, padding, 0);
        frame.addView(checkBox);
        setView(frame);
        return super.create();
    }

    /**
     * Drops the builder's hold on the check box view once the dialog has been created; the
     * dialog keeps its own.
     */
    public void releaseBuilder() {
        setView(null);
        checkBoxText = null;
    }
}
