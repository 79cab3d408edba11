/*
 * Exercises the projects list and the project details screen end to end: projects are seeded
 * straight into PomodoroDatabase, the list is opened by a real home screen tap, and tests then tap
 * rows, spinners and dialogs and check both the adapter's rows and the database. The list field
 * holds the controller of the current list screen; openProjects sets it, and every helper that
 * reads rows or starts details depends on it, so openProjects must run first. Details screens are
 * started with the list paused and closed with the list resumed, so the list reloads. Pro status
 * is set through a billing purchase and cleared in tearDown.
 */
package com.obneza.pomochallenge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The projects screen and the project details screen, opened from the home screen and used by taps. */
@RunWith(RobolectricTestRunner.class)
public class ProjectsTest {

    /**
     * Seconds since the epoch, shared by every seed so last-activity times can be ordered around
     * one moment; a smaller value means used longer ago.
     */
    private final long now = System.currentTimeMillis() / 1000L;
    /**
     * Controller of the list screen opened last; null until openProjects runs.
     */
    private ActivityController<ProjectsActivity> list;
    private PomodoroDatabase db;

    @Before
    public void setUp() {
        // Makes AsyncTask work run at once on the calling thread, so database loads finish before
        // assertions.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run); // background work runs in step
        db = new PomodoroDatabase(MyApplication.instance);
    }

    @After
    public void tearDown() {
        BillingClient.setTestPurchase(null);
        // setPro sets this static flag, which would otherwise stay set for later tests in the same
        // process.
        MyApplication.proUnlocked = false;
    }

    // ------------------------------------------------------------------ the jobs of the issue

    @Test
    public void addTwoProjectsAndNameThem() {
        ProjectsActivity projects = openProjects();
        addAndName(projects, "Writing");
        addAndName(projects, "Reading");

        // Row 0 is the list's own add-new entry for a free user, not a database project.
        List<String> rows = rows();
        assertEquals("Add new project", rows.get(0));
        assertEquals(3, rows.size());
        assertTrue(rows.containsAll(Arrays.asList("Writing", "Reading")));
        assertEquals(2, db.getProjects().size());
    }

    @Test
    public void makeOneTheParentOfTheOther() {
        // Book was used longer ago than Chapter, so the expected order below comes from nesting
        // the child under its parent, not from recency.
        int book = seed("Book", 0, 0, now - 100);
        int chapter = seed("Chapter", 0, 0, now);
        openProjects();
        ActivityController<ProjectDetailsActivity> details = openDetails("Chapter");
        Spinner parent = details.get().findViewById(R.id.parent_project);
        parent.setSelection(position(parent, "Book"));
        // The spinner's selection listener fires only once the looper runs.
        idle();
        close(details);

        assertEquals(book, db.getProject(chapter).getParentID());
        assertEquals(Arrays.asList("Add new project", "Book", "Chapter"), rows());
        // Index 1 is Book and index 2 is Chapter, because index 0 is the add-new row.
        assertEquals(0, margin(1));
        assertTrue(margin(2) > 0); // the child is indented
        details = openDetails("Book"); // a free user merges no project, a parent neither
        assertEquals(View.GONE, details.get().findViewById(R.id.merge_project_section).getVisibility());
    }

    @Test
    public void giveOneItsOwnWorkLength() {
        int id = seed("Essay", 0, 0, now);
        openProjects();
        ActivityController<ProjectDetailsActivity> details = openDetails("Essay");
        Spinner work = details.get().findViewById(R.id.project_work_session_duration);
        work.setSelection(position(work, "45 minutes"));
        idle();

        // The label "45 minutes" is stored as the number 45.
        assertEquals(45, db.getProject(id).getWorkUnitLength());
        assertEquals("45 minutes", work.getSelectedItem());
    }

