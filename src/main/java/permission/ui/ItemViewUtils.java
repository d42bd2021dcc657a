/*
 * Helpers for RecyclerView rows that convert dip to pixels, classify a row as first, middle, last
 * or only in the list, set its padding and margins from an ItemSpacing, and adjust TextView
 * typeface and size. applyItemSpacing ties the spacing parts together: getPositionType yields a
 * code from 1 to 4 that both applyPadding and applyMargins read, so the outer edges of the list
 * get their own spacing while inner row edges share defaultPadding.
 */
package permission.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import font.FontScaleCalculator;
import app.log.Logger2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * @description itemView间距与字体处理
 */
public class ItemViewUtils {
    /**
     * Language codes matched against Locale.getLanguage() in applyMediumTypeface; any other
     * language keeps its typeface.
     */
    protected static final List<String> supportedLanguages = new ArrayList<>(Arrays.asList("en", "zh"));

    /**
     * item间距
     */
    public static class ItemSpacing {
        /**
         * Padding for row edges that face another row: the top of every non-first row and the
         * bottom of every non-last row.
         */
        public int defaultPadding;
        public int paddingTop;
        public int paddingBottom;
        public int marginTop;
        public int marginBottom;
    }

    /**
     * Dip转像素
     *
     * @param context 上下文
     * @param dip     dip
     * @return 像素
     */
    public static float dipToPxFloat(Context context, float dip) {
        float multiplier;
        if (context == null) {
            Logger2.error("ItemViewUtils", "dip2pxFloat context is null");
            // Without a context a density of 3 is assumed, so 10 dip becomes 30 px.
            multiplier = 3;
        } else {
            Resources resources = context.getResources();
            multiplier = resources.getDisplayMetrics().density;
        }
        float px = (dip * multiplier);
        return px;
    }

    /**
     * 应用item间距
     *
     * @param holderView item视图
     * @param position   当前项的位置
     * @param size       数据集的大小
     * @param spacing    间距配置
     */
    public static void applyItemSpacing(View holderView, int position, int size, ItemSpacing spacing) {
        // 获取当前项的位置类型
        int type = getPositionType(position, size);
        applyPadding(holderView, spacing, type);
        applyMargins(holderView, spacing, type);
    }

    /**
     * 获取位置类型
     *
     * @param currentPos 当前位置
     * @param size       数据集的大小
     * @return 位置类型：1 首项，2 中间项，3 末项，4 唯一项
     */
    public static int getPositionType(int currentPos, int size) {
        int type;
        // The only-item case must be tested first, or position 0 would be classed as first; e.g.
        // (0, 1) gives 4, (0, 5) gives 1, (4, 5) gives 3 and (2, 5) gives 2.
        if (currentPos == 0 && size == 1) {
            type = 4;
        } else if (currentPos == 0) {
            type = 1;
        } else if (currentPos == (size - 1)) {
            type = 3;
        } else {
            type = 2;
        }
        return type;
    }

    /**
     * 应用填充
     *
     * @param holderView item视图
     * @param spacing    间距配置
     * @param type       位置类型
     */
    private static void applyPadding(View holderView, ItemSpacing spacing, int type) {
        // 设置默认padding
        int top;
        int bottom;
        int start = holderView.getPaddingStart();
        int end = holderView.getPaddingEnd();

        top = holderView.getPaddingTop();
        // First and only rows take spacing.paddingTop; every other row takes defaultPadding, so
        // middle rows are spaced evenly.
        if (!(type == 1 || type == 4)) {
            top = spacing.defaultPadding;
        } else {
            top = spacing.paddingTop;
        }

        bottom = holderView.getPaddingBottom();
        // Last and only rows take spacing.paddingBottom; every other row takes defaultPadding.
        if (!(type == 3 || type == 4)) {
            bottom = spacing.defaultPadding;
        } else {
            bottom = spacing.paddingBottom;
        }

        // Relative padding keeps the view's existing start and end values, so they stay on the
        // correct sides in right-to-left layouts.
        holderView.setPaddingRelative(start, top, end, bottom);
    }

    /**
     * 应用margin
     *
     * @param holderView item视图
     * @param spacing    间距配置
     * @param type       位置类型
     */
    public static void applyMargins(View holderView, ItemSpacing spacing, int type) {
        // 设置默认margin
        int top = 0;
        int bottom = 0;

        // Only the outer edges of the list get margins; inner edges are reset to 0, so a recycled
        // view moved away from an edge position loses its old margin.
        if (type == 3 || type == 4) {
            bottom = spacing.marginBottom;
        }
        if (type == 1 || type == 4) {
            top = spacing.marginTop;
        }

        // The cast needs RecyclerView layout params on the view; left and right margins are kept
        // unchanged.
        RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) holderView.getLayoutParams();
        layoutParams.setMargins(layoutParams.leftMargin, top, layoutParams.rightMargin, bottom);
    }

    /**
     * 中等类型字体
     *
     * @param textView TextView
     */
    public static void applyMediumTypeface(TextView textView) {
        if (textView == null) {
            return;
        }
        Locale locale = Locale.getDefault();
        // English and Chinese locales switch to the medium family with the same style; all other
        // languages keep the current typeface.
        if (!supportedLanguages.contains(locale.getLanguage())) {
            return;
        }
        // The current style, such as bold or italic, is carried into the medium family; a view
        // without a typeface uses style 0, which is normal.
        textView.setTypeface(
                Typeface.create("sans-serif-medium", textView.getTypeface() != null ? textView.getTypeface().getStyle() : 0));
    }

    /**
     * 根据等级设置字号
     *
     * @param context  Context
     * @param textView TextView
     * @param fontId   字体等级
     */
    public static void setTextSizeByLevel(Context context, TextView textView, int fontId) {
        // The current configuration is copied to read fontScale; any exception during scaling is
        // logged and the text size is left as it was.
        Configuration configuration = new Configuration();
        try {
            configuration.updateFrom(context.getResources().getConfiguration());
            float fontSize = configuration.fontScale;
            float fontSides = textView.getTextSize();
            // The current pixel size, the user's font scale and the level go to
            // FontScaleCalculator; the result is truncated to whole pixels and set in px units.
            float force = FontScaleCalculator.scaleFontSize(fontSides, fontSize, fontId);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (force));
        } catch (Exception e) {
            Logger2.error("ItemViewUtils", "setTextViewGLevel() Exception: " + e);
        }
    }
}
