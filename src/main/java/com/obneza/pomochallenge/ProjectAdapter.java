/*
 * Draws project rows in one of two modes fixed at construction. In status mode each row shows a
 * status icon and selector, a rounded duration, and dimming for ids in dimmedIds. A click there
 * adds a project or opens its details through ProjectsActivity. Otherwise the adapter works as a
 * picker: icons and durations are hidden, and a click stores the project as the active timer
 * target, then closes the dialog on PomodorosActivity. Subprojects, those with a positive parent
 * id, are indented in both modes, and getView casts the context to the activity type its mode
 * needs.
 */
package com.obneza.pomochallenge;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;

public class ProjectAdapter extends ArrayAdapter<Project> {

    long createdTime = System.currentTimeMillis();

    ArrayList<Project> projects = new ArrayList<>();
    int rowLayout;
    Context context;
    /**
     * When true, rows show status and the click manages projects. When false, rows pick the active
     * project for new sessions.
     */
    boolean statusMode;

    /**
     * Must be assigned before any status-mode row is drawn, because getView calls contains on it
     * directly.
     */
    ArrayList<Integer> dimmedIds;

    public ProjectAdapter(Context context, int resource,  ArrayList<Project> objects, boolean statusMode) {
        super(context, resource, objects);
        this.rowLayout = resource;
        this.context = context;
        this.projects = objects;
        this.statusMode = statusMode;
    }

    @Override
    public View getView(final int position, View row, ViewGroup parent){

        ProjectHolder holder = new ProjectHolder();
        LayoutInflater inflater = ((Activity) context).getLayoutInflater();
        row = inflater.inflate(rowLayout, parent, false);
        holder.nameView = row.findViewById(R.id.projectName);
        holder.durationView = row.findViewById(R.id.projectDuration);
        holder.durationGroup = row.findViewById(R.id.projectDurationGroup);
        holder.rowView = row.findViewById(R.id.projectRow);
        holder.iconView = row.findViewById(R.id.projectIcon);

        // Need to copy this as narrower scope in listener below
        final Project project =  projects.get(position);

        // The picker hides the icon and duration. Status mode hides the duration only for
        // top-level projects with a duration under 60.
        if (statusMode == false) {
            holder.iconView.setVisibility(View.GONE);
            holder.durationGroup.setVisibility(View.GONE);

        } else if (project.getDuration() < 60 && project.getParentID() == 0){
            holder.durationGroup.setVisibility(View.GONE);
        }

        // Indent subproject row
        if (project.getParentID() > 0) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)holder.rowView.getLayoutParams();
            float density = this.context.getResources().getDisplayMetrics().density;

