/*
 * Shows the projects screen, which swaps between a help section and a manage section holding the
 * project list. Each reload runs ProjectLoadTask: in the background it filters MyApplication's
 * projects by hidden status, by the free-user limit and, for pro users, by a name filter. It pulls
 * in the parents of listed children and orders the rows by status, with children after their
 * parents. On the UI thread it hands the rows to the list adapter. Reloads start from onResume,
 * the filter dialog's controls and every edit of the text filter, and all of them read the shared
 * static filter settings in MyApplication.
 */
package com.obneza.pomochallenge;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

public class ProjectsActivity extends androidx.appcompat.app.AppCompatActivity {
	
	
	/**
	 * Title, bars and section views are looked up once in onCreate; showHelpView and
	 * showManageView toggle them as opposite pairs.
	 */
	TextView titleView;
	RelativeLayout activityBar;
	RelativeLayout helpBar;
	SquareButton helpButton;
	SquareButton backButton;
	ScrollView helpScrollView;
	ViewGroup manageGroup;
	/**
	 * Section IDs passed to showSection and stored in MyApplication.instance.projectsSection and
	 * the "projects_section" preference.
	 */
	final int HELP_SECTION = 0;
	final int MANAGE_SECTION = 1;
	androidx.appcompat.app.ActionBar actionBar = null;
	/**
	 * Holds the last filter dialog built, so a new one can dismiss it first and onDestroy can
	 * dismiss it.
	 */
	Dialog filterDialog;
	/**
	 * Rows shown by the list; each load task run replaces this reference with a freshly built
	 * list.
	 */
	ArrayList<Project> projectList = new ArrayList<Project>();
	ProjectAdapter listAdapter;
	/**
	 * Becomes true once the adapter has been set on the ListView; later refreshes only notify the
	 * adapter.
	 */
	boolean listAttached = false;
	/**
	 * IDs of parent projects that are listed only because a child matched the text filter; the
	 * adapter receives these as dimmed IDs.
	 */
	ArrayList<Integer> hiddenProjectIds = new ArrayList<Integer>();
	Dialog limitDialog;
	ViewGroup overLimitNoticeGroup;
	View overLimitDivider;
	/**
	 * Counts taps on the help title for the debug toggle; it restarts at zero in each onCreate.
	 */
	int titleTapCount = 0;
	String placeholderText = "What are the civilian applications?";
	int placeholderValue = -1979;
	
	
	/**
	 * Builds the ordered project rows off the UI thread and returns 1 when the over-limit notice
	 * should show, otherwise 0.
	 */
	private class ProjectLoadTask extends AsyncTask<Void, Void, Integer> {

		/**
		 * Context used to build the adapter in onPostExecute.
		 */
		private Context context;
		
