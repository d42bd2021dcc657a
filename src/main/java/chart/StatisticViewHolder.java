package chart;

import android.content.Context;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valberen.securitypermission.appcontrolcenter.view.PillarView;

import java.util.Map;

/**
 * A daily bar chart drawn into a container: one PillarView per day, its height in proportion to
 * the day's count against the largest count, with the count above and the day below it.
 */
public class StatisticViewHolder {
    private final ViewGroup container;
    private final LinearLayout chart;

    public StatisticViewHolder(ViewGroup container) {
        this.container = container;
        Context context = container.getContext();
        chart = new LinearLayout(context);
        chart.setOrientation(LinearLayout.HORIZONTAL);
        container.removeAllViews();
        container.addView(chart, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * Shows one column per entry, in the map's order. Keys are day start times in ms, values the
     * counts of that day.
     */
    public void updateChart(Map<Long, Long> data) {
        chart.removeAllViews();
        if (data == null || data.isEmpty()) {
            return;
        }
        long max = 0;
        for (Long count : data.values()) {
            max = Math.max(max, count == null ? 0 : count);
        }
        Context context = container.getContext();
        int barWidth = (int) (12 * context.getResources().getDisplayMetrics().density);
        for (Map.Entry<Long, Long> day : data.entrySet()) {
            long count = day.getValue() == null ? 0 : day.getValue();
            LinearLayout column = new LinearLayout(context);
            column.setOrientation(LinearLayout.VERTICAL);
            column.setGravity(Gravity.CENTER_HORIZONTAL);

            TextView countView = new TextView(context);
            countView.setText(String.valueOf(count));
            countView.setGravity(Gravity.CENTER);
            column.addView(countView);

            PillarView pillar = new PillarView(context);
            pillar.setProgress(max == 0 ? 0f : (float) count / max);
            LinearLayout.LayoutParams pillarParams = new LinearLayout.LayoutParams(barWidth, 0, 1f);
            column.addView(pillar, pillarParams);

            TextView dayView = new TextView(context);
            dayView.setText(DateUtils.formatDateTime(context, day.getKey(),
                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NUMERIC_DATE | DateUtils.FORMAT_NO_YEAR));
            dayView.setGravity(Gravity.CENTER);
            column.addView(dayView);

            chart.addView(column, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));
        }
    }
}
