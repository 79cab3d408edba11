/*
 * Shows rank rows in a list that cannot be clicked. Each name is upper-cased and styled by the
 * row's status code.
 */
package com.obneza.pomochallenge;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;

public class RankAdapter extends ArrayAdapter<RankRow> {

    Context context;
    int rowLayout;
    ArrayList<RankRow> items = new ArrayList<>();

    public RankAdapter(Context context, int resource, ArrayList<RankRow> rows) {
        super(context, resource, rows);
        rowLayout = resource;
        this.context = context;
        this.items = rows;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // A new row is inflated on every call and convertView is ignored, so no row is reused. The
        // context must be an Activity.
        View newView = ((Activity) context).getLayoutInflater().inflate(rowLayout, parent, false);


        RankViewHolder viewHolder = new RankViewHolder();
        viewHolder.rowView = newView.findViewById(R.id.rankRow);
        viewHolder.nameView = newView.findViewById(R.id.rankName);

        newView.setTag(viewHolder);
        RankRow row = items.get(position);
        viewHolder.nameView.setText(row.name.toUpperCase(Locale.getDefault()));
        viewHolder.nameView.setTextColor(context.getResources().getColor(R.color.white));
        // Any status other than 1 to 4 keeps this default of white text at half alpha.
        viewHolder.nameView.setAlpha(0.5f);

        // Status 1 is drawn at full opacity on the "current" colour. Statuses 3 and 4 fade to
        // 0.33. Status 2 uses the negative colour.
        if (row.status == 1) {
            viewHolder.rowView.setBackgroundColor(context.getResources().getColor(R.color.rank_row_current));
            viewHolder.nameView.setTextColor(context.getResources().getColor(R.color.white));
            viewHolder.nameView.setAlpha(1f);
        }
        else if (row.status == 3 || row.status == 4) {
            viewHolder.rowView.setBackgroundColor(context.getResources().getColor(R.color.rank_row_unknown));
            viewHolder.nameView.setTextColor(context.getResources().getColor(R.color.white));
            viewHolder.nameView.setAlpha(0.33f);
        }
        else if (row.status == 2)
        {
            viewHolder.rowView.setBackgroundColor(context.getResources().getColor(R.color.rank_row_unknown));
            viewHolder.nameView.setAlpha(0.5f);
            viewHolder.nameView.setTextColor(context.getResources().getColor(R.color.bright_negative));
        }

        return newView;
    }


    @Override
    public boolean isEnabled(int position) {
        // Every row is disabled, so taps do nothing and nothing is ever selected.
        return false;
    }


    static class RankViewHolder {
        ViewGroup rowView;
        TextView nameView;
    }

}
