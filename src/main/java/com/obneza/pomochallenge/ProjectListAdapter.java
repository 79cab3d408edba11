/*
 * Binds Project rows into a RecyclerView that serves two screens: the project manager when
 * showStatusIcons is true, and the project picker dialog when it is false. Each bind resets
 * visibility, indentation, colours and typeface, because rows are reused. The state it reads comes
 * from the row's project and from MyApplication.instance. Clicks cast context to ProjectsActivity
 * in the manager and to PomodorosActivity in the picker, so the adapter must be built with the
 * matching activity. A pick in the picker is saved to preferences and to the application, and the
 * active project is refreshed before the dialog closes.
 */
package com.obneza.pomochallenge;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

public class ProjectListAdapter extends RecyclerView.Adapter<ProjectListAdapter.ProjectViewHolder> {

    ArrayList<Project> projects;
    Context context;
    int itemLayoutRes;
    private LayoutInflater inflater;

    boolean showStatusIcons;

    /**
     * IDs whose names are drawn at half alpha in the picker. It must not be null when
     * showStatusIcons is false, since contains is called on it there.
     */
    ArrayList<Integer> dimmedIds;

    ProjectListAdapter(Context context, int layout, ArrayList<Project> projects, boolean showStatusIcons, ArrayList<Integer> dimmedIds){
        this.context = context;
        this.itemLayoutRes = layout;
        this.projects = projects;
        this.showStatusIcons = showStatusIcons;
        this.inflater = LayoutInflater.from(context);

        this.dimmedIds = dimmedIds;
    }

    @Override
    public int getItemCount() {
        return this.projects.size();
    }