		public ProjectLoadTask(Context c) {
			context = c;
		}
		
		
		@Override
		protected Integer doInBackground(Void... params) 
		{
			ArrayList<Integer> addedIds;
	    	ArrayList<Project> processed;
	    	Project parentProject;
	    	PomodoroDatabase db;

			// Starts at 0 and is raised to 1 only by the over-limit check at the end.
			Integer retVal = Integer.valueOf(0);
			
			MyApplication.instance.reloadProjects();

	    	addedIds = new ArrayList<Integer>();
	    	projectList = new ArrayList<Project>();
	    	hiddenProjectIds = new ArrayList<Integer>();
	    	processed = new ArrayList<Project>();
	    	
	    	// Parents are pulled in below without the status, limit or name checks, so a
	    	// hidden-status parent can still appear when one of its children qualifies.
	    	for(Project project : MyApplication.instance.projects) {
	    		
	    		if(project.getStatus() == Project.STATUS_SUSPENDED && MyApplication.hideSuspendedProjects) continue;
	    		if(project.getStatus() == Project.STATUS_COMPLETE && MyApplication.hideCompletedProjects) continue;
	    		
	    		//Free users only see projects up to the project limit
	    		if(!MyApplication.proUnlocked && processed.size() >= MyApplication.projectLimit) {
	    			// processed also counts parents added for children, and a child at the last
	    			// slot can add its parent too. Example with a limit of 3: two items, then a
	    			// child and its parent, leaves 4 entries.
	    			continue;
	    		}
		    	
	    		//if the user is in pro mode, and we have a text filter
	    		//set, we need to check the name of the project here
	    		//and filter out non-matching names, where "matching"
	    		//is either the same or containing the search text.
	    		if(MyApplication.proUnlocked) {
	    			if(!MyApplication.projectsProjectsFilter.isEmpty()) {
	    				if(!project.getName().toLowerCase().contains(MyApplication.projectsProjectsFilter.toLowerCase())) {
	    					continue;
			    		}
	    			}
	    		}
		    	
	    		//If the item has already been added, skip it.
		    	if(addedIds.contains(project.getID())) {
		    		// addedIds guards against a project already taken in as some earlier child's
		    		// parent being added a second time.
		    		continue;
		    	}
		    	
		    	processed.add(project);
		    	addedIds.add(project.getID());
		    	
		    	// Removes every copy of this ID from the dimmed list, so a project taken in on its
		    	// own name match is not dimmed.
		    	while(hiddenProjectIds.contains(project.getID())) {
	    			hiddenProjectIds.remove(Integer.valueOf(project.getID()));
	    		}
		    	
		    	//If the item has a parent, make sure to add the parent
		    	//to the index too if it's not already there
		    	if(project.getParentID() > 0) {
		    		// Looks the parent up through Project.getProject, while the leftover pass
		    		// further down uses MyApplication.instance.findProjectById.
		    		parentProject = Project.getProject(project.getParentID());
		    		
		    		if(parentProject == null) {
		    			//Parent no longer exists, detach the project from it
		    			project.setParentID(0);
		    			saveParentId(project.getID(), project.getParentID());
		    			// The detached project stays in processed and is handled later as a
		    			// top-level item of its status.
		    			continue;
		    		} else {
			    		// The parent is appended only once, however many of its children are
			    		// listed.
			    		if(!addedIds.contains(parentProject.getID())) {
			    			processed.add(parentProject);
			    			addedIds.add(parentProject.getID());
			    			if(MyApplication.proUnlocked) {
				    			//Parents not matching the text filter are shown dimmed
				    			if(!MyApplication.projectsProjectsFilter.isEmpty()) {
				    				if(!parentProject.getName().toLowerCase().contains(MyApplication.projectsProjectsFilter.toLowerCase())) {
				    					// The contains check keeps the dimmed list free of
				    					// duplicate IDs.
				    					if(!hiddenProjectIds.contains(parentProject.getID())) {
				    						hiddenProjectIds.add(parentProject.getID());
				    					}
				    				}
				    			}
				    		}
			    		}
		    		}
		    	}
	    	}
        	
        	
        	
        	//If the Project Tallies have not been fixed up with Offset support, do so now, and save the result for state
        	if(!MyApplication.projectTalliesFixed) {
	        	System.currentTimeMillis();
	        	// One-time rewrite of each project's stored duration, computed from all work units
	        	// in the database. The flag saved below keeps it from running again.
	        	db = new PomodoroDatabase(getApplicationContext());
		    	ArrayList<WorkUnit> units = new ArrayList<WorkUnit>();
		    	units = db.getAllWorkUnits();
		    	ArrayList<ProjectSortKey> keys = new ArrayList<ProjectSortKey>();
		    	
		    	// One accumulator per project in MyApplication's list, with score starting from
		    	// the ProjectSortKey default.
		    	for(Project p : MyApplication.instance.projects) {
					ProjectSortKey k = new ProjectSortKey();
					// ProjectSortKey is reused as an accumulator here: projectId holds the project ID
					// and score holds the summed seconds. Work units whose project is not in the
					// list are ignored.
					k.projectId = p.getID();
					k.label = p.getName();
					keys.add(k);
				}
		    	
		    	for(WorkUnit unit : units) {
		    		for(ProjectSortKey key : keys) {
		    			if(key.projectId == unit.getProjectID()) {
		    				// Rounds durations that sit within two seconds of a whole minute.
		    				// Examples: 1498 s has offset 58 and becomes 25 × 60 = 1500. 1501 s
		    				// has offset 1 and becomes 1500. 1530 s has offset 30 and stays 1530.
		    				// An exact 1500 has offset 0 and is kept.
		    				int offset = (unit.getDuration() % 60);
		    				int actualDuration = 0;
		    				
		    				//If the offset is >= 58 seconds
		    				//then round up to the next full minute
		    				if(offset >= 58) {
		    					actualDuration = ((unit.getDuration() / 60) + 1) * 60;
		    				} else {
		    					if(offset <= 0 || offset > 2) {
		    						//Other offsets are kept as they are
		    						actualDuration = unit.getDuration();
		    					} else {
		    						//An offset of 1-2 seconds is rounded down
		    						//to the full minute
		    						actualDuration = ((unit.getDuration() / 60) * 60);
		    					}
		    				}
		    				
		    		    	key.score = key.score + actualDuration;
		    			}
		    		}
		    	}
		    	
		    	for(Project t : MyApplication.instance.projects) {
					for(ProjectSortKey key : keys) {
		    			if(key.projectId == t.getID()) {
		    				// Writes the summed seconds as the project's duration through
		    				// setTaskDuration.
		    				db.setTaskDuration(t.getID(), key.score);
		    			}
		    		}
				}
		    	
		    	// Persists the flag and also sets the static copy, so later loads in this process
		    	// skip the rewrite as well.
		    	MyApplication.instance.putBooleanPref("project_tallies_fixed", true, false);
		    	MyApplication.projectTalliesFixed = true;
		    	System.currentTimeMillis();
        	}
	    	
	    	int i;
	    	i = 0;
	    	int k;
	    	Project project;
	    	Project parent;
	    	// The first of three status passes over processed: ongoing, then suspended, then
	    	// complete. Each pass lists top-level items of that status and puts their children
	    	// right after them, whatever the children's own status.
	    	while(i < processed.size()) {
		    	project = processed.get(i);
		    	
		    	//If the task is in progress, add it to the
		    	//very top of the list, followed by any children.
		    	if(project.getStatus() == Project.STATUS_ONGOING) {
		    		// Children are not listed as top-level here; they appear only under a parent
		    		// found in processed.
		    		if(project.getParentID() < 1) projectList.add(project);
		    		k = 0;
		    		while(k < processed.size()) {
		    			
		    			parent = processed.get(k);
		    			if(parent.getID() != project.getID()) {
		    				if(parent.getParentID() == project.getID()) {
		    					projectList.add(parent);
		    				}
		    			}
		    			k++;
		    		}
		    	}
		    	i++;
	    	}
	    	i = 0;
	    	while(i < projectList.size()) {
	    		// Removes everything already listed from processed, so later passes and the
	    		// leftover step only see unplaced items. Items from earlier passes are simply
	    		// absent by now.
	    		processed.remove(projectList.get(i));
	    		i++;
	    	}
	    	
	    	//now we add items with paused status below those that
	    	//are in progress, post the same pattern
	    	i = 0;
	    	// Same pattern as the ongoing pass, for suspended top-level items and their children.
	    	while(i < processed.size()) {
		    	project = processed.get(i);
		    	if(project.getStatus() == Project.STATUS_SUSPENDED) {
		    		if(project.getParentID() < 1) projectList.add(project);
		    		k = 0;
		    		while(k < processed.size()) {
		    			parent = processed.get(k);
		    			if(parent.getID() != project.getID()) {
		    				if(parent.getParentID() == project.getID()) {
		    					projectList.add(parent);
		    				}
		    			}
		    			k++;
		    		}
		    	}
		    	i++;
	    	}
	    	i = 0;
	    	while(i < projectList.size()) {
	    		processed.remove(projectList.get(i));
	    		i++;
	    	}
	    	
	    	//now add inactive (complete) items	    	
	    	i = 0;
	    	// Same pattern again for complete top-level items.
	    	while(i < processed.size()) {
		    	project = processed.get(i);
		    	if(project.getStatus() == Project.STATUS_COMPLETE) {
		    		if(project.getParentID() < 1) projectList.add(project);
		    		k = 0;
		    		while(k < processed.size()) {
		    			parent = processed.get(k);
		    			if(parent.getID() != project.getID()) {
		    				if(parent.getParentID() == project.getID()) {
		    					projectList.add(parent);
		    				}
		    			}
		    			k++;
		    		}
		    	}
		    	i++;
	    	}
	    	i = 0;
	    	while(i < projectList.size()) {
	    		processed.remove(projectList.get(i));
	    		i++;
	    	}
	    	
	    	//Children left over here whose parent is missing or
	    	//not hidden by a filter are promoted to top level
	    	if(processed.size() > 0) {
	    		i = 0;
	    		while(i < processed.size()) {
		    		project = processed.get(i);
		    		if(project.getParentID() > 0) {
		    			// When the parent exists with any status other than suspended or complete,
		    			// the child stays out of the list. When the parent's status is hidden, the
		    			// child stays out and keeps its parent ID.
		    			parent = MyApplication.instance.findProjectById(project.getParentID());
		    			if(parent != null) {
		    				if(parent.getStatus() == Project.STATUS_SUSPENDED) {
		    					if(!MyApplication.hideSuspendedProjects) {
		    						project.setParentID(0);
		    						saveParentId(project.getID(), project.getParentID());
		    						projectList.add(project);
		    					}
		    				} else if(parent.getStatus() == Project.STATUS_COMPLETE) {
		    					if(!MyApplication.hideCompletedProjects) {
		    						project.setParentID(0);
		    						saveParentId(project.getID(), project.getParentID());
		    						projectList.add(project);
		    					}
		    				}
		    			} else {	
		    				// The parent ID no longer resolves, so the child is detached in memory
		    				// and in the database and listed at the end.
		    				project.setParentID(0);
		    				saveParentId(project.getID(), project.getParentID());
		    				projectList.add(project);
		    			}
		    		}
		    		i++;
		    	}
	    	}
	    	
	    	//Free users get a pseudo-project entry at the top
	    	//for adding a new project
	    	if(!MyApplication.proUnlocked) {
	    		// Inserted at index 0 after all ordering is done, so it always stays the first
	    		// row. It uses ID -1.
	    		Project add = new Project(-1, getResources().getString(R.string.add_new_project), 0,
	    				0, -12345, 0, 0, 0, 0, 0);
	    		projectList.add(0, add);
	    	}
	    	
	    	// Runs after the list is built; it uses the projects that reloadProjects loaded at the
	    	// start of this task.
	    	MyApplication.instance.refreshActiveProject();

	    	// This counts all loaded projects, before any filtering, against projectLimit.
	    	if(DebugLog.isOverLimit()) {
	    		retVal++;
	    	}
	    	
			return retVal;
		}

