/*
 * Builds one row for a TimeSession from one of three layouts. deletable takes priority over
 * selected, and the plain layout is used when neither is set.
 */
package com.obneza.pomochallenge;

import android.content.Context;
import android.text.Html;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class WorkPeriodView extends RelativeLayout {

    public TimeSession period;

    public WorkPeriodView(Context context, String label, boolean selected, boolean deletable, TimeSession thePeriod) {
        super(context);
        init(context, label, selected, deletable, thePeriod);
    }

    private void init(Context context, String label, boolean selected, boolean deletable, TimeSession thePeriod) {
        period = thePeriod;
        if (deletable)
            inflate(context, R.layout.one_work_period_deletable, this);
        else if (selected)
            inflate(context, R.layout.one_work_period_highlighted, this);
        else
            inflate(context, R.layout.one_work_period, this);

        TextView tvPeriodTime = findViewById(R.id.tvPeriodTime);
        // The label is parsed as HTML, so any markup in it is rendered, not shown as text.
        tvPeriodTime.setText(Html.fromHtml(label));
    }

}
