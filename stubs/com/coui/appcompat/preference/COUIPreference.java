// Stand-in for the COUI library's COUIPreference: an androidx Preference with an assignment text, a second summary, an end icon and title/summary colours shown in its row (shrunk names as the callers use them).
package com.coui.appcompat.preference;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Outline;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;
import com.support.appcompat.R;

public class COUIPreference extends Preference {
    private CharSequence assignment;
    private CharSequence statusText;
    private Drawable endIcon;
    private ColorStateList titleColor;
    private ColorStateList summaryColor;
    private int iconRadius = -1;
    private boolean appIconSize;
    private boolean summaryLinksClickable;
    private boolean summaryEnabledWhenDisabled;

    public COUIPreference(Context context) {
        super(context);
    }

    public COUIPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public COUIPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public COUIPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /** Sets the assignment: the value text shown at the end of the row. */
    public void Y0(CharSequence text) {
        if (!TextUtils.equals(assignment, text)) {
            assignment = text;
            notifyChanged();
        }
    }

    /** The assignment text. */
    public CharSequence V0() {
        return assignment;
    }

    /** Sets a second summary (status) shown before the assignment; null hides it. */
    public void d1(CharSequence text) {
        if (!TextUtils.equals(statusText, text)) {
            statusText = text;
            notifyChanged();
        }
    }

    /** Sets the icon at the end of the row; null clears it. */
    public void c1(Drawable drawable) {
        if (endIcon != drawable) {
            endIcon = drawable;
            notifyChanged();
        }
    }

    /** Summary text colour. */
    public void e1(ColorStateList color) {
        summaryColor = color;
        notifyChanged();
    }

    /** Title text colour. */
    public void f1(ColorStateList color) {
        titleColor = color;
        notifyChanged();
    }

    /** Corner radius in px of the row's icon (0 = square corners). */
    public void Z0(int radius) {
        iconRadius = radius;
        notifyChanged();
    }

    /** Shows the row's icon at the system app-icon size. */
    public void a1(boolean appIcon) {
        appIconSize = appIcon;
        notifyChanged();
    }

    /** Lets clickable spans in the summary take taps. */
    public void b1(boolean clickable) {
        summaryLinksClickable = clickable;
        notifyChanged();
    }

    /** Keeps the summary enabled (its links usable) while the row is disabled. */
    public void h1(boolean enabled) {
        summaryEnabledWhenDisabled = enabled;
        notifyChanged();
    }

    /** The view the divider under this row starts at (null: the row's start padding). */
    public View f() {
        return null;
    }

    /** The view the divider under this row ends at (null: the row's end padding). */
    public View h() {
        return null;
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        bindColor(holder.findViewById(android.R.id.title), titleColor);
        bindColor(holder.findViewById(android.R.id.summary), summaryColor);
        View summary = holder.findViewById(android.R.id.summary);
        if (summary instanceof TextView) {
            // Set on every bind, since the row's views may have been bound to another preference.
            ((TextView) summary).setMovementMethod(summaryLinksClickable ? LinkMovementMethod.getInstance() : null);
            if (summaryEnabledWhenDisabled && !isEnabled()) {
                summary.setEnabled(true);
            }
        }
        View icon = holder.findViewById(android.R.id.icon);
        if (icon instanceof ImageView) {
            if (appIconSize) {
                int size = getContext().getResources().getDimensionPixelSize(android.R.dimen.app_icon_size);
                ViewGroup.LayoutParams lp = icon.getLayoutParams();
                lp.width = size;
                lp.height = size;
                icon.setLayoutParams(lp);
            }
            icon.setClipToOutline(iconRadius >= 0);
            if (iconRadius >= 0) {
                final int radius = iconRadius;
                icon.setOutlineProvider(new ViewOutlineProvider() {
                    @Override
                    public void getOutline(View view, Outline outline) {
                        outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), radius);
                    }
                });
            }
        }
        bindEndViews(holder);
    }

    private void bindEndViews(PreferenceViewHolder holder) {
        View frame = holder.findViewById(android.R.id.widget_frame);
        if (!(frame instanceof ViewGroup)) {
            return;
        }
        ViewGroup widgetFrame = (ViewGroup) frame;
        LinearLayout end = widgetFrame.findViewWithTag(COUIPreference.class);
        boolean show = !TextUtils.isEmpty(statusText) || !TextUtils.isEmpty(assignment) || endIcon != null;
        if (end == null) {
            if (!show) {
                return;
            }
            end = new LinearLayout(getContext());
            end.setTag(COUIPreference.class);
            end.setGravity(Gravity.CENTER_VERTICAL);
            end.addView(new TextView(getContext()));
            end.addView(new TextView(getContext()));
            end.addView(new ImageView(getContext()));
            widgetFrame.addView(end, 0);
        }
        end.setVisibility(show ? View.VISIBLE : View.GONE);
        if (show) {
            widgetFrame.setVisibility(View.VISIBLE);
        } else if (widgetFrame.getChildCount() == 1) {
            widgetFrame.setVisibility(View.GONE);
        }
        bindText((TextView) end.getChildAt(0), statusText);
        bindText((TextView) end.getChildAt(1), assignment);
        ImageView iconView = (ImageView) end.getChildAt(2);
        iconView.setImageDrawable(endIcon);
        iconView.setVisibility(endIcon != null ? View.VISIBLE : View.GONE);
    }

    /** Applies the colour, or restores the text view's own colour when there is none. */
    private static void bindColor(View view, ColorStateList color) {
        if (!(view instanceof TextView)) {
            return;
        }
        TextView text = (TextView) view;
        if (text.getTag(R.id.coui_default_text_color) == null) {
            text.setTag(R.id.coui_default_text_color, text.getTextColors());
        }
        text.setTextColor(color != null ? color : (ColorStateList) text.getTag(R.id.coui_default_text_color));
    }

    private static void bindText(TextView view, CharSequence text) {
        view.setText(text);
        view.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
    }
}
