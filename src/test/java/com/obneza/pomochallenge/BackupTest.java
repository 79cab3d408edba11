/*
 * Drives the backup screen as a user would, through Robolectric. Each test seeds the database with
 * record(), opens BackupActivity from MainActivity's backup button, presses its buttons and waits
 * for the background job to show its outcome in restoreDialog. Outcomes are read back from
 * MyApplication statics (lastTaskResult, workSinceBackup, lastBackupTime, restrictedFreeMode,
 * backupInProgress) and from app fields such as lastBackupPath and pendingBackup. Because statics
 * outlive a test, startHome resets them, and closeScreens destroys every screen that start()
 * opened. The await helper mixes real sleeps with main-looper idles so work finished off the main
 * thread can post its results.
 */
package com.obneza.pomochallenge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.Callable;

/** Backups as a user makes, shares, opens, restores and wipes them from the home screen's Backup button. */
@RunWith(RobolectricTestRunner.class)
public class BackupTest {
    /**
     * Kept so tests can resume home after the backup screen closes, which makes home read values
     * such as tvNumProjects again.
     */
    private ActivityController<MainActivity> homeCtl;
    private MainActivity home;
    private MyApplication app;
    /**
     * Every BackupActivity controller that start() builds, so that closeScreens can tear each one
     * down after the test.
     */
    private final ArrayList<ActivityController<BackupActivity>> opened = new ArrayList<>();

    @Before
    public void startHome() throws Exception {
        // Statics outlive one test's application: the screen's replayed step and FileProvider's roots,
        // which hold the first test's folders.
        MyApplication.lastTaskResult = -1;
        // The cache is private, so it is reached by reflection. Without clearing it, getUriForFile
        // in contentUri would resolve against the first test's cache directory.
        java.lang.reflect.Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
        // setup() runs create, start and resume, so home is on screen and MyApplication.instance
        // is this test's application.
        homeCtl = Robolectric.buildActivity(MainActivity.class).setup();
        home = homeCtl.get();
        app = MyApplication.instance;
        // Runs whatever home posted while starting, before any test clicks a button.
        ShadowLooper.idleMainLooper();
    }

    @After
    public void closeScreens() {
        // Destroying the screen is also what deletes its backup files (see
        // closingTheScreenDeletesTheBackupFilesButNotWhileOneIsWritten).
        for (ActivityController<BackupActivity> c : opened) c.pause().stop().destroy();
    }

    // ------------------------------------------------------------------ the jobs

    @Test
    public void backupFileHoldsEverythingAndIsShared() throws Exception {
        // Two projects, three pomodoros (one of them aborted), two work units, one note and
        // achievement 3.
        record();
        BackupActivity screen = openBackupScreen();
        screen.findViewById(R.id.btnMakeBackup).performClick();
        // Waits until the result group is shown, then requires the code the make-backup job leaves
        // in lastTaskResult.
        awaitResult(screen, 11);

        // Parses the whole file as UTF-8 JSON, so malformed output fails here before any field is
        // checked.
        JSONObject json = new JSONObject(new String(Files.readAllBytes(new File(app.lastBackupPath).toPath()), "UTF-8"));
        // The file lives in cache/backups, the folder the content URI checked below maps to.
        assertEquals(new File(app.getCacheDir(), "backups"), new File(app.lastBackupPath).getParentFile());
        assertEquals(2, json.getJSONArray("projects").length());
        assertTrue(json.toString().contains("\"Thesis\"") && json.toString().contains("\"Garden\""));
        // The aborted session is stored as a pomodoro but adds no work unit, so there are 3
        // pomodoros against 2 work units.
        assertEquals(3, json.getJSONArray("pomodoros").length());
        assertEquals(2, json.getJSONArray("workUnits").length());
        assertEquals("Wrote chapter two", json.getJSONArray("notes").getJSONObject(0).getString("text"));
        assertEquals(3, json.getJSONArray("achievements").getJSONObject(0).getInt("id"));
        assertTrue(resultText(screen).contains(app.lastBackupPath));

        // The share chooser offers the file through the FileProvider; coming back counts as backed up.
        Intent chooser = shadowOf(screen).getNextStartedActivityForResult().intent;
        // The share goes through a chooser, so the real send intent sits inside it as
        // EXTRA_INTENT.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Uri shared = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        // Authority, then the provider's "cache" root, then the backups folder and the file name.
        assertEquals("content://com.obneza.pomochallenge/cache/backups/" + new File(app.lastBackupPath).getName(),
                shared.toString());
        // Recorded work raised the counter. The screen resets it only once the chooser comes back.
        assertTrue(MyApplication.workSinceBackup > 0);
        // Even RESULT_CANCELED resets the counter, so any return from the chooser counts as backed
        // up.
        shadowOf(screen).receiveResult(chooser, Activity.RESULT_CANCELED, null);
        assertEquals(0, MyApplication.workSinceBackup);
        assertTrue(MyApplication.lastBackupTime > 0);
        // The last-backup line is refreshed on return and starts with the R.string.lastBackup
        // label.
        assertTrue(text(screen, R.id.tvLastBackup).startsWith(screen.getString(R.string.lastBackup)));
    }