		@Override
	    protected void onPostExecute(Integer result)
	    {
	        super.onPostExecute(result);
	        
	        //result == 1 means we are over the limit
	        //result == 0 means we aren't
	        
	        if(listAdapter == null) { 
		        // The first load creates the adapter over this run's list. Later loads refill the
		        // existing adapter instead.
		        listAdapter = new ProjectAdapter(this.context, R.layout.row_projects_listing, 
		        		projectList, true);
	        } else {
	        	// Notification is switched off so clear and addAll do not each refresh the list;
	        	// refreshListView below notifies once.
	        	listAdapter.setNotifyOnChange(false);
	        	listAdapter.clear();
		    	listAdapter.addAll(projectList);
	        }
	        
	        // The adapter takes the list this load built; the next load builds a new one.
	        listAdapter.dimmedIds = hiddenProjectIds;
	        
	        // The please-wait text stays visible and the manage content stays hidden until the
	        // first load finishes.
	        TextView txtProjectsPleaseWait = findViewById(R.id.projects_please_wait);
	        LinearLayout manageSectionContents = findViewById(R.id.projects_group_manage_content);
	        
	        refreshListView();
	        refreshFilterButtons();
	        
	        txtProjectsPleaseWait.setVisibility(View.GONE);
	    	manageSectionContents.setVisibility(View.VISIBLE);
	    	
	    	//Show or hide the notice about projects over the limit
	    	if(result == 1) {
	    		overLimitNoticeGroup.setVisibility(View.VISIBLE);
	    		overLimitDivider.setVisibility(View.VISIBLE);
	    	} else {
	    		overLimitNoticeGroup.setVisibility(View.GONE);
	    		overLimitDivider.setVisibility(View.GONE);
	    	}
	    }
	}
	