            // Converts 36 dp to pixels, so density 2.0 gives a 72 px left margin. The row's layout
            // params must be RelativeLayout params.
            params.setMargins((int)(36 * density),0,0,0);
            holder.rowView.setLayoutParams(params);

        }

        if (statusMode) {

            // -12345 marks the "add new project" row
            if (project.getStatus() == Project.STATUS_DUMMY_ADD_NEW) {
                holder.iconView.setImageResource(R.drawable.ic_addnew_blue);
                holder.rowView.setBackgroundResource(R.drawable.selector_project_addnew_button);

                holder.nameView.setTypeface(null, Typeface.NORMAL);
                holder.nameView.setTextColor(ContextCompat.getColor(context, R.color.bright_positive));

            } else if (project.getStatus() == Project.STATUS_COMPLETE) {
                holder.iconView.setImageResource(R.drawable.ic_project_complete);
                holder.rowView.setBackgroundResource(R.drawable.selector_project_complete_button);

            } else if (project.getStatus() == Project.STATUS_SUSPENDED) {
                holder.iconView.setImageResource(R.drawable.ic_project_suspended);
                holder.rowView.setBackgroundResource(R.drawable.selector_project_suspended_button);

            } else {
                holder.iconView.setImageResource(R.drawable.ic_project_ongoing);
                holder.rowView.setBackgroundResource(R.drawable.selector_project_ongoing_button);

            }

            // Rows whose id is listed are drawn at half opacity but stay clickable.
            if (dimmedIds.contains(project.getID())) {
                holder.rowView.setAlpha(0.5f);
            }

        } else {

            // In non-status mode, top-level projects under 60 min that have children
            // can not be selected as target for the timer project.
            if (project.getParentID() == 0 && project.getDuration() < 60) {
                // Unselectable styling applies only when the project has child projects, the same
                // test the click listener repeats.
                if (MyApplication.instance.hasChildProjects(project)) {
                    holder.rowView.setBackgroundResource(R.drawable.selector_project_unselectable);
                    holder.nameView.setTextColor(ContextCompat.getColor(context, R.color.white_half_alpha));
                    holder.nameView.setTypeface(null, Typeface.ITALIC);
                }
            }
        }

        holder.nameView.setText(project.getName());

        // Round the duration to whole minutes for display

        int duration = project.getDuration();

        // Rounds to the nearest 60. 80 has remainder 20 and becomes 60; 100 has remainder 40 and
        // becomes 120. A remainder of exactly 30, as in 150, matches neither test and is left as
        // is.
        if (duration % 60 < 30 ){
            duration = (duration / 60) * 60;
        }

        if (duration % 60 > 30) {
            duration = ((duration / 60) *60) + 60;
        }



        holder.durationView.setText(MyApplication.htmlToSpanned(MyApplication.instance.formatDurationHtmlStyled(duration)));


        // An empty name is shown as the untitled string. An empty name, or an id of -1 on any row
        // but the add-new dummy, gets the muted colour.
        if (project.getName().equals("")  || (project.getID() == -1 && project.getStatus() != Project.STATUS_DUMMY_ADD_NEW)) {

            if (project.getName().equals("")) {
                holder.nameView.setText(this.context.getResources().getString(R.string.untitled_project));
            }

            holder.nameView.setTextColor(ContextCompat.getColor(context, R.color.unknown_achievement));

        }

        holder.rowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Add project button selected
                if (project.getStatus() == Project.STATUS_DUMMY_ADD_NEW) {
                    ((ProjectsActivity)context).addProject();

                // Edit project settings selected
                } else if (statusMode) {
                    // Static fields on ProjectDetailsActivity are set before it opens, so it can
                    // read which project to edit and that editing is allowed.
                    ProjectDetailsActivity.selectedProjectId = project.getID();
                    ProjectDetailsActivity.readOnly = false;
                    ((ProjectsActivity)context).openProjectDetails();

                // Set project as current timing target for new sessions
                // Top-level projects under 60 min can only be set if they have no children
                } else {
                    // Clicking a row styled as unselectable above does nothing.
                    if (project.getParentID() == 0 && project.getDuration() < 60) {
                        if (!MyApplication.instance.hasChildProjects(project)) {
                            // The choice is saved as a preference and copied into
                            // currentActiveProjectId before refreshActiveProject runs, so the
                            // refresh sees the new id.
                            MyApplication.instance.putIntPref("current_active_project", project.getID(), false);
                            MyApplication.instance.currentActiveProjectId = project.getID();
                            MyApplication.instance.refreshActiveProject();
                            ((PomodorosActivity)context).dismissProjectDialog();
                        }
                    } else {
                        MyApplication.instance.putIntPref("current_active_project", project.getID(), false);
                        MyApplication.instance.currentActiveProjectId = project.getID();
                        MyApplication.instance.refreshActiveProject();
                        ((PomodorosActivity)context).dismissProjectDialog();
                    }
                }

            }
        });

        row.setTag(holder);
        row.forceLayout();

        return row;
    }

    /**
     * Per-row view references, filled once from the freshly inflated layout.
     */
    static class ProjectHolder {
        TextView nameView;
        TextView durationView;
        ViewGroup durationGroup;
        ViewGroup rowView;
        ImageView iconView;
    }
}