    @Override
    public void onBindViewHolder(ProjectViewHolder holder, final int position) {
        final Project project = this.projects.get(position);

        // A reused row shows the duration again unless this one hides it.
        if (!showStatusIcons) {
            holder.iconView.setVisibility(View.GONE);
            holder.durationGroup.setVisibility(View.GONE);
        }
        else if (project.getDuration() < 60 && project.getParentID() == 0)
            holder.durationGroup.setVisibility(View.GONE);
        else
            holder.durationGroup.setVisibility(View.VISIBLE);

        // Child projects are indented 36 dp, converted to pixels; at density 2.0 that is 72 px.
        // Top-level rows are set back to 0 so that a reused child row loses its indent.
        RelativeLayout.LayoutParams nameLayoutParams = (RelativeLayout.LayoutParams)holder.nameView.getLayoutParams();
        int margin = project.getParentID() > 0 ? 36 : 0;
        margin = (int) (margin * context.getResources().getDisplayMetrics().density);
        nameLayoutParams.setMargins(margin, 0, 0, 0);
        holder.nameView.setLayoutParams(nameLayoutParams);

        // Only the picker uses this, to find top-level group headers.
        boolean hasChildren = MyApplication.instance.hasChildProjects(project);

        // Rows with status icons are in the project manager. Rows without them are in the picker
        // dialog, which marks the current project and the rows in dimmedIds.
        if (showStatusIcons) {
            // a reused row drops the add-new or unknown colour
            holder.nameView.setTextColor(ContextCompat.getColor(context, R.color.white));
            // status -12345 marks the "add new project" row
            if (project.getStatus() == Project.STATUS_DUMMY_ADD_NEW) {
                holder.iconView.setImageResource(R.drawable.ic_addnew_blue);
                holder.rowView.setBackgroundResource(R.drawable.selector_project_addnew_button);
                holder.nameView.setTypeface(null, Typeface.NORMAL);
                holder.nameView.setTextColor(ContextCompat.getColor(context, R.color.bright_positive));
            }
            else if (project.getStatus() == Project.STATUS_COMPLETE) {
                holder.iconView.setImageResource(R.drawable.ic_project_complete);
                holder.rowView.setBackgroundResource(R.drawable.selector_project_complete_button);
            }
            else if (project.getStatus() == Project.STATUS_SUSPENDED) {
                holder.iconView.setImageResource(R.drawable.ic_project_suspended);
                holder.rowView.setBackgroundResource(R.drawable.selector_project_suspended_button);
            }
            else {
                holder.iconView.setImageResource(R.drawable.ic_project_ongoing);
                holder.rowView.setBackgroundResource(R.drawable.selector_project_ongoing_button);
            }
        }
        else if (project.getParentID() == 0 && project.getDuration() < 60 && hasChildren) {
            // A top-level project with under 60 of its own duration that has children acts as a
            // group header. It is drawn italic and dimmed, and the click handler below ignores it.
            holder.rowView.setBackgroundResource(R.drawable.selector_project_listing_choice_button);
            holder.nameView.setTextColor(ContextCompat.getColor(context, R.color.white_half_alpha));
            holder.nameView.setTypeface(null, Typeface.ITALIC);
        }
        else if (MyApplication.instance.currentProject != null && project.getID() == MyApplication.instance.currentProject.getID()) {
            // The project that is currently active is drawn bold on the "current" background.
            holder.rowView.setBackgroundResource(R.drawable.selector_project_listing_choice_button_current);
            holder.nameView.setTextColor(ContextCompat.getColor(context, R.color.white));
            holder.nameView.setTypeface(null, Typeface.BOLD);
        }
        else {
            holder.rowView.setBackgroundResource(R.drawable.selector_project_listing_choice_button);
            holder.nameView.setTextColor(ContextCompat.getColor(context, (dimmedIds.contains(project.getID()) ? R.color.white_half_alpha : R.color.white)));
            holder.nameView.setTypeface(null, Typeface.NORMAL);
        }

        holder.nameView.setText(project.getName());
        
        // Rounds the duration to a whole 60 before formatting, so 125 becomes 120 and 155 becomes
        // 180.
        int iDur = project.getDuration();
        if (iDur % 60 < 30)
            iDur = (iDur / 60) * 60;
        if (iDur % 60 > 30)
            iDur = ((iDur / 60) * 60) + 60;
        holder.durationView.setText(MyApplication.htmlToSpanned(MyApplication.instance.formatDurationHtmlStyled(iDur)));

        // This runs after the branch colours, so it overrides them. Rows with an empty name, or
        // with ID -1 that are not the add-new row, get the unknown colour.
        if (project.getName().equals("") || (project.getID() == -1 && project.getStatus() != Project.STATUS_DUMMY_ADD_NEW)) {
            if (project.getName().equals(""))
                holder.nameView.setText(context.getResources().getString(R.string.untitled_project));
            holder.nameView.setTextColor(ContextCompat.getColor(context, R.color.unknown_achievement));
        }

        // A new listener is set on each bind, so it always captures the project now bound to the
        // row.
        holder.rowView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Project selectedProject = project;
                if (selectedProject.getStatus() == Project.STATUS_DUMMY_ADD_NEW) {
                    ((ProjectsActivity) context).addProject();
                }
                else if (showStatusIcons) {
                    // The selection is handed to ProjectDetailsActivity through its static fields,
                    // which must be set before it opens.
                    ProjectDetailsActivity.selectedProjectId = selectedProject.getID();
                    ProjectDetailsActivity.readOnly = false;
                    ((ProjectsActivity)context).openProjectDetails();
                }
                else
                {
                    // Taps on group-header rows do nothing, matching the dimmed style above.
                    if (selectedProject.getParentID() == 0 && selectedProject.getDuration() < 60 && MyApplication.instance.hasChildProjects(selectedProject))
                        return;

                    // The choice is stored in preferences and in memory, and only then is
                    // refreshActiveProject called. notifyDataSetChanged then moves the bold
                    // "current" highlight.
                    MyApplication.instance.putIntPref("current_active_project", selectedProject.getID(), false);
                    MyApplication.instance.currentActiveProjectId = selectedProject.getID();
                    MyApplication.instance.refreshActiveProject();
                    ((PomodorosActivity)context).dismissProjectDialog();
                    notifyDataSetChanged();
                }
            }
        });

    }

    @Override
    public ProjectViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row to the parent itself.
        View view = this.inflater.inflate(itemLayoutRes, parent, false);
        return new ProjectViewHolder(view);
    }

    //here this holder class resemblances the layout view elements
    public static class ProjectViewHolder extends RecyclerView.ViewHolder {

        TextView nameView;
        TextView durationView;
        ViewGroup rowView;
        ViewGroup durationGroup;
        ImageView iconView;

        /**
         * Each view is found once per holder, and every layout passed to the adapter must define
         * all five IDs.
         */
        public ProjectViewHolder(View itemView) {
            super(itemView);
            nameView = itemView.findViewById(R.id.projectName);
            durationView = itemView.findViewById(R.id.projectDuration);
            durationGroup = itemView.findViewById(R.id.projectDurationGroup);
            rowView = itemView.findViewById(R.id.projectRow);
            iconView = itemView.findViewById(R.id.projectIcon);

        }
    }

}
