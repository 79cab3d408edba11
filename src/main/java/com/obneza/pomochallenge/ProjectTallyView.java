/*
 * Builds one row of the stats project tally: name, duration total and percentage, each given as
 * HTML and converted to styled text. A non-negative index marks a project row; clicking it asks
 * StatsActivity to filter by that index. A negative index gets white text on a positive-tinted
 * background that is not clickable. The even flag stripes alternate rows across all three cells.
 */
package com.obneza.pomochallenge;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

public class ProjectTallyView extends LinearLayout {

    public ProjectTallyView(Context context, int position, String projectName, String durationTotal, String percentTotal,
                            boolean even, boolean totalRow){
        super(context);
        // All setup happens in bind; position is passed through as the row index.
        bind(context, position, projectName, durationTotal, percentTotal, even, totalRow);

    }

    private void bind (final Context context, final int index, String projectName, String durationTotalStr,
                       String percentTotalStr, boolean even, boolean totalRow){


        // Inflating with this as root adds the layout's children to this LinearLayout, so the
        // findViewById calls below find them.
        LinearLayout.inflate(context, R.layout.one_project_tally, this);

        TextView nameView = findViewById(R.id.tvOneProjectTallyName);

        nameView.setText(MyApplication.htmlToSpanned(projectName));

        // The name's parent must be a RelativeLayout, and the other two cells' parents must be
        // LinearLayouts, or the casts fail.
        RelativeLayout parentLayout = (RelativeLayout) nameView.getParent();

        // For ints this is the same test as index >= 0 below. Project rows get the alternate
        // selector only on even stripes, and keep the layout default otherwise.
        if (index > -1) {
            if (even) {
                parentLayout.setBackground(ContextCompat.getDrawable(context, R.drawable.selector_project_table_alt ));
            }

        } else {

            nameView.setTextColor(ContextCompat.getColor(context, R.color.white));

            if (even) {
                parentLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.dimmer_positive_alt));

            } else {
                parentLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.dimmer_positive));
            }

        }


        // The name text does not take clicks, so a tap falls through to the whole cell's listener.
        nameView.setClickable(false);

        if (index >= 0)  {
            parentLayout.setClickable(true);
            parentLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Project filter activated
                    ((StatsActivity)context).applyProjectFilter(index);
                }
            });
        }

        TextView totalV = findViewById(R.id.tvOneProjectTallyTime);
        totalV.setText(MyApplication.htmlToSpanned(durationTotalStr));
        LinearLayout totalLayout = (LinearLayout) totalV.getParent();

        if (even) {
            totalLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.dimmer_positive_alt));
        }

        TextView percentTotalV = findViewById(R.id.tvOneProjectTallyPercent);
        percentTotalV.setText(MyApplication.htmlToSpanned(percentTotalStr));
        LinearLayout percentLayout =(LinearLayout) percentTotalV.getParent();


        if (even) {
            percentLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.dimmer_positive_alt));
        }


    }

}