    @Test
    public void markOneCompletedItMovesDownAndHidesWithTheFilter() {
        // With pro set the list shows no add-new row, which is why the expected lists below start
        // with a project.
        setPro();
        int done = seed("Thesis", 0, 0, now);
        seed("Garden", 0, 0, now - 100);
        // Makes Thesis the current project, so completing it can be seen to clear the current
        // project.
        MyApplication.instance.putIntPref("current_active_project", done, true);
        ProjectsActivity projects = openProjects();
        assertEquals(Arrays.asList("Thesis", "Garden"), rows());

        ActivityController<ProjectDetailsActivity> details = openDetails("Thesis");
        details.get().findViewById(R.id.btnMarkComplete).performClick();
        close(details);
        assertEquals(Project.STATUS_COMPLETE, db.getProject(done).getStatus());
        // Completing Thesis moves it below Garden even though Thesis was used more recently.
        assertEquals(Arrays.asList("Garden", "Thesis"), rows());
        // -1 here means there is no current project.
        assertEquals(-1, MyApplication.instance.currentProject.getID());
        // Rerunning startup shows the cleared current project was kept across a new start, not
        // only in memory.
        MyApplication.instance.onCreate(); // a new start
        assertEquals(-1, MyApplication.instance.currentProject.getID());

        projects.findViewById(R.id.btnToolbarFilterOff).performClick();
        Dialog filter = ShadowDialog.getLatestDialog();
        // The filter dialog is taken as the latest dialog shown after the filter button tap.
        filter.findViewById(R.id.checkbox_hide_completed).performClick();
        idle();
        assertEquals(Arrays.asList("Garden"), rows());
        assertTrue(MyApplication.instance.getPrefs().getBoolean("hide_completed_projects", false));
        // The toolbar shows the filter-on button once a filter is active.
        assertEquals(View.VISIBLE, projects.findViewById(R.id.btnToolbarFilterOn).getVisibility());
    }

    @Test
    public void mergeOneIntoAnotherMovesItsWork() {
        setPro();
        int from = seed("Draft", 0, 0, now);
        int into = seed("Novel", 0, 0, now - 100);
        // Two 1500-second units on Draft and one 600-second unit on Novel: after the merge Novel
        // must total 1500 + 1500 + 600 = 3600.
        work(from, 1500);
        work(from, 1500);
        work(into, 600);
        // Totals are recomputed from the units so both projects start with durations matching
        // their work.
        db.recalculateProjectDuration(from);
        db.recalculateProjectDuration(into);
        openProjects();

        ActivityController<ProjectDetailsActivity> details = openDetails("Draft");
        Spinner merge = details.get().findViewById(R.id.project_to_merge);
        merge.setSelection(position(merge, "Novel"));
        idle();
        // Choosing a merge target only opens a confirmation dialog; nothing moves until its
        // confirm button is pressed.
        Dialog ask = ShadowDialog.getLatestDialog();
        assertTrue(ask.isShowing());
        assertEquals(View.VISIBLE, ask.findViewById(R.id.mergeProjectGroup).getVisibility());
        ask.findViewById(R.id.btnConfirmMergeProject).performClick();
        idle();

        // The details screen finishes itself, since its project no longer exists.
        assertTrue(details.get().isFinishing());
        assertNull(db.getProject(from));
        assertEquals(3600, db.getProject(into).getDuration());
        for (WorkUnit u : db.getAllWorkUnits()) assertEquals(into, u.getProjectID());
        close(details);
        assertEquals(Arrays.asList("Novel"), rows());
    }

    @Test
    public void deleteOneAfterConfirming() {
        int id = seed("Old", 0, 0, now);
        seed("Kept", 0, 0, now - 100);
        openProjects();
        ActivityController<ProjectDetailsActivity> details = openDetails("Old");
        // A free user sees no merge section.
        assertEquals(View.GONE, details.get().findViewById(R.id.merge_project_section).getVisibility());

        details.get().findViewById(R.id.btnDeleteProject).performClick();
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals(View.VISIBLE, ask.findViewById(R.id.deleteProjectGroup).getVisibility());
        ask.findViewById(R.id.btnCancelDeleteProject).performClick();
        assertNotNull(db.getProject(id));

        // The confirm below is pressed on the dialog from the first tap, so the test expects that
        // same dialog to be shown again.
        details.get().findViewById(R.id.btnDeleteProject).performClick();
        ask.findViewById(R.id.btnConfirmDeleteProject).performClick();
        assertNull(db.getProject(id));
        assertTrue(details.get().isFinishing());
        close(details);
        // The list reloaded on resume: Old is gone and the add-new row is back at the top.
        assertEquals(Arrays.asList("Add new project", "Kept"), rows());
    }