	/**
	 * Updates the views for help or manage and records the section. An ID that is neither still
	 * gets recorded but changes no views.
	 */
	private void showSection(int sectionId) {
		
		if(sectionId == HELP_SECTION) {
			showHelpView();
		}
		
		if(sectionId == MANAGE_SECTION) {
			showManageView();
		}
		
		// Only the in-memory value is set here; the click handlers and onBackPressed also save the
		// "projects_section" preference.
		MyApplication.instance.projectsSection = sectionId;
	}

	/**
	 * Syncs the toolbar with the current filters. With a non-empty text filter the clear button
	 * shows instead of search. For pro users the filter-on icon replaces filter-off when at least
	 * one loaded project has a status that is being hidden.
	 */
	private void refreshFilterButtons() { 
		ImageButton searchButton = findViewById(R.id.btnSearchFilter);
		ImageButton clearButton = findViewById(R.id.btnClearFilter);
		String testFilter = MyApplication.projectsProjectsFilter;
		
		// Null and empty both count as no text filter.
		if(testFilter != null && !testFilter.isEmpty()) {
			searchButton.setVisibility(View.INVISIBLE);
			clearButton.setVisibility(View.VISIBLE);
		} else {
			searchButton.setVisibility(View.VISIBLE);
			clearButton.setVisibility(View.INVISIBLE);
		} 
		
		//The filter counts as active when a hidden status
		//actually occurs among the projects
		
		MyApplication mainInstance = MyApplication.instance;
		
		if(mainInstance != null) {
			
						
			if(mainInstance.projects != null) {
				boolean filterExists = false;
			
				// The loop does not stop at the first match, so filterExists ends true if any
				// project hits any hidden status.
				for(Project pi : mainInstance.projects) {
					if(pi.getStatus() == Project.STATUS_COMPLETE) {
						if(MyApplication.hideCompletedProjects == true) {
							filterExists = true;
						}
					}
					if(pi.getStatus() == Project.STATUS_SUSPENDED) {
						if(MyApplication.hideSuspendedProjects == true) {
							filterExists = true;
						}
					}
				}
			
				RelativeLayout projectsToolbarSortButtons = findViewById(R.id.projectFilterToolbarSortButtonsContainer);
				SquareButton filterOn = findViewById(R.id.btnToolbarFilterOn);
				SquareButton filterOff = findViewById(R.id.btnToolbarFilterOff);
				// Free users never see the sort and filter buttons.
				if(MyApplication.proUnlocked) {
					projectsToolbarSortButtons.setVisibility(View.VISIBLE);
				
					if(filterExists) {
						filterOff.setVisibility(View.GONE);
						filterOn.setVisibility(View.VISIBLE);
					} else {
						filterOn.setVisibility(View.GONE);
						filterOff.setVisibility(View.VISIBLE);
					}
				} else {
					projectsToolbarSortButtons.setVisibility(View.GONE);
				}
			}
		}
	}
	
	private void showHelpView() {
		
		helpScrollView.setVisibility(View.VISIBLE);
		manageGroup.setVisibility(View.GONE);
		activityBar.setVisibility(View.GONE);
		helpBar.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Builds a new filter dialog each time, after dismissing any still-open one, so at most one is
	 * showing.
	 */
	private void showFilterDialog() {
		
		if(filterDialog != null) {
			if(filterDialog.isShowing()) {
				filterDialog.dismiss();
			}
		}

		filterDialog = new Dialog(ProjectsActivity.this, R.style.darkDialogBreakChoice);
		filterDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		filterDialog.setContentView(R.layout.dialog_dark_projects_filter);
		filterDialog.setCancelable(true);
		filterDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
	    ViewGroup root = filterDialog.findViewById(R.id.root_layout);
	    root.setClipToOutline(true);
		
		//Set Hide Completed Projects / Hide Suspended Projects checkboxes the right way
		filterDialog.setCanceledOnTouchOutside(true);
		CheckBox hideCompleted = filterDialog.findViewById(R.id.checkbox_hide_completed);
		// The checked state is set before the listener is attached, so opening the dialog does not
		// trigger a save or reload.
		hideCompleted.setChecked(MyApplication.hideCompletedProjects);
        hideCompleted.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {           
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Each toggle saves the preference, updates the static flag that the load task
                    // reads, refreshes the toolbar icons and starts a reload.
                    MyApplication.instance.putBooleanPref("hide_completed_projects", isChecked, false);  
                    MyApplication.hideCompletedProjects  = isChecked;
                    refreshFilterButtons();
                    reloadProjects();
            }
		});
		
