/*
 * Builds one list row per achievement and lets the user fold its description open or shut. getView
 * inflates a new row from rowLayout on each call and fills in the title, the description with the
 * earned date appended, and an icon chosen from the pro lock state and the earned state. Earned
 * and unearned rows also differ in background, text colours and arrow drawables. A click on a row
 * picks expand or collapse from the description holder's current height, swaps the arrow image,
 * and plays a swoosh if achievement sounds are on.
 */
package com.obneza.pomochallenge;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class AchievementAdapter extends ArrayAdapter<Achievement> {

    /**
     * Replaced in the constructor by the same list the ArrayAdapter base was given, so getView
     * reads rows by position from the adapter's own data.
     */
    ArrayList<Achievement> achievements = new ArrayList<>();
    /**
     * Layout resource inflated for every row in getView.
     */
    int rowLayout;
    /**
     * Must be an Activity, because getView casts it to get a LayoutInflater.
     */
    Context context;

    public AchievementAdapter(Context context, int resourceId, ArrayList<Achievement> objects) {
        super(context, resourceId, objects);
        this.rowLayout = resourceId;
        this.context = context;
        this.achievements = objects;
    }


    // Animates the view's height down to zero, then hides it
    public static void collapse(final View v) {

        // Height is read once, from the last measure pass. Each frame then sets targetHeight minus
        // its share, so 200 px at interpolatedTime 0.25 becomes 200 - 50 = 150.
        final int targetHeight = v.getMeasuredHeight();

        // Kept visible while it shrinks; only the final frame hides it.
        v.setVisibility(View.VISIBLE);
        Animation a = new Animation()
        {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {

                // The last frame hides the view with GONE instead of setting height 0. The layout
                // height stays at the last value set by the frames.
                if (interpolatedTime == 1){
                    v.setVisibility(View.GONE);
                }else{
                    v.getLayoutParams().height = targetHeight - (int)(targetHeight * (interpolatedTime));
                    v.requestLayout();
                }



            }

            @Override
            public boolean willChangeBounds() {
                // Reports that each frame changes the view's bounds.
                return true;
            }
        };

        a.setDuration(100);
        v.startAnimation(a);
    }

    // Animates the view's height up from zero to its wrapped height
    public static void expand(final View v) {
        v.setVisibility(View.GONE);
        // Measures at the parent's exact width with unbounded height to get the full wrapped
        // height before it is forced to 0. The view must already have a parent that has been laid
        // out.
        v.measure(View.MeasureSpec.makeMeasureSpec(((View) v.getParent()).getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        final int height = v.getMeasuredHeight();

        // Set to 0 before it becomes visible, so it does not appear at full height for one frame.
        v.getLayoutParams().height = 0;
        v.setVisibility(View.VISIBLE);

        Animation a = new Animation()
        {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // Grows linearly: a 120 px target is 60 px at interpolatedTime 0.5. The last frame
                // restores WRAP_CONTENT, so the height then follows the content instead of a fixed
                // number.
                v.getLayoutParams().height = interpolatedTime == 1
                        ? ViewGroup.LayoutParams.WRAP_CONTENT
                        : (int)(height * interpolatedTime);
                v.requestLayout();
            }   @Override
            public boolean willChangeBounds() {
                return false;
            }
        };

        a.setDuration(100);

        v.startAnimation(a);

    }



    /**
     * The recycled row passed in is replaced, so a new layout is inflated and a new click listener
     * is attached on every call.
     */
    @Override
    public View getView(int position, View row, ViewGroup parent){

            AchievementHolder holder = new AchievementHolder();
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            row = inflater.inflate(rowLayout, parent, false);
            holder.nameView = row.findViewById(R.id.achievementName);
            holder.descriptionView = row.findViewById(R.id.achievementDescriptionPast);
            holder.rowGroup = row.findViewById(R.id.achievementRow);
            holder.iconView = row.findViewById(R.id.achievementIcon);
            holder.expanderIcon = row.findViewById(R.id.expanderIcon);

            Achievement achievement = achievements.get(position);

            holder.nameView.setText(achievement._title);

            String description = achievement._description_past;
            // A date is appended only when _earnedOn is positive. It is bolded with HTML tags and
            // formatted with the shared day format, and htmlToSpanned turns the result into styled
            // text.
            if (achievement._earnedOn > 0) {
                description += "<br><br>" +getContext().getString(R.string.achieved_on) + " <b>" + MyApplication.localizedDayKeyFormat.format(achievement._earnedOn) + "</b>";
            }

            holder.descriptionView.setText(MyApplication.htmlToSpanned(description));


            // Order matters: a pro achievement shows the lock icon while pro is locked, even if
            // earned. After that, an earned achievement with a positive icon id shows its own
            // icon; anything else gets the empty placeholder.
            if (!MyApplication.proUnlocked && achievement.is_pro()) {
                holder.iconView.setImageResource(R.drawable.ic_achievement_locked);
            } else if (achievement.get_icon_id() > 0 && achievement.is_earned()) {
                holder.iconView.setImageResource(achievement.get_icon_id());
            } else {
                holder.iconView.setImageResource(R.drawable.ic_achievement_none);
            }

            holder.descriptionView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),View.MeasureSpec.makeMeasureSpec(ViewGroup.LayoutParams.WRAP_CONTENT, View.MeasureSpec.UNSPECIFIED));

            int expander = 0;
            int collapser = 0;

            if (achievement.is_earned() == true) {
                holder.rowGroup.setBackgroundColor(context.getResources().getColor(R.color.bright_positive_quarter_alpha));
                // Arrow drawables are looked up by name at runtime, with the plain pair for earned
                // rows and the dimmer pair below for unearned ones.
                expander = this.context.getResources().getIdentifier("arrow_down", "drawable", context.getPackageName());
                collapser = this.context.getResources().getIdentifier("arrow_up", "drawable", context.getPackageName());

            } else {
                holder.rowGroup.setBackgroundColor(context.getResources().getColor(R.color.transparent));
                // Unearned rows get a normal typeface and the muted colour on both texts.
                holder.nameView.setTypeface(null, Typeface.NORMAL);
                holder.nameView.setTextColor(context.getResources().getColor(R.color.unknown_achievement));
                holder.descriptionView.setTextColor(context.getResources().getColor(R.color.unknown_achievement));
                expander = this.context.getResources().getIdentifier("arrow_down_dimmer", "drawable", context.getPackageName());
                collapser = this.context.getResources().getIdentifier("arrow_up_dimmer", "drawable", context.getPackageName());



            }


            holder.expanderIcon.setImageResource(expander);

            // Copied into finals so the anonymous click listener can capture them.
            final int expanderImg = expander;
            final int collapserImg = collapser;

            holder.rowGroup.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    // Looked up inside the clicked row, so each row toggles only its own
                    // description holder.
                    final ViewGroup descriptionHolder = view.findViewById(R.id.achievementDescriptionPastHolder);

                    view.measure(0,0);

                    if (MyApplication.instance.isAchievementSoundEnabled()) {
                        MyApplication.instance.playDefaultSwoosh();
                    }

                    // Under 10 px counts as closed, so expand() grows it from zero. Otherwise
                    // collapse() shrinks and hides it. The arrow icon swaps to match.
                    if (descriptionHolder.getHeight() < 10) {
                        holder.expanderIcon.setImageResource(collapserImg);
                        expand(descriptionHolder);
                    } else {
                        collapse(descriptionHolder);
                        holder.expanderIcon.setImageResource(expanderImg);
                    }
                }
            });

            row.setTag(holder);

        row.forceLayout();

        return row;
    }

    /**
     * Holds the views found in one inflated row. getView's click listener captures it to swap that
     * row's arrow image.
     */
    static class AchievementHolder {
        TextView nameView;
        TextView descriptionView;
        ViewGroup rowGroup;
        ImageView iconView;
        ImageView expanderIcon;

    }
}
