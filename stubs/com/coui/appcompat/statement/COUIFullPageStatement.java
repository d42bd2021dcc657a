// Stand-in for the COUI library's COUIFullPageStatement: a statement page with a title, the statement text, an accept button and an exit button.
package com.coui.appcompat.statement;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

public class COUIFullPageStatement extends LinearLayout {
    /** Button callbacks: a() the exit button, b() the accept button. */
    public interface f_2 {
        void a();

        void b();
    }

    private final TextView title;
    private final TextView appStatement;
    private final Button button;
    private final Button exitButton;
    private f_2 listener;

    public COUIFullPageStatement(Context context) {
        this(context, null);
    }

    public COUIFullPageStatement(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        int pad = Math.round(24 * getResources().getDisplayMetrics().density);
        setPadding(pad, pad, pad, pad);
        title = new TextView(context);
        title.setTextAppearance(android.R.style.TextAppearance_Material_Title);
        title.setGravity(Gravity.CENTER_HORIZONTAL);
        addView(title, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        ScrollView scroll = new ScrollView(context);
        appStatement = new TextView(context);
        scroll.addView(appStatement);
        addView(scroll, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
        button = new Button(context);
        button.setOnClickListener(v -> {
            if (listener != null) {
                listener.b();
            }
        });
        addView(button, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        exitButton = new Button(context, null, android.R.attr.borderlessButtonStyle);
        exitButton.setOnClickListener(v -> {
            if (listener != null) {
                listener.a();
            }
        });
        addView(exitButton, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void setTitleText(CharSequence text) {
        title.setText(text);
    }

    public void setButtonText(CharSequence text) {
        button.setText(text);
    }

    public void setExitButtonText(CharSequence text) {
        exitButton.setText(text);
    }

    public TextView getAppStatement() {
        return appStatement;
    }

    public void setButtonListener(f_2 listener) {
        this.listener = listener;
    }
}