        // The same variable is reused for the second checkbox, which controls hiding suspended
        // projects.
        hideCompleted = filterDialog.findViewById(R.id.checkbox_hide_suspended);
		hideCompleted.setChecked(MyApplication.hideSuspendedProjects);
        hideCompleted.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {           
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    MyApplication.instance.putBooleanPref("hide_suspended_projects", isChecked, false);
                    MyApplication.hideSuspendedProjects = isChecked;
                    refreshFilterButtons();
                    reloadProjects();
            }
		});
        
      //Spinner configuration goes here
        final Spinner sortingSpinner = filterDialog.findViewById(R.id.projects_project_sorting); 
		String[] sortingVals = getResources().getStringArray(R.array.settings_project_sorting);
		int j = 0;
		// Selects the spinner entry whose text equals the saved sorting value. If no entry
		// matches, the spinner keeps its default selection.
		while(j < sortingVals.length) {
			if(sortingVals[j].equals(MyApplication.projectSorting)) {
				sortingSpinner.setSelection(j, false);
			}
			j++;
		}
        
		final AdapterView.OnItemSelectedListener sortingSpinnerListener = new AdapterView.OnItemSelectedListener() {
		    @Override
		    public void onItemSelected(AdapterView<?> parent, View view, 
	            int position, long id) {
		    	// Stores the entry's text, not its position, so the saved value must match the
		    	// array text when the dialog is next opened.
		    	String idVal = getResources().getStringArray(R.array.settings_project_sorting)[position];
		    	MyApplication.projectSorting = idVal;
		    	MyApplication.instance.putStringPref("setting-project-sorting", 
		    			idVal, false);
		    	reloadProjects();
		    }
		    @Override
		    public void onNothingSelected(AdapterView<?> parent) {
		        // Do nothing.
		    }
		};
		
		//The listener is attached later through the message queue,
		//so the initial selection does not trigger a reload
		sortingSpinner.post(new Runnable() {
		    @Override
		    public void run() {
		        sortingSpinner.setOnItemSelectedListener(sortingSpinnerListener);
		    }
		});
        
		// Showing a dialog for a finishing activity is skipped.
		if(!isFinishing()) {    
			filterDialog.show();
		}
	}

	/**
	 * Each call starts a separate task, so rapid triggers such as typing can run several loads in
	 * a row.
	 */
	private void reloadProjects() {
		new ProjectLoadTask(this).execute();
	}
	
	/**
	 * Must run after listAdapter is set, which onPostExecute does before calling it.
	 */
	private void refreshListView() {
		ListView projectsListing = findViewById(R.id.lvProjectsListing);
  	   	
		if(!listAttached) {
			projectsListing.setAdapter(listAdapter);
			listAttached = true;
		} else {
			listAdapter.notifyDataSetChanged();
		}
	}
	
	public void addProject() {
    	
    	// The limit counts all loaded projects, not just the listed ones. Example with a limit of
    	// 3: a free user with 3 projects gets the limit dialog instead.
    	if(MyApplication.proUnlocked || MyApplication.instance.projects.size() < MyApplication.projectLimit) {
			
			// Creates an empty-named project with both time fields set to now in whole seconds,
			// then saves it before opening its details.
			Project newEntity = new Project(-1, "", (System.currentTimeMillis() / 1000),
					0, 0, 0, (System.currentTimeMillis() / 1000), 
					0, 0, 0);
			
			// The database returns the new row ID as a long; it is narrowed to int for the static
			// selection used by ProjectDetailsActivity.
			int insertedId = (int) new PomodoroDatabase(getApplicationContext()).addProject(newEntity);
			ProjectDetailsActivity.selectedProjectId = insertedId;
			ProjectDetailsActivity.readOnly = true;
			openProjectDetails();
			
    	} else {
			showLimitDialog(null);
		}
	}
	
	public void saveParentId(int mainId, int newParentId) {
		// Opens a new database helper on each call, which happens once per detached child during a
		// load.
		PomodoroDatabase db = new PomodoroDatabase(ProjectsActivity.this);
		db.setProjectParent(mainId, newParentId);
	}
	
	/**
	 * Shows the project-limit dialog. A null projectId means the add-new-project case, and only
	 * that case shows the pro notice and sets the title. The ID is also stored in
	 * MyApplication.limitDialogProjectId.
	 */
	public void showLimitDialog(Integer projectId) {
		
		MyApplication.limitDialogProjectId = projectId;
		
		// Any open limit dialog is dismissed before the new one is built.
		if(limitDialog != null) {
			if(limitDialog.isShowing()) {
				limitDialog.dismiss();
			}
		}

		limitDialog = new Dialog(ProjectsActivity.this, R.style.darkDialogBreakChoice);
		limitDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		limitDialog.setContentView(R.layout.dialog_dark_projectdetails);
		limitDialog.setCancelable(true);
		limitDialog.setCanceledOnTouchOutside(true);
		
		ViewGroup projectDetailsResultGroup;
		TextView projectDetailsResultTextView;
		ViewGroup projectDetailsLimitProNoticeGroup;
		ViewGroup projectDetailsLimitProNoticeClickGroup;
		TextView projectDetailsProNoticeTextView;
		
		projectDetailsResultGroup = (ViewGroup)limitDialog.findViewById(R.id.projectDetailsResultGroup);
		projectDetailsResultTextView = (TextView)limitDialog.findViewById(R.id.projectDetailsResultText);
		projectDetailsLimitProNoticeGroup = (ViewGroup)limitDialog.findViewById(R.id.projectLimitProNoticeGroup);
		projectDetailsLimitProNoticeClickGroup = (ViewGroup)limitDialog.findViewById(R.id.projectLimitProNoticeClickGroup);
		projectDetailsProNoticeTextView = (TextView)limitDialog.findViewById(R.id.projectLimitProNotice);
		
		TextView projectLimitTitle = (TextView)limitDialog.findViewById(R.id.tvProjectDetailsDialogTitle);
		
		// The notice string is treated as HTML, so its markup shows as styled text.
		String httext = getResources().getString(R.string.projectLimitProNotice);
		CharSequence sequence = Html.fromHtml(httext);
		projectDetailsProNoticeTextView.setText(sequence); 
		
		Button btnOK = (Button)limitDialog.findViewById(R.id.btnProjectResultOK); 
		
	    btnOK.setOnClickListener(new OnClickListener() {
	        @Override
	        public void onClick(View v) {
	        	limitDialog.dismiss();
	        }
	    });
	    
	    if(projectId == null) {
			
			// The pro notice and its buttons appear only for free users at or over the limit,
			// checked against all loaded projects.
			if(!MyApplication.proUnlocked && MyApplication.instance.projects.size() >= MyApplication.projectLimit) {
				projectDetailsLimitProNoticeGroup.setVisibility(View.VISIBLE);
			
				projectDetailsLimitProNoticeClickGroup.setOnClickListener(new View.OnClickListener() {
	
					@Override
					public void onClick(View arg0) {
						limitDialog.cancel();
						// Tapping the notice closes the dialog and opens the pro mode screen, the
						// same as the remove button below.
						Intent intent = new Intent(getApplicationContext(), ProModeActivity.class);
		    	    	startActivity(intent);
					}
				});
			
				Button btnProjectLimitKeep = (Button)limitDialog.findViewById(R.id.btnProjectLimitKeep);
				btnProjectLimitKeep.setOnClickListener(new OnClickListener() {
			        @Override
			        public void onClick(View v) {
			        	// Keep only closes the dialog.
			        	limitDialog.cancel();
			        }
			    });
			
				Button btnProjectLimitRemove = (Button)limitDialog.findViewById(R.id.btnProjectLimitRemove);
				btnProjectLimitRemove.setOnClickListener(new OnClickListener() {
			        @Override
			        public void onClick(View v) {
			        	limitDialog.cancel();
			        	Intent intent = new Intent(getApplicationContext(), ProModeActivity.class);
		    	    	startActivity(intent);
			        }
			    });
			}
		
			projectLimitTitle.setText(getResources().getString(R.string.add_new_project));
	    }
	    
	    limitDialog.show();
	}
	
	/**
	 * Opens the details screen, which reads ProjectDetailsActivity's static selection set
	 * beforehand.
	 */
	public void openProjectDetails() {
		Intent intent = new Intent(ProjectsActivity.this.getApplicationContext(), ProjectDetailsActivity.class); 
		startActivity(intent);
	}
	
	@Override
	public void onBackPressed() {
		
		// Back from the help section returns to the manage section and saves that choice. From the
		// manage section it follows the default back behaviour.
		if(MyApplication.instance.projectsSection == HELP_SECTION) {
			showManageView();
	        MyApplication.instance.putIntPref("projects_section", MANAGE_SECTION, false);
	        MyApplication.instance.projectsSection = MANAGE_SECTION;
		} else {
			super.onBackPressed();
		}
	}

	long startTime;
	
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {	
		
		// The locale is applied before super.onCreate and before any layout is inflated.
		if(!MyApplication.languageOverride.isEmpty()) {
			MyApplication.instance.applyLocale(MyApplication.languageOverride, this);
		}
		
		startTime = System.currentTimeMillis();
		
		super.onCreate(savedInstanceState);
		
		titleTapCount = 0;
		// The theme is set before setContentView, so the inflated layout uses it.
		int themeResId = MyApplication.getThemeRes();
		setTheme(themeResId);
		
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
	    	// On Android M and later the light theme gets a light status bar with dark icons. The
	    	// other branch uses the header colour and clears the light-icon flag.
	    	if(themeResId == R.style.AppLightTheme && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
	    		getWindow().setStatusBarColor(androidx.core.content.ContextCompat.getColor(this, R.color.activity_bgr_light));
	    		getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
	    	} else {
	    		getWindow().setStatusBarColor(androidx.core.content.ContextCompat.getColor(this, R.color.headerbar_bgr));
	    		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
	    			int flags = getWindow().getDecorView().getSystemUiVisibility();
		    		flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
		    		getWindow().getDecorView().setSystemUiVisibility(flags);
	    		}
	    	}
		} 
		
		setContentView(R.layout.activity_projects);
		// Hardware volume keys on this screen adjust the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		actionBar = getSupportActionBar();
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowTitleEnabled(false);
		// The stock home icon and title are hidden and replaced by the inflated header bar layout.
		View customView = LayoutInflater.from(this).inflate(R.layout.header_bar, null);
		actionBar.setCustomView(customView);
		actionBar.setDisplayShowCustomEnabled(true);
		
		SquareButton btnCloseHelp = findViewById(R.id.btnCloseHelp);
	    btnCloseHelp.setOnClickListener(new OnClickListener() {
	        @Override
	        public void onClick(View v) {
	        	showSection(MANAGE_SECTION);
	        }
	    });
	    
	    TextView helpTitle = findViewById(R.id.helpTitle);
	    helpTitle.setText(getResources().getString(R.string.action_projects) + " " + getResources().getString(R.string.help).toUpperCase());
	    
	    //Tapping the help title 20 times toggles debug mode
	    helpTitle.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				titleTapCount++;
				// The check is > 19, so the toggle fires on the 20th tap. The count then restarts,
				// and the new mode is saved and shown in a toast.
				if(titleTapCount > 19) {
					titleTapCount = 0;
					MyApplication.debugMode = !MyApplication.debugMode;
					MyApplication.instance.putBooleanPref("dmde", MyApplication.debugMode, false);
					Toast t = Toast.makeText(getApplicationContext(), "dmd is now " + String.valueOf(MyApplication.debugMode), Toast.LENGTH_SHORT);
					t.show();
				}
			}
		});
	    
	    helpScrollView = findViewById(R.id.projects_group_help);
	    manageGroup = findViewById(R.id.projects_group_manage);
	    
	    titleView = findViewById(R.id.activityTitle);
	    titleView.setText(getResources().getString(R.string.action_projects));
	    activityBar = findViewById(R.id.activityBar);
	    helpBar = findViewById(R.id.helpBar);
        
        helpButton = findViewById(R.id.btnHelp);
        // Opening help saves the section preference and the in-memory value, after showSection has
        // already set the latter.
        helpButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showSection(HELP_SECTION);
		        MyApplication.instance.putIntPref("projects_section", HELP_SECTION, false);
		        MyApplication.instance.projectsSection = HELP_SECTION;
			}
		});
        
        backButton = findViewById(R.id.btnBack);
        // Uses the same back handling as the system back key.
        backButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});    
        
        final ViewGroup tasksListingToolbar = findViewById(R.id.projectListingToolbar);
        final View tasksListingToolbarDivider = findViewById(R.id.projectListingToolbarDivider);
        final View dummyFocus = findViewById(R.id.dummyFocusTarget);
        
        ViewGroup projectTextFilter = findViewById(R.id.projectTextFilter);
        final EditText etProjectTextFilter = findViewById(R.id.etProjectTextFilter);
        // Setting the saved text happens before the watcher is attached, so it does not trigger a
        // reload.
        etProjectTextFilter.setText(MyApplication.projectsProjectsFilter);
        etProjectTextFilter.addTextChangedListener(new TextWatcher() {
		      	@Override
		      	public void afterTextChanged(Editable s) {}
		
		      	@Override
		      	public void beforeTextChanged(CharSequence s, int start,
		      			int count, int after) {}
		
		      	@Override
		      	public void onTextChanged(CharSequence s, int start, int before,
		      			int count) {
		      		// Every character change saves the filter and starts a reload. Clearing the
		      		// field through the clear button also passes through here.
		      		MyApplication.projectsProjectsFilter = etProjectTextFilter.getText().toString();
		      		MyApplication.instance.saveProjectFilters();
		      		reloadProjects();
		      	}
		});
        
        etProjectTextFilter.setOnFocusChangeListener(new View.OnFocusChangeListener() {
        	@Override
        	public void onFocusChange(View v, boolean hasFocus) {
        		// Losing focus hides the keyboard. Gaining focus posts the show request so it runs
        		// after the focus change has finished.
        		if(!hasFocus) {
        			InputMethodManager imm = (InputMethodManager) ProjectsActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
		    		imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        		} else {
        			etProjectTextFilter.post(new Runnable() {
 		                   @Override
 		                   public void run() {
 		                	InputMethodManager imm = (InputMethodManager) ProjectsActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
 		    		   		imm.showSoftInput(etProjectTextFilter, InputMethodManager.SHOW_IMPLICIT);
 		                   }
 		               });
        		}
        	}
        });
        etProjectTextFilter.setOnEditorActionListener(new TextView.OnEditorActionListener() {
		    @Override
		    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		        // Done or Search hides the keyboard and moves focus to the dummy view, which also
		        // triggers the hide path in the focus listener. Returning true consumes the
		        // action.
		        if(actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_SEARCH){
		        	InputMethodManager imm = (InputMethodManager) ProjectsActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
		    		imm.hideSoftInputFromWindow(v.getWindowToken(), 0);	
		    		dummyFocus.requestFocus();
		        	return true;
		        }
		        return false;
		    }
		});
        
        final ImageButton btnSearchFilter = findViewById(R.id.btnSearchFilter);
        final ImageButton btnClearFilter = findViewById(R.id.btnClearFilter);
    	
        // Both filter buttons rest at 0.33 alpha and go to full alpha while pressed.
        btnSearchFilter.setAlpha(0.33f);
    	
    	btnSearchFilter.setOnTouchListener(new View.OnTouchListener() {

    	    @Override
    	    public boolean onTouch(View v, MotionEvent event) {
    	        switch(event.getAction()) {
    	            case MotionEvent.ACTION_DOWN:
    	                v.setAlpha(1);
    	                // The press area is enlarged by one button size on every side. Example: a
    	                // button 40 px wide at left 100 covers x from 60 to 180.
    	                this.bounds = new Rect(v.getLeft()-v.getWidth(), v.getTop()-v.getHeight(),
    	                		v.getRight()+v.getWidth(), v.getBottom()+v.getHeight());
    	                this.cancelled = false;
    	                break;
    	            case MotionEvent.ACTION_MOVE:
    	            	// Touch coordinates are relative to the view, so the view's left and top
    	            	// are added to compare them with the parent-based bounds.
    	            	if(!this.bounds.contains(v.getLeft() + (int)event.getX(), v.getTop() + (int)event.getY())) {
    	            		this.cancelled = true;
 		                   	v.setAlpha(0.33f);
 		                }
 		               break;
    	            case MotionEvent.ACTION_CANCEL:
    	                this.cancelled = true;
    	                v.setAlpha(0.5f);
    	                break;
    	            case MotionEvent.ACTION_UP:
    	            	// A completed tap swaps to the clear button, focuses the text field and
    	            	// hides this button.
    	            	if(!this.cancelled) {
    	            		btnClearFilter.setVisibility(View.VISIBLE);
    	            		etProjectTextFilter.requestFocus();
    	            		v.setVisibility(View.INVISIBLE);
    	            	}
    	            	v.setAlpha(0.33f);
    	            	break;
    	        }
    	        // Returning false lets the view's own touch handling continue.
    	        return false;
    	    }

    	    // Press bounds and cancel state are kept per listener between events of one gesture.
    	    private Rect bounds;
    	    private boolean cancelled = false;
    	});
    	
    	btnClearFilter.setAlpha(0.33f);
    	
    	btnClearFilter.setOnTouchListener(new View.OnTouchListener() {

    	    @Override
    	    public boolean onTouch(View v, MotionEvent event) {
    	        switch(event.getAction()) {
    	            case MotionEvent.ACTION_DOWN:
    	                v.setAlpha(1);
    	                this.bounds = new Rect(v.getLeft()-v.getWidth(), v.getTop()-v.getHeight(),
    	                		v.getRight()+v.getWidth(), v.getBottom()+v.getHeight());
    	                this.cancelled = false;
    	                break;
    	            case MotionEvent.ACTION_MOVE:
    	            	if(!this.bounds.contains(v.getLeft() + (int)event.getX(), v.getTop() + (int)event.getY())) {
    	            		this.cancelled = true;
 		                   	v.setAlpha(0.33f);
 		                }
 		               break;
    	            case MotionEvent.ACTION_CANCEL:
    	                this.cancelled = true;
    	                v.setAlpha(0.5f);
    	                break;
    	            case MotionEvent.ACTION_UP:
    	            	if(!this.cancelled) {
    	            		btnSearchFilter.setVisibility(View.VISIBLE);
    	            		v.setVisibility(View.INVISIBLE);
    	            		// Clearing the text fires the text watcher, which empties the saved
    	            		// filter and reloads.
    	            		etProjectTextFilter.setText("");
    	            		
    	            		InputMethodManager imm = (InputMethodManager) ProjectsActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
    	    	    		imm.hideSoftInputFromWindow(v.getWindowToken(), 0);	
    	            	}
    	            	v.setAlpha(0.33f);
    	            	break;
    	        }
    	        return false;
    	    }

    	    private Rect bounds;
    	    private boolean cancelled = false;
    	});
    	
        // The text-filter toolbar is shown only to pro users, which matches the load task applying
        // the name filter only for them.
        if(MyApplication.proUnlocked) {
	    	tasksListingToolbar.setVisibility(View.VISIBLE);
			tasksListingToolbarDivider.setVisibility(View.VISIBLE);
	    } else {
	    	tasksListingToolbar.setVisibility(View.GONE);
			tasksListingToolbarDivider.setVisibility(View.GONE);
	    }
        
        SquareButton btnAddProject = findViewById(R.id.btnToolbarAddNewProject); 
        btnAddProject.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            	addProject();
            }
        });
        
        //These need to be shown/hidden based on whether
        //we are in pro mode! And/or we have made Filter
        //changes away from base
        SquareButton btnFilterOff = findViewById(R.id.btnToolbarFilterOff);
        // Both filter icons open the same dialog; refreshFilterButtons decides which of them is
        // visible.
        btnFilterOff.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showFilterDialog();
			}
        });
        SquareButton btnFilterOn = findViewById(R.id.btnToolbarFilterOn);
        btnFilterOn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showFilterDialog();
			}
        });
        
        TextView tvHelp = findViewById(R.id.tvProjectsHelp);
        tvHelp.setText(MyApplication.htmlToSpanned(getResources().getString(R.string.projects_help)));
        
        // Kept as fields so onPostExecute can toggle the over-limit notice after each load.
        overLimitDivider = (View)findViewById(R.id.overLimitNoticeDivider);
        overLimitNoticeGroup = (ViewGroup)findViewById(R.id.groupOverLimitNotice);
	    // Tapping the over-limit notice opens the pro mode screen.
	    overLimitNoticeGroup.setOnClickListener(new OnClickListener() {
	        @Override
	        public void onClick(View v) {
	        	Intent intent = new Intent(ProjectsActivity.this.getApplicationContext(), ProModeActivity.class);
		    	startActivity(intent);
	        }
	    });
        
        // Starts in the manage section. The list itself is filled by the reload that onResume
        // posts.
        showSection(MANAGE_SECTION);
	}
	
	@Override
	protected void onDestroy() {
		
		/* Prevent dialog box leak. */
	    if (filterDialog != null && filterDialog.isShowing()) {
	    	filterDialog.dismiss();
	    }
	    
		if(limitDialog != null && limitDialog.isShowing()) {
			limitDialog.dismiss();
		} else {
			// limitDialogProjectId is reset only when the limit dialog is not open at destroy.
			MyApplication.limitDialogProjectId = -1;
		}
	    
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		//Reload the list shortly after resuming
		Handler rhandler = new Handler();
		// The reload is posted 50 ms after every resume, including the first after onCreate, so
		// returning from project details refreshes the list.
		rhandler.postDelayed(new Runnable() {
			public void run() {
		    	reloadProjects();
			}
		}, 50);
		
		
	}
	
	/**
	 * Inverse of showHelpView: the list and activity bar become visible and the help views are
	 * hidden.
	 */
	private void showManageView() {
		
		manageGroup.setVisibility(View.VISIBLE);
		helpScrollView.setVisibility(View.GONE);
		activityBar.setVisibility(View.VISIBLE);
		helpBar.setVisibility(View.GONE);
	}
}
