package span;

import android.content.Context;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import com.oplus.securitypermission.R;

import theme.ThemeUtils;

/**
 * A link inside text, drawn in the theme's accent colour without underline. A tap runs the action
 * given to setClickAction; subclasses may override onClick instead.
 */
public class LinkClickSpan extends ClickableSpan {
    private final Context context;
    private Runnable clickAction;

    public LinkClickSpan(Context context) {
        this.context = context;
    }

    public void setClickAction(Runnable clickAction) {
        this.clickAction = clickAction;
    }

    @Override
    public void onClick(View widget) {
        if (clickAction != null) {
            clickAction.run();
        }
    }

    @Override
    public void updateDrawState(TextPaint textPaint) {
        textPaint.setColor(ThemeUtils.getAttrColor(context, R.attr.colorAccent));
        textPaint.setUnderlineText(false);
    }
}