    @Test
    public void wipeEverythingLeavesNoProjects() {
        record();
        BackupActivity screen = openBackupScreen();
        screen.findViewById(R.id.btnWipeEverything).performClick();
        // The wipe dialog exists only after the wipe button was pressed.
        TextView confirm = screen.wipeDialog.findViewById(R.id.btnConfirmWipeEverything);
        // The first two presses only arm the button: it then reads R.string.really and the data is
        // untouched.
        confirm.performClick();
        confirm.performClick();
        assertEquals(screen.getString(R.string.really), confirm.getText().toString());
        assertEquals(2, db().getProjects().size()); // two presses wipe nothing
        confirm.performClick();
        // The third press starts the wipe, and the screen finishes itself when the wipe is done.
        await(() -> screen.isFinishing());

        // Resuming home makes it recount projects from the now empty database.
        homeCtl.resume();
        assertEquals("0", text(home, R.id.tvNumProjects));
        assertEquals(0, db().getPomodoros().size() + db().getNotes().size() + db().getAchievements().size()
                + db().getAllWorkUnits().size());
        // A wipe also clears the record of when the last backup was made.
        assertEquals(0, MyApplication.lastBackupTime);
    }

    @Test
    public void openedBackupShowsSummaryAndRestoresEverything() throws Exception {
        record();
        // The backup is copied out before the screen closes, since closing deletes the screen's
        // files.
        Uri saved = makeBackupAndKeep();
        // An empty database makes every count after the restore come only from the backup.
        wipe(true);

        BackupActivity screen = openBackupScreen();
        screen.findViewById(R.id.btnOpenBackup).performClick();
        Intent picker = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        shadowOf(screen).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(saved));
        // Parsing runs in the background, so the summary exists only once the please-wait view is
        // gone.
        awaitParsed(screen);

        String summary = ((TextView) screen.restoreDialog.findViewById(R.id.backupObjectOverview)).getText().toString();
        assertTrue(summary, summary.contains("Work sessions: 2")); // the aborted one is not a work session
        assertTrue(summary, summary.contains("Notes: 1"));
        assertTrue(summary, summary.contains("Achievements earned: 1"));
        assertTrue(summary, summary.contains("Projects: 2"));
        // The confirm group is shown only for a backup that parsed; an unreadable file leaves it
        // GONE.
        assertEquals(View.VISIBLE, screen.restoreDialog.findViewById(R.id.backupRestoreDialogAskGroup).getVisibility());