    @Test
    public void customWorkLengthEmptyChangesNothingAndIsHeldToTheMaximum() {
        int id = seed("Essay", 0, 0, now);
        openProjects();
        ActivityController<ProjectDetailsActivity> details = openDetails("Essay");
        Spinner work = details.get().findViewById(R.id.project_work_session_duration);

        customLength(work, "");
        // Empty input stores nothing: the length stays 0 and the spinner shows the default label.
        assertEquals(0, db.getProject(id).getWorkUnitLength());
        assertEquals(MyApplication.defaultLabel, work.getSelectedItem());

        customLength(work, "500");
        // 500 is above the allowed maximum and is held to 180, both stored and shown.
        assertEquals(180, db.getProject(id).getWorkUnitLength());
        assertEquals("180 " + MyApplication.minutesPlural, work.getSelectedItem());
    }

    @Test
    public void freeUserAtTheLimitIsLedToTheProScreen() {
        assertEquals(3, MyApplication.projectLimit); // a new install: the restricted free tier
        // Exactly projectLimit projects fill the free tier without exceeding it, so the over-limit
        // notice stays hidden.
        for (int i = 0; i < MyApplication.projectLimit; i++) seed("P" + i, 0, 0, now - i);
        ProjectsActivity projects = openProjects();
        assertEquals(View.GONE, projects.findViewById(R.id.groupOverLimitNotice).getVisibility());

        projects.findViewById(R.id.btnToolbarAddNewProject).performClick();
        // At the limit the add button starts no screen and shows a dialog instead.
        assertNull(shadowOf(projects).getNextStartedActivity());
        Dialog limit = ShadowDialog.getLatestDialog();
        assertTrue(limit.isShowing());
        assertEquals(View.VISIBLE, limit.findViewById(R.id.projectLimitProNoticeGroup).getVisibility());
        limit.findViewById(R.id.projectLimitProNoticeClickGroup).performClick();

        // Tapping the notice in that dialog starts the pro screen and dismisses the dialog, and no
        // project was added.
        Intent next = shadowOf(projects).getNextStartedActivity();
        assertEquals(ProModeActivity.class.getName(), next.getComponent().getClassName());
        assertFalse(limit.isShowing());
        assertEquals(MyApplication.projectLimit, db.getProjects().size());
    }

    // ------------------------------------------------------------------ the rules they rest on

    @Test
    public void aNewProjectsScreenStaysReadOnlyWhenRecreated() {
        ProjectsActivity projects = openProjects();
        projects.findViewById(R.id.btnToolbarAddNewProject).performClick();
        // A details screen for a new project hides delete and mark; recreate checks that this
        // survives a configuration change.
        ActivityController<ProjectDetailsActivity> details = startedDetails();
        details.recreate(); // a rotation
        assertEquals(View.GONE, details.get().findViewById(R.id.btnDeleteProject).getVisibility());
        assertEquals(View.GONE, details.get().findViewById(R.id.mark_projects_section).getVisibility());
        close(details);
    }

    @Test
    public void groupsAreOngoingThenSuspendedThenCompletedWithChildrenUnderParents() {
        setPro();
        // Recency is set against the grouping: Done is newer than Going, and GoingChild is newest
        // of all, so the expected order can only come from grouping by status and nesting children
        // under their parents.
        int done = seed("Done", 1, 0, now);
        int paused = seed("Paused", 2, 0, now - 10);
        int going = seed("Going", 0, 0, now - 20);
        seed("GoingChild", 0, going, now + 5);   // listed first by the database, shown under its parent
        seed("DoneChild", 0, done, now - 30);    // an ongoing child stays with its completed parent
        seed("PausedChild", 2, paused, now - 40);
        openProjects();

        assertEquals(Arrays.asList("Going", "GoingChild", "Paused", "PausedChild", "Done", "DoneChild"), rows());
    }

    @Test
    public void sortingByNameInTheFilterDialogReordersTheList() {
        setPro();
        seed("beta", 0, 0, now);
        seed("Alpha", 0, 0, now - 100);
        ProjectsActivity projects = openProjects();
        assertEquals(Arrays.asList("beta", "Alpha"), rows()); // "last used" first

        projects.findViewById(R.id.btnToolbarFilterOff).performClick();
        idle();
        // The sorting spinner is found inside the filter dialog shown by the tap above.
        Spinner sorting = ShadowDialog.getLatestDialog().findViewById(R.id.projects_project_sorting);
        sorting.setSelection(position(sorting, "name"));
        idle();
        assertEquals(Arrays.asList("Alpha", "beta"), rows());
        // The chosen sorting is also saved in the setting-project-sorting preference.
        assertEquals("name", MyApplication.instance.getPrefs().getString("setting-project-sorting", ""));
    }

