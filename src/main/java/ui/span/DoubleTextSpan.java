/*
 * Replaces a run of text with two stacked lines, a title above a smaller description, both in one
 * color and centered on each other. Before truncating, the constructor sets up the paints and
 * measures both strings, because truncation compares those widths with maxWidth and re-measures
 * whatever it shortens. getSize reports the wider line as the span width, and draw places both
 * baselines around the line baseline y.
 */
package ui.span;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ReplacementSpan;

import font.FontScaleCalculator;

import com.support.appcompat.R;

public class DoubleTextSpan extends ReplacementSpan {

    private String title;

    private String desc;

    private int maxWidth;

    private Context context;

    private TextPaint titlePaint;

    private TextPaint descPaint;

    private int titleWidth;

    private int descWidth;

    private int topMargin;

    private int leftPadding;

    private boolean rtl;

    private int boundWidth;

    private int textColor;

    /**
     * A negative boundWidth is stored as 0. The call order below matters: initPaints reads context
     * and textColor, and truncateTexts needs the widths initPaints measures.
     */
    public DoubleTextSpan(Context context, String title, String desc, int maxWidth, int boundWidth, int leftPadding, int textColor, Paint paint, boolean rtl) {
        this.title = title;
        this.desc = desc;
        this.maxWidth = maxWidth;
        this.boundWidth = boundWidth < 0 ? 0 : boundWidth;
        this.context = context;
        this.leftPadding = leftPadding;
        this.textColor = textColor;
        this.rtl = rtl;
        this.titlePaint = new TextPaint(paint);
        initPaints();
        truncateTexts();
    }

    /**
     * Truncates the measured width before halving, so a space measuring 9.6 gives 4.
     */
    private int getSpaceWidth() {
        return (int) this.titlePaint.measureText(" ") / 2;
    }

    /**
     * Half the width difference, the offset that centers the shorter line on the longer one;
     * widths 100 and 60 give 20.
     */
    private int getGapWidth() {
        return Math.abs(this.titleWidth - this.descWidth) / 2;
    }

    /**
     * Lays the text out on one line at the given width with an ellipsis at the end; empty text or
     * a negative width gives an empty string.
     */
    private String ellipsizeToWidth(String text, int width, TextPaint textPaint) {
        if (TextUtils.isEmpty(text) || width < 0) {
            return "";
        }
        return StaticLayout.Builder.obtain(text, 0, text.length(), textPaint, width).setMaxLines(1).setEllipsize(TextUtils.TruncateAt.END).build().getText().toString();
    }

    private int getTotalWidth() {
        if (TextUtils.isEmpty(this.desc) || TextUtils.isEmpty(this.title)) {
            return 0;
        }
        return Math.max(this.descWidth, this.titleWidth);
    }

    private void truncateTexts() {
        int currentDescWidth = this.descWidth;
        int descMaxWidth = this.maxWidth;
        if (currentDescWidth > descMaxWidth) {
            String ellipsizedDesc = ellipsizeToWidth(this.desc, descMaxWidth, this.descPaint);
            this.desc = ellipsizedDesc;
            this.descWidth = (int) this.descPaint.measureText(ellipsizedDesc);
        }
        int currentTitleWidth = this.titleWidth;
        int titleMaxWidth = this.maxWidth;
        if (currentTitleWidth > titleMaxWidth) {
            String ellipsizedTitle = ellipsizeToWidth(this.title, titleMaxWidth, this.titlePaint);
            this.title = ellipsizedTitle;
            this.titleWidth = (int) this.titlePaint.measureText(ellipsizedTitle);
        }
    }

    /**
     * descPaint is copied from titlePaint after its color is set, so the two paints differ only in
     * their font-scaled sizes.
     */
    private void initPaints() {
        float fontScale = this.context.getResources().getConfiguration().fontScale;
        int dimensionPixelSize = this.context.getResources().getDimensionPixelSize(R.dimen.coui_btn_desc_text_size);
        int dimensionPixelSize2 = this.context.getResources().getDimensionPixelSize(R.dimen.coui_btn_desc_sub_text_size);
        int titleTextSize = (int) FontScaleCalculator.scaleFontSize(dimensionPixelSize, fontScale, 2);
        int descTextSize = (int) FontScaleCalculator.scaleFontSize(dimensionPixelSize2, fontScale, 2);
        this.titlePaint.setTextSize(titleTextSize);
        this.titlePaint.setColor(this.textColor);
        TextPaint textPaint = new TextPaint(this.titlePaint);
        this.descPaint = textPaint;
        textPaint.setTextSize(descTextSize);
        this.descPaint.setColor(this.textColor);
        this.descWidth = (int) this.descPaint.measureText(this.desc);
        this.titleWidth = (int) this.titlePaint.measureText(this.title);
        this.topMargin = this.context.getResources().getDimensionPixelSize(R.dimen.coui_btn_desc_top_margin);
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
        Paint.FontMetricsInt fontMetricsInt = this.descPaint.getFontMetricsInt();
        Paint.FontMetricsInt fontMetricsInt2 = this.titlePaint.getFontMetricsInt();
        // The title baseline sits above y by half the description line height plus the margin. The
        // description baseline sits below it by the title bottom, description leading and ascent,
        // and the margin. For y 100, description ascent -20, descent 5, leading 0, margin 6 and
        // title bottom 7, the lines land at 85 and 118.
        int titleBaseline = y - ((((fontMetricsInt.descent - fontMetricsInt.ascent) + fontMetricsInt.leading) + this.topMargin) / 2);
        int descBaseline = fontMetricsInt2.bottom + titleBaseline + fontMetricsInt.leading + Math.abs(fontMetricsInt.ascent) + this.topMargin;
        int spaceWidth = getSpaceWidth();
        int gapWidth = getGapWidth();
        if (this.rtl) {
            spaceWidth = -spaceWidth;
        }
        // Moves the start left by half a space, or right in RTL, where the offset was negated.
        float startX = x - spaceWidth;
        // The wider line starts at startX and the narrower one is indented by gapWidth; equal
        // widths take the second branch with a zero gap.
        if (this.titleWidth > this.descWidth) {
            canvas.drawText(this.title, startX, titleBaseline, this.titlePaint);
            canvas.drawText(this.desc, startX + gapWidth, descBaseline, this.descPaint);
        } else {
            canvas.drawText(this.title, startX + gapWidth, titleBaseline, this.titlePaint);
            canvas.drawText(this.desc, startX, descBaseline, this.descPaint);
        }
    }

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fontMetricsInt) {
        return getTotalWidth();
    }
}
