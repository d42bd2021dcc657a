/*
 * Shows a chart and a summary line for one package and opens a block detail screen when tapped.
 * setData, setSummary and setPackageName may be called before the views exist. Each value is kept
 * in a field, applied at once only when its view is already bound, and applied again in each
 * onBindViewHolder. The tap sends the kept package name as the pkg extra of an intent that names
 * only an action.
 */
package com.valberen.securitypermission.appcontrolcenter.widget;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.preference.PreferenceViewHolder;

import com.coui.appcompat.preference.COUIJumpPreference;
import com.oplus.securitypermission.R;

import java.util.HashMap;

import chart.StatisticViewHolder;

public class DevilBehaviorStatisticPreference extends COUIJumpPreference {

    private TextView summaryView;
    private ConstraintLayout container;
    private StatisticViewHolder chartHelper;
    private LinearLayout clickView;
    /**
     * Starts empty so the bind-time check can tell that no summary has been set.
     */
    private String summaryText = "";
    /**
     * Null until setData; passed as is to updateChart on each bind.
     */
    private HashMap<Long, Long> chartData;
    /**
     * Null until setPackageName; openDetail then sends a null pkg extra.
     */
    private String packageName;
    private Context context;

    private void openDetail(View view) {
        Intent intent = new Intent("oplus.intent.action.APP_CONTROL_BLOCK_DETAIL");
        intent.putExtra("pkg", packageName);
        context.startActivity(intent);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);

        container = holder.itemView.findViewById(R.id.header_chart);

        // A new chart helper is made on each bind, and the data kept from setData is drawn again.
        chartHelper = new StatisticViewHolder(container);
        chartHelper.updateChart(chartData);

        clickView = holder.itemView.findViewById(R.id.clickView);
        clickView.setOnClickListener(view -> openDetail(view));

        summaryView = (TextView) holder.itemView.findViewById(R.id.summary);
        // summaryText holds the text of the last setSummary, which may come before the first bind.
        if (!summaryText.isEmpty()) {
            summaryView.setText(summaryText);
        }
    }

    public void setData(HashMap<Long, Long> map) {
        chartData = map;
        // Before the first bind there is no chart helper, so the map is only stored and drawn when
        // the row binds.
        if (chartHelper != null) {
            chartHelper.updateChart(map);
        }
    }

    public void setPackageName(String name) {
        packageName = name;
    }

    /**
     * Kept for later binds, and shown at once when already bound.
     */
    public void setSummary(String s) {
        summaryText = s;
        if (summaryView != null) {
            summaryView.setText(s);
        }
    }

    /**
     * There is no one-argument constructor, so instances are built with attrs, as XML inflation
     * does.
     */
    public DevilBehaviorStatisticPreference(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.couiJumpPreferenceStyle);
    }

    public DevilBehaviorStatisticPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public DevilBehaviorStatisticPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        this.context = context;

        setLayoutResource(R.layout.asc_preference_devil_behavior_statistic);
    }
}