    @Test
    public void mergingAProjectWithAChildMovesTheChildToTheTargetsParent() {
        setPro();
        // Old has the child Kid, and the merge target Sub is itself a child of Top.
        int old = seed("Old", 0, 0, now);
        int kid = seed("Kid", 0, old, now - 10);
        int top = seed("Top", 0, 0, now - 20);
        seed("Sub", 0, top, now - 30);
        openProjects();

        ActivityController<ProjectDetailsActivity> details = openDetails("Old");
        // A project that has a child shows no parent section, and its own child is not offered as
        // a merge target.
        assertEquals(View.GONE, details.get().findViewById(R.id.parent_project_section).getVisibility());
        Spinner merge = details.get().findViewById(R.id.project_to_merge);
        assertEquals(-1, indexOf(merge, "Kid"));
        merge.setSelection(position(merge, "Sub"));
        idle();
        Dialog ask = ShadowDialog.getLatestDialog();
        String message = ((TextView) ask.findViewById(R.id.tvAskMergeProject)).getText().toString();
        // The confirmation names Top, the parent Kid will move under; the message doubles as the
        // failure text.
        assertTrue(message, message.contains("Top"));
        ask.findViewById(R.id.btnConfirmMergeProject).performClick();
        idle();

        assertNull(db.getProject(old));
        // Kid is re-parented to Sub's parent Top, not to Sub itself.
        assertEquals(top, db.getProject(kid).getParentID());
        close(details);
        assertEquals(Arrays.asList("Top", "Kid", "Sub"), rows());
    }

    @Test
    public void hidingSuspendedAndTheTextFilterKeepParentsOfMatchingChildren() {
        setPro();
        int book = seed("Book", 0, 0, now);
        seed("Chapter", 0, book, now - 10);
        seed("Hobby", 2, 0, now - 20);
        // Set before the list opens, so the suspended Hobby never appears.
        MyApplication.instance.putBooleanPref("hide_suspended_projects", true, true);
        ProjectsActivity projects = openProjects();
        assertEquals(Arrays.asList("Book", "Chapter"), rows());

        ((EditText) projects.findViewById(R.id.etProjectTextFilter)).setText("chap");
        idle();
        assertEquals(Arrays.asList("Book", "Chapter"), rows());
        assertEquals(0.5f, rowView(0).findViewById(R.id.projectRow).getAlpha(), 0.001f);
        assertEquals(1f, rowView(1).findViewById(R.id.projectRow).getAlpha(), 0.001f);
        assertEquals("chap", MyApplication.instance.getPrefs().getString("projects_projects_filter", ""));
    }

    @Test
    public void freeUserSeesOnlyTheLimitAndTheNoticeFollowsTheLimit() {
        // Two projects past the free limit, each used one second earlier than the last, so P0 is
        // the most recent.
        for (int i = 0; i < MyApplication.projectLimit + 2; i++) seed("P" + i, 0, 0, now - i);
        ProjectsActivity projects = openProjects();
        List<String> rows = rows();
        // The list shows projectLimit projects plus the add-new row, with P0 right after that row.
        assertEquals(MyApplication.projectLimit + 1, rows.size());
        assertEquals("P0", rows.get(1));
        assertEquals(View.VISIBLE, projects.findViewById(R.id.groupOverLimitNotice).getVisibility());
        projects.findViewById(R.id.groupOverLimitNotice).performClick();
        assertEquals(ProModeActivity.class.getName(),
                shadowOf(projects).getNextStartedActivity().getComponent().getClassName());

        setPro();
        // Pausing and resuming reloads the list with pro unlocked; pro has no add-new row, so the
        // count equals every seeded project.
        list.pause().resume();
        idle();
        assertEquals(MyApplication.projectLimit + 2, rows().size());
        assertEquals(View.GONE, projects.findViewById(R.id.groupOverLimitNotice).getVisibility());
    }

    // ------------------------------------------------------------------ helpers

    private ProjectsActivity openProjects() {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        home.findViewById(R.id.homebutton_projects).performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(ProjectsActivity.class.getName(), intent.getComponent().getClassName());
        // Stored in list, which every row and details helper reads.
        list = Robolectric.buildActivity(ProjectsActivity.class, intent).setup();
        idle();
        return list.get();
    }

