/*
 * Builds a row for one work unit that shows its time range and a spinner for moving it to another
 * project. A user's pick in the spinner saves a unit that is not yet stored, or moves one that is,
 * and then asks StatsActivity to refresh. The row also holds a hidden toggle for delete mode and,
 * while that mode is on, a delete button. projectIds is built in step with the spinner names, so a
 * spinner position maps straight to a project ID.
 */
package com.obneza.pomochallenge;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;

public class WorkUnitChangeView extends LinearLayout {

    /**
     * Counts this spinner's selection callbacks, so that the first one can be ignored.
     */
    int spinnerChangeCount = 0;

    WorkUnit workUnit;
    /**
     * Static, so taps on every row of every view add to the same count.
     */
    static int clickCount;

    public WorkUnitChangeView(final Context context, WorkUnit theUnit, boolean selected) {
        super(context);
        bind(context, theUnit, selected);
    }

    private void bind(final Context context, final WorkUnit theUnit, boolean selected) {
        workUnit = theUnit;
        final ArrayList<Integer> projectIds = new ArrayList<>();

        inflate(context, R.layout.one_workunit_change_tally, this);
        TextView tvFromTo = findViewById(R.id.tvOneWorkUnitFromTo);
        // Start and duration are in seconds and are multiplied by 1000L for milliseconds; the end
        // shown is start plus duration.
        tvFromTo.setText(MyApplication.timeFormatHourMinute.format(workUnit.getTimeStarted() * 1000L) + " - " + MyApplication.timeFormatHourMinute.format(((workUnit.getTimeStarted() + workUnit.getDuration())) * 1000L));

        // The layout must place the time text directly inside a RelativeLayout, or this cast
        // fails.
        RelativeLayout timeRow = (RelativeLayout)tvFromTo.getParent();
        if (selected) {
            timeRow.setBackgroundColor(ContextCompat.getColor(context, R.color.dimmer_positive_alt));
        }

        // Ten taps on the time row toggle the hidden delete mode
        timeRow.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                clickCount++;
                // The tenth tap resets the count and flips delete mode. refresh then rebuilds the
                // rows, so the delete buttons appear or disappear.
                if (clickCount > 9) {
                    clickCount = 0;
                    MyApplication.deleteModeEnabled = !MyApplication.deleteModeEnabled;
                    if (context instanceof StatsActivity)
                        ((StatsActivity)context).refresh();
                }
            }
        });

        final ImageButton imgBtnDeleteWorkunit = findViewById(R.id.btnDeleteWorkunit);
        RelativeLayout deleteWorkUnitContainer = findViewById(R.id.deleteWorkUnitContainer);

        // Delete mode is read only at bind time, so a change shows only after the rows are
        // rebuilt.
        if (MyApplication.deleteModeEnabled) {
            deleteWorkUnitContainer.setVisibility(VISIBLE);
            imgBtnDeleteWorkunit.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (context instanceof StatsActivity)
                        ((StatsActivity)context).showDeleteDialog(workUnit);
                }
            });
        }
        else
            deleteWorkUnitContainer.setVisibility(GONE);

        int selectedPosition = 0;
        final Spinner spinner = findViewById(R.id.workunit_project_change);
        // The spinner's grandparent in the layout must be a LinearLayout.
        LinearLayout spinnerRow = (LinearLayout)spinner.getParent().getParent();
        if (selected) {
            spinnerRow.setBackgroundColor(ContextCompat.getColor(context, R.color.dimmer_positive_alt));
        }

        // The default project sits at position 0, so selectedPosition stays 0 when the unit's
        // project is hidden or not listed.
        ArrayList<String> projectNames = new ArrayList<String>();
        projectNames.add(MyApplication.instance.defaultProject.getName());
        projectIds.add(MyApplication.instance.defaultProject.getID());
        // c is the index of the next entry to be added. With default, parent A, A's child and
        // parent B, the positions are 0, 1, 2 and 3.
        int c = 1;
        for (int i = 0; i < MyApplication.instance.projects.size(); i++) {
            Project p = MyApplication.instance.projects.get(i);
            // status 1 is complete, status 2 is suspended
            if (MyApplication.hideCompletedProjects && p.getStatus() == Project.STATUS_COMPLETE)
                continue;
            if (MyApplication.hideSuspendedProjects && p.getStatus() == Project.STATUS_SUSPENDED)
                continue;

            // Children are skipped here and added under their parent by the inner loop. Children
            // of a hidden parent are never listed.
            if (p.getParentID() > 0) continue;

            projectNames.add(p.getName());
            projectIds.add(p.getID());
            if (p.getID() == workUnit.getProjectID())
                selectedPosition = c;
            c++;
            // The whole project list is scanned for each top-level project to find its children,
            // in list order.
            for (int ii = 0; ii < MyApplication.instance.projects.size(); ii++)
                if (MyApplication.instance.projects.get(ii).getParentID() == p.getID()) {
                    Project pc = MyApplication.instance.projects.get(ii);
                    if (MyApplication.hideCompletedProjects && pc.getStatus() == Project.STATUS_COMPLETE)
                        continue;
                    if (MyApplication.hideSuspendedProjects && pc.getStatus() == Project.STATUS_SUSPENDED)
                        continue;

                    // The prefix marks a child entry in the spinner.
                    projectNames.add("  -  " + pc.getName());
                    projectIds.add(pc.getID());
                    if (pc.getID() == workUnit.getProjectID())
                        selectedPosition = c;
                    c++;
                }
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(context,
                android.R.layout.simple_spinner_item, projectNames);
        adapter.setDropDownViewResource(R.layout.spinner_item);

        spinner.setAdapter(adapter);
        // The initial position is set before any listener is attached.
        spinner.setSelection(selectedPosition);
        final AdapterView.OnItemSelectedListener listener = new AdapterView.OnItemSelectedListener() {

            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The first callback comes from the initial selection, not from the user
                spinnerChangeCount++;
                if (spinnerChangeCount < 2) return;

                PomodoroDatabase dbHelper = new PomodoroDatabase(context);
                // A negative ID marks a unit not yet in the database. It takes the chosen project,
                // is inserted, and its duration is credited to that project. A stored unit is
                // moved instead.
                if (workUnit.getId() < 0) {
                    workUnit.setProjectID(projectIds.get(position));
                    dbHelper.addWorkUnit(workUnit);
                    dbHelper.addTaskDuration(workUnit.getProjectID(), workUnit.getDuration());
                    MyApplication.instance.addWorkSinceBackup(0);
                }
                else {
                    dbHelper.moveWorkUnit(workUnit.getId(), projectIds.get(position));
                    MyApplication.instance.addWorkSinceBackup(0);
                }
                // Tells the stats screen to reload from the database, not from cached data.
                MyApplication.statsForceReload = true;
                if (context instanceof StatsActivity)
                    ((StatsActivity)context).refresh();
            }
            public void onNothingSelected(AdapterView<?> parent) {
            }

        };
        // The listener is attached in a posted Runnable, so it is set on a later pass of the main
        // thread's queue. The callback from the initial selection is then counted and skipped.
        spinner.post(new Runnable() {
            public void run()
            {
                spinner.setOnItemSelectedListener(listener);
            }
        });


    }


}