        screen.restoreDialog.findViewById(R.id.btnConfirmRestore).performClick();
        // Same wait as for a backup, with the restore job's own result code.
        awaitResult(screen, 6);
        assertEquals(screen.getString(R.string.import_result_success), resultText(screen));
        assertEquals(2, db().getProjects().size());
        assertEquals(3, db().getPomodoros().size());
        assertEquals(2, db().getAllWorkUnits().size());
        assertEquals("Wrote chapter two", db().getNotes().get(0).getNoteText());
        assertEquals(3, (int) db().getAchievements().get(0).getId());
        back(screen);
        assertEquals("2", text(home, R.id.tvNumProjects));
        // The project's duration comes back from the restored work units instead of staying at
        // zero.
        assertTrue(app.findProjectById(db().getAllWorkUnits().get(0).getProjectID()).getDuration() > 0);
    }

    @Test
    public void redactedCopyLeavesOutNamesAndNotes() throws Exception {
        record();
        BackupActivity screen = openBackupScreen();
        screen.findViewById(R.id.btnMakeRedactedCopy).performClick(); // first press: the hint only
        Dialog hint = screen.hintDialog;
        assertTrue(hint.isShowing());
        // A still-null path proves the first press wrote no file.
        assertNull(app.lastBackupPath);
        // Dismissing the hint lets the second press make the copy.
        hint.findViewById(R.id.btnHintButton).performClick();
        screen.findViewById(R.id.btnMakeRedactedCopy).performClick();
        awaitResult(screen, 12);

        String json = new String(Files.readAllBytes(new File(app.lastBackupPath).toPath()), "UTF-8");
        // Redacted copies get their own file-name suffix.
        assertTrue(app.lastBackupPath.endsWith("-redacted.json"));
        // The project names and the note text must not appear anywhere in the file.
        assertFalse(json.contains("Thesis") || json.contains("Garden") || json.contains("chapter"));
        // The copy still parses as a backup: notes are dropped while projects, pomodoros and
        // achievements keep their counts.
        BackupDataObject copy = MyApplication.parseBackup(json);
        assertEquals(0, copy.notes.size());
        assertEquals(2, copy.projects.size());
        assertEquals(3, copy.pomodoros.size());
        assertEquals(1, copy.achievements.size());
        Intent chooser = shadowOf(screen).getNextStartedActivityForResult().intent;
        // The chooser gets its own title for redacted copies.
        assertEquals("Upload redacted backup to...", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());

        // Opened again, its summary has no notes line; cancelling drops what was parsed.
        screen.findViewById(R.id.btnOpenBackup).performClick();
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(new File(app.lastBackupPath))));
        awaitParsed(screen);
        String summary = ((TextView) screen.restoreDialog.findViewById(R.id.backupObjectOverview)).getText().toString();
        assertFalse(summary, summary.contains("Notes"));
        assertTrue(summary, summary.contains("Work sessions: 2") && summary.contains("Projects: 2"));
        screen.restoreDialog.cancel();
        // Idles so the dialog's cancel handling runs before pendingBackup is checked.
        ShadowLooper.idleMainLooper();
        assertNull(app.pendingBackup);
    }

    @Test
    public void fileThatIsNotABackupFailsAndChangesNothing() throws Exception {
        record();
        // Well-formed JSON without any of the backup's arrays, so it fails on content rather than
        // on syntax.
        File other = new File(app.getCacheDir(), "notes.json");
        try (FileOutputStream out = new FileOutputStream(other)) {
            out.write("{\"kind\":\"shopping-list\",\"items\":[\"milk\"]}".getBytes("UTF-8"));
        }
        // Arrives as ACTION_VIEW from another app instead of through the picker.
        BackupActivity screen = openFromOutside(other);
        awaitParsed(screen);
        assertNull(app.pendingBackup);
        assertEquals(screen.getString(R.string.error_parsing_backup), resultText(screen));
        assertEquals(View.GONE, screen.restoreDialog.findViewById(R.id.backupRestoreDialogAskGroup).getVisibility());
        // A failed parse must leave the data that record() stored unchanged.
        assertEquals(2, db().getProjects().size());
        assertEquals(3, db().getPomodoros().size());
        assertEquals(1, db().getNotes().size());
        assertEquals(1, db().getAchievements().size());
    }

    @Test
    public void wipeWorkKeepsProjectsWithNoTime() {
        record();
        BackupActivity screen = openBackupScreen();
        assertEquals(View.GONE, screen.findViewById(R.id.btnWipeWork).getVisibility()); // only from 5 projects
        // Closes this screen so the next openBackupScreen, inside wipe(), builds a new one that
        // counts five projects.
        back(screen);
        // Three more projects make five, the count at which btnWipeWork appears.
        addProject("Piano");
        addProject("Taxes");
        addProject("Reading");
        wipe(false);

        ArrayList<Project> kept = db().getProjects();
        assertEquals(5, kept.size());
        // The project name is the failure message, so a project that kept time is named.
        for (Project p : kept) assertEquals(p.getName(), 0, p.getDuration());
        assertEquals(0, db().getPomodoros().size() + db().getAllWorkUnits().size() + db().getNotes().size()
                + db().getAchievements().size());
        homeCtl.resume();
        assertEquals("5", text(home, R.id.tvNumProjects));
    }

    // ------------------------------------------------------------------ the rules they rest on

    @Test
    public void restoreReplacesDataAndLiftsFreeRestrictionByVersionAndProjects() throws Exception {
        record();
        // Writes and parses a backup directly, without the screen or its background job.
        BackupDataObject b = MyApplication.parseBackup(new String(
                Files.readAllBytes(app.writeBackupFile(false).toPath()), "UTF-8"));
        assertEquals(MyApplication.BACKUP_FORMAT_VERSION, b.version);
        assertTrue(b.creationTime > 0);
        app.awardAchievement(7);                 // earned after the backup: gone after the restore
        // Set on the backup object, so the restore is the only way the value reaches the app.
        b.lastDemotion = 1700000000L;
        // 6 is the same code the restore screen waits for after a successful restore.
        assertEquals(6, db().restoreBackup(b));
        assertEquals(1700000000L, app.lastDemotion);
        // Reloading settings shows the value was stored and not only put into the field.
        app.loadSettings();
        assertEquals(1700000000L, app.lastDemotion);
        // Only the backed-up achievement 3 remains; the one earned later (7) is replaced.
        assertEquals(1, db().getAchievements().size());
        assertTrue(MyApplication.restrictedFreeMode); // new backup with 2 projects: restriction stays

        b.version = 94;                              // old backups lift it
        assertEquals(6, db().restoreBackup(b));
        assertFalse(MyApplication.restrictedFreeMode);
        app.loadSettings();                          // read again at the next start
        assertFalse(MyApplication.restrictedFreeMode);
        // Lifting the restriction also raises projectLimit to 5.
        assertEquals(5, MyApplication.projectLimit);

        b.achievements.add(b.achievements.get(0));   // a record that cannot be restored
        // A different return code, yet the projects from the backup are still there afterwards.
        assertEquals(7, db().restoreBackup(b));
        assertEquals(2, db().getProjects().size());
    }

    @Test
    public void backupReminderComesBackAfterTheHomeScreenIsLeftUntilItIsAcknowledged() {
        // Twenty completed sessions make the next resume of home show the backup reminder.
        MyApplication.completedWorkSessions = 20;
        // A full leave-and-return cycle, so home's onResume runs again.
        homeCtl.pause().stop().restart().resume();
        Dialog reminder = ShadowDialog.getLatestDialog();
        assertTrue(reminder.isShowing());
        homeCtl.pause().stop().restart().resume(); // left and come back to
        assertTrue(reminder.isShowing());
        // Only this button stops the reminder, and it is stored as a preference.
        reminder.findViewById(R.id.btnRemindedOfBackups).performClick();
        homeCtl.pause().stop().restart().resume();
        assertFalse(reminder.isShowing());
        assertTrue(app.getPrefs().getBoolean("settings_reminded_about_backups", false));
    }

    @Test
    public void closingTheScreenDeletesTheBackupFilesButNotWhileOneIsWritten() throws Exception {
        ActivityController<BackupActivity> c = Robolectric.buildActivity(BackupActivity.class).setup();
        // Writes the file straight into the screen's backup folder, as if a job were writing.
        File written = app.writeBackupFile(false);
        MyApplication.backupInProgress = true;
        // While backupInProgress is set, closing the screen leaves the folder alone.
        c.pause().stop().destroy();
        assertTrue(written.exists());
        MyApplication.backupInProgress = false;
        // A different screen closed with the flag off deletes the file, so every file in the
        // folder goes, not only the screen's own.
        Robolectric.buildActivity(BackupActivity.class).setup().pause().stop().destroy();
        assertFalse(written.exists());
    }

    // ------------------------------------------------------------------ helpers

    /** Two projects with a completed work session each, an aborted one, a note and an achievement. */
    private void record() {
        // Each project added becomes the one the following work sessions count toward.
        addProject("Thesis");
        work(true);
        addProject("Garden");
        work(true);
        work(false);
        // The note's time is given in seconds since the epoch.
        Dialog note = app.buildNoteDialog(home, System.currentTimeMillis() / 1000L);
        ((EditText) note.findViewById(R.id.etNote)).setText("Wrote chapter two");
        note.findViewById(R.id.btnSaveNote).performClick();
        app.awardAchievement(3);
    }

    private void addProject(String name) {
        // Fills the project-name dialog as a user would type into it.
        Dialog d = app.buildProjectNameDialog(home);
        ((EditText) d.findViewById(R.id.etProjectName)).setText(name);
        d.findViewById(R.id.btnSaveProjectName).performClick();
    }

    private void work(boolean complete) {
        // Type 0 is a work session, 1500 s with the app's lengths.
        app.startCountdown(0);
        // 26 minutes passes the 25-minute end; 5 minutes leaves the session running so it can be
        // aborted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(complete ? 26 : 5));
        // The looper may already have completed the session, so completeCountdown runs only if
        // countdownState still holds one.
        if (!complete) app.abortCountdown(false);
        else if (MyApplication.countdownState.type != -1) app.completeCountdown();
    }

    private BackupActivity openBackupScreen() {
        // Home is paused first, so homeCtl.resume() later sends it through onResume again.
        homeCtl.pause();
        home.findViewById(R.id.homebutton_backup).performClick();
        // Robolectric records the started intent instead of launching, so start() builds the
        // screen from it.
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(BackupActivity.class.getName(), intent.getComponent().getClassName());
        return start(intent);
    }

    private BackupActivity openFromOutside(File file) {
        // Explicit class with a content URI and JSON type, as another app's open-with would send
        // it.
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(contentUri(file), "application/json")
                .setClassName(app, BackupActivity.class.getName());
        return start(view);
    }

    private BackupActivity start(Intent intent) {
        ActivityController<BackupActivity> c = Robolectric.buildActivity(BackupActivity.class, intent).setup();
        opened.add(c);
        // Runs what the screen posted while starting, such as reading a VIEW intent's file.
        ShadowLooper.idleMainLooper();
        return c.get();
    }

    /** A backup made on the screen and kept where the user shared it to (the screen's folder is temporary),
     *  as a content provider hands it back: a content:// URI. */
    private Uri makeBackupAndKeep() throws Exception {
        BackupActivity screen = openBackupScreen();
        screen.findViewById(R.id.btnMakeBackup).performClick();
        awaitResult(screen, 11);
        File kept = new File(app.getCacheDir(), "shared.json");
        // REPLACE_EXISTING lets this helper run more than once in a JVM without failing on the old
        // copy.
        Files.copy(new File(app.lastBackupPath).toPath(), kept.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        back(screen);
        return contentUri(kept);
    }

    private Uri contentUri(File file) {
        // The same authority the shared URI in backupFileHoldsEverythingAndIsShared uses.
        return androidx.core.content.FileProvider.getUriForFile(app, "com.obneza.pomochallenge", file);
    }

    private void wipe(boolean everything) {
        BackupActivity screen = openBackupScreen();
        screen.findViewById(everything ? R.id.btnWipeEverything : R.id.btnWipeWork).performClick();
        View confirm = screen.wipeDialog.findViewById(everything ? R.id.btnConfirmWipeEverything
                : R.id.btnConfirmWipeWorkSessions);
        // Three presses, since fewer only arm the confirm button.
        for (int i = 0; i < 3; i++) confirm.performClick();
        await(() -> screen.isFinishing());
        // Home is resumed so it reloads counts after the wipe.
        homeCtl.resume();
    }

    private void back(BackupActivity screen) {
        screen.finish();
        homeCtl.resume();
    }

    private static void awaitResult(BackupActivity screen, int code) {
        // Visible result group means the job finished; the code then tells which outcome it
        // reached.
        await(() -> screen.restoreDialog.findViewById(R.id.backupRestoreDialogResultGroup).getVisibility() == View.VISIBLE);
        assertEquals(code, MyApplication.lastTaskResult);
    }

    private static void awaitParsed(BackupActivity screen) {
        await(() -> screen.restoreDialog.findViewById(R.id.pleaseWaitParsing).getVisibility() == View.GONE);
    }

    /** Lets the background work run and its broadcasts and results reach the screen. */
    private static void await(Callable<Boolean> done) {
        try {
            // Up to 3000 rounds of 10 ms, about 30 s. Each round idles the main looper so results
            // the background thread posted get delivered.
            for (int i = 0; i < 3000 && !done.call(); i++) {
                Thread.sleep(10);
                ShadowLooper.idleMainLooper();
            }
            // One last idle so a result posted during the final sleep is handled before the check.
            ShadowLooper.idleMainLooper();
            assertTrue("background work did not finish", done.call());
        } catch (Exception e) {
            // Wraps checked exceptions from the condition so callers need no throws clause.
            throw new AssertionError(e);
        }
    }

    private PomodoroDatabase db() {
        // A new database object each call reads whatever the app last stored.
        return new PomodoroDatabase(app);
    }

    private static String resultText(BackupActivity screen) {
        return ((TextView) screen.restoreDialog.findViewById(R.id.tvImportResult)).getText().toString();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }
}