    private void addAndName(ProjectsActivity projects, String name) {
        projects.findViewById(R.id.btnToolbarAddNewProject).performClick();
        ActivityController<ProjectDetailsActivity> details = startedDetails();
        assertEquals(View.GONE, details.get().findViewById(R.id.btnDeleteProject).getVisibility());
        EditText edit = details.get().findViewById(R.id.etEditProjectName);
        edit.setText(name);
        // The name is committed by the keyboard's done action, before the screen is closed.
        edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
        close(details);
    }

    /**
     * Finds the row by its shown name and taps it; if no row matches, the failure lists every row.
     */
    private ActivityController<ProjectDetailsActivity> openDetails(String name) {
        ListView lv = list.get().findViewById(R.id.lvProjectsListing);
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            View row = rowView(i);
            if (name.equals(((TextView) row.findViewById(R.id.projectName)).getText().toString())) {
                row.findViewById(R.id.projectRow).performClick();
                return startedDetails();
            }
        }
        throw new AssertionError("no row " + name + " in " + rows());
    }

    private ActivityController<ProjectDetailsActivity> startedDetails() {
        Intent intent = shadowOf(list.get()).getNextStartedActivity();
        assertEquals(ProjectDetailsActivity.class.getName(), intent.getComponent().getClassName());
        // Pauses the list as another screen would cover it; close resumes it so it reloads.
        list.pause();
        ActivityController<ProjectDetailsActivity> c = Robolectric.buildActivity(ProjectDetailsActivity.class, intent).setup();
        idle();
        return c;
    }

    /** Leaves the details screen and returns to the list, which reloads on resume. */
    private void close(ActivityController<ProjectDetailsActivity> details) {
        details.pause().stop().destroy();
        list.resume();
        idle();
    }

    private void customLength(Spinner spinner, String typed) {
        // Position 1 is the custom entry; choosing it opens the duration dialog.
        spinner.setSelection(1); // "Custom"
        idle();
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        ((EditText) d.findViewById(R.id.editCustomDuration)).setText(typed);
        d.findViewById(R.id.btnSaveDuration).performClick();
        idle();
    }

    private View rowView(int i) {
        ListView lv = list.get().findViewById(R.id.lvProjectsListing);
        // Passing no recycled view makes the adapter build a new row each call, so tests read and
        // click that row rather than the one on screen.
        return lv.getAdapter().getView(i, null, lv);
    }

    private int margin(int i) {
        return ((ViewGroup.MarginLayoutParams) rowView(i).findViewById(R.id.projectRow).getLayoutParams()).leftMargin;
    }

    private List<String> rows() {
        ListAdapter a = ((ListView) list.get().findViewById(R.id.lvProjectsListing)).getAdapter();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < a.getCount(); i++)
            names.add(((TextView) rowView(i).findViewById(R.id.projectName)).getText().toString());
        return names;
    }

    private static int position(Spinner s, String label) {
        int i = indexOf(s, label);
        // Turns a missing entry into a failure that names it.
        if (i < 0) throw new AssertionError("no entry " + label);
        return i;
    }

    /**
     * Labels are trimmed before comparing; -1 when absent, which lets a test assert an entry is
     * not offered.
     */
    private static int indexOf(Spinner s, String label) {
        for (int i = 0; i < s.getCount(); i++)
            if (s.getItemAtPosition(i).toString().trim().equals(label)) return i;
        return -1;
    }

    private int seed(String name, int status, int parent, long lastActivity) {
        // Inserts directly, bypassing the screens, and narrows the returned id to int.
        return (int) db.addProject(new Project(-1, name, now, 0, status, parent, lastActivity, 0, 0, 0));
    }

    private void work(int project, int seconds) {
        // Does not update the project's total; callers run recalculateProjectDuration afterwards.
        db.addWorkUnit(new WorkUnit(-1, now - 7200, seconds, project, 0, "", "", 0));
    }

    private void setPro() {
        BillingClient.setTestPurchase(new Purchase("pro_mode", Purchase.PurchaseState.PURCHASED));
        // initBilling reads the purchase set just before it; the assertion proves pro is on before
        // the test continues.
        MyApplication.instance.initBilling();
        assertTrue(MyApplication.proUnlocked);
    }

    private static void idle() {
        // Runs everything posted to the main looper within the next 200 ms of the looper's clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }
}
