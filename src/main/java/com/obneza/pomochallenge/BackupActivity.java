/*
 * Runs the backup screen: making full or redacted backups, opening a backup file, restoring it,
 * sharing the result and wiping stored data. The long-running work is started through
 * MyApplication and reports back through three local broadcasts, whose receivers feed one shared
 * restoreDialog that shows a section for each numeric step code. Each step is also written to
 * MyApplication.lastTaskResult, so onCreate can reopen the dialog at the same step after the
 * screen is recreated. A Timer started in onStart and cancelled in onStop calls refreshStatus
 * every three seconds on the UI thread. Wiping runs through wipeDialog, which needs three taps,
 * then an AsyncTask that resets database tables and finishes the screen.
 */
package com.obneza.pomochallenge;

import android.Manifest;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class BackupActivity extends AppCompatActivity {
    TextView titleView;
    TextView existingBackupsNote;
    TextView newBackupsNote;

    /**
     * Exactly one of the two bars and one of the two groups is visible at a time; setActivePanel
     * switches between them.
     */
    RelativeLayout activityBar, helpBar;
    ViewGroup backupGroup;
    ScrollView helpGroup;
    SquareButton helpButton, backButton;
    ArrayList<File> backupFiles;

    /**
     * These ids are stored in MyApplication.instance.backupSection, and onBackPressed reads that
     * field to decide whether back closes help or leaves the screen.
     */
    final int panelHelp = 0;
    final int panelActivity = 1;
    /**
     * A new Timer is created on every onStart and cancelled in onStop, because a cancelled Timer
     * cannot schedule again.
     */
    Timer refreshTimer;

    ActionBar actionBar = null;

    /**
     * Shows the help panel for panelHelp or the backup panel for panelActivity. Any other id
     * changes no views but is still stored in backupSection.
     */
    private void setActivePanel(int pid) {

        if (pid==panelHelp) {
            backupGroup.setVisibility(View.GONE);
            helpBar.setVisibility(View.VISIBLE);
            activityBar.setVisibility(View.GONE);

            helpGroup.setVisibility(View.VISIBLE);
        }

        if (pid==panelActivity) {
            helpGroup.setVisibility(View.GONE);
            helpBar.setVisibility(View.GONE);
            activityBar.setVisibility(View.VISIBLE);

            backupGroup.setVisibility(View.VISIBLE);
        }

        MyApplication.instance.backupSection = pid;
    }

    /**
     * The task runs on the Timer's own thread, so runOnUiThread posts refreshStatus to the main
     * thread, where view work must happen. The first run has no delay and later runs come every
     * 3000 ms until onStop cancels the timer.
     */
    private void startRefreshTimer() {
        refreshTimer = new Timer();

        refreshTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {

                BackupActivity.this.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {

                        refreshStatus();

                    }
                });
            }
        }, 0, 3000);
    }

    /**
     * PERMISSION_GRANTED is 0 and PERMISSION_DENIED is -1, so the sum of the two checks equals
     * PERMISSION_GRANTED only when both permissions are granted. For example, -1 + 0 = -1 triggers
     * the request.
     */
    private void checkStoragePermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                + ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            final String[] PERMISSIONS_STORAGE = {
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE
            };
            ActivityCompat.requestPermissions(this, PERMISSIONS_STORAGE, permissionRequestCode);
        }
        // These two calls run in this same pass whether or not a request was just made.
        // onRequestPermissionsResult repeats them when the request comes back granted.
        onStoragePermitted();
        refreshButtons();
    }

    private void onStoragePermitted() {
    }

    /**
     * Reveals the buttons that onCreate hid. The open button is shown only from API 19, where
     * ACTION_OPEN_DOCUMENT, used by its click handler, first exists.
     */
    private void refreshButtons() {
        Button btnMakeBackup = findViewById(R.id.btnMakeBackup);
        btnMakeBackup.setVisibility(View.VISIBLE);
        if (Build.VERSION.SDK_INT >= 19){
            Button btnOpenBackup = findViewById(R.id.btnOpenBackup);
            btnOpenBackup.setVisibility(View.VISIBLE);
        }
        Button btnMakeRedactedCopy = findViewById(R.id.btnMakeRedactedCopy);
        btnMakeRedactedCopy.setVisibility(View.VISIBLE);

        showBackupHelpText();
        refreshStatus();
    }

    /**
     * The help text is an HTML string resource, so Html.fromHtml renders its markup instead of
     * showing the tags.
     */
    private void showBackupHelpText() {
        String backupHelpText = getResources().getString(R.string.backup_help_intro);
        TextView hintText = findViewById(R.id.tvBackupStatus);
        hintText.setText(Html.fromHtml( backupHelpText ));
    }

    public void refreshStatus() {
    }

    /**
     * Maps a result code to an HTML message in the restore dialog. Codes with no branch, such as
     * 3, the importResultReceiver default, keep the import_result_undefined text. Code 6 also
     * resets the backup flag. Codes 11 and 12 append the saved path and may open the share
     * chooser.
     */
    private void showResult(int resultCode) {
        String toShow = getResources().getString(R.string.import_result_undefined);

        if (resultCode == 7)
            toShow = getResources().getString(R.string.import_result_fail);
        if (resultCode == 6) {
            toShow = getResources().getString(R.string.import_result_success);
            MyApplication.instance.resetBackupFlag();
        }
        if (resultCode == 8) {
            toShow = getResources().getString(R.string.error_parsing_backup);
        }
        if (resultCode == 10) {
            toShow = getResources().getString(R.string.error_writing_backup);
        }
        if (resultCode == 11 || resultCode==12) {
            toShow = getResources().getString(R.string.backup_saved_as);
            // The path is appended in yellow italics. Unless skipBackupShare is set, an existing
            // file is handed to shareBackupFile, with redacted set only for code 12.
            if (MyApplication.instance.lastBackupPath!=null) {
                toShow+="<br />\n<font color='#ffff00'><em>"+MyApplication.instance.lastBackupPath+"</em></font>";
                if (!MyApplication.skipBackupShare) {
                    File backupFile = new File(MyApplication.instance.lastBackupPath);
                    if (backupFile.exists()) {
                        // The restore dialog is closed before the share chooser opens, so it is
                        // not left behind the chooser.
                        if (restoreDialog!=null && restoreDialog.isShowing()) {
                            restoreDialog.dismiss();
                        }
                        shareBackupFile(backupFile,resultCode==12);
                    }
                }

                refreshStatus();
            }
        }

        // Recording the code lets onCreate replay this same result through showRestoreDialog if
        // the screen is recreated while the dialog is open.
        MyApplication.lastTaskResult = resultCode;

        // When a result arrives with no dialog built yet, step 1 creates one with the waiting text
        // and the question hidden, and the result is then filled into it.
        if (restoreDialog==null)
            showRestoreDialog(null, 1);

        ((ViewGroup) restoreDialog.findViewById(R.id.backupRestoreDialogAskGroup)).setVisibility(View.GONE);

        if (restoreDialog != null) {
            TextView importResult = restoreDialog.findViewById(R.id.tvImportResult);
            importResult.setText(Html.fromHtml(toShow));

            // Parsing, exporting and importing each show their own waiting text, and any of them
            // may still be visible, so all three are hidden before the result appears.
            TextView pleaseWaitParsing = restoreDialog.findViewById(R.id.pleaseWaitParsing);
            pleaseWaitParsing.setVisibility(View.GONE);
            TextView pleaseWaitExporting = restoreDialog.findViewById(R.id.pleaseWaitExporting);
            pleaseWaitExporting.setVisibility(View.GONE);
            TextView pleaseWaitImporting = restoreDialog.findViewById(R.id.pleaseWaitImporting);
            pleaseWaitImporting.setVisibility(View.GONE);

            ((ViewGroup) restoreDialog.findViewById(R.id.backupRestoreDialogResultGroup)).setVisibility(View.VISIBLE);

            Button button = restoreDialog.findViewById(R.id.btnRestoreOK);
            // Dismissing through OK also triggers the dialog's dismiss listener, which clears
            // selectedBackupFile.
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    restoreDialog.dismiss();
                }
            });

            // showExportingMessage and showImportingMessage lock the dialog while work runs; a
            // finished result makes it closable again, including by an outside touch.
            restoreDialog.setCancelable(true);
            restoreDialog.setCanceledOnTouchOutside(true);
        }
    }

    /**
     * Cleared when the restore dialog is dismissed and when deleteBackupFile finds the file; read
     * by the delete button in showParsedSummary.
     */
    File selectedBackupFile = null;

    /**
     * Returns true only when the path exists, is not a directory and, for a regular file, delete()
     * succeeded. A directory returns false and is kept. A missing path returns false and leaves
     * selectedBackupFile unchanged. Any existing path clears selectedBackupFile, even when
     * deletion fails.
     */
    public boolean deleteBackupFile(File fileToDelete) {
        boolean result = false;

        if (fileToDelete.exists()) {
            if (!fileToDelete.isDirectory()) {
                // do not allow to delete directories
                result = true;
                if (fileToDelete.isFile()) result &= fileToDelete.delete();
            }

            selectedBackupFile = null;
        }
        return result;
    }

    public void shareBackupFile(File backupFile, boolean redacted) {
        // FileProvider issues a content Uri under this authority string, which has to match the
        // provider authority declared for the app, so another app can read the file without a raw
        // file path.
        Uri backupUri = FileProvider.getUriForFile(getApplicationContext(), "com.obneza.pomochallenge", backupFile);
        boolean showRootError = false;

        try {
            Intent sharingIntent = new Intent(Intent.ACTION_SEND);
            sharingIntent.setData(backupUri);
            sharingIntent.putExtra(Intent.EXTRA_STREAM, backupUri);
            // FLAG_GRANT_READ_URI_PERMISSION gives the receiving app temporary read access to the
            // content Uri. The chooser intent carries the same flag because it is the intent
            // actually started.
            sharingIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            String sharingMessage = "Upload backup to...";
            if (redacted)
                sharingMessage = "Upload redacted backup to...";

            Intent shareIntent = Intent.createChooser(sharingIntent, sharingMessage);
            shareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            // Started with shareRequestCode, so onActivityResult records a new backup time when
            // the chooser returns, whatever its result code.
            startActivityForResult(shareIntent, shareRequestCode);
        } catch (Exception e) {
            // Any exception while building or starting the intents switches an open shareDialog to
            // its failure section. Without an exception, the shareDialog is dismissed instead.
            showRootError = true;
        }

        if (showRootError) {
            if (shareDialog != null && shareDialog.isShowing()) {
                ViewGroup backupShareDialogAskGroup =  shareDialog.findViewById(R.id.backupShareDialogAskGroup);
                ViewGroup backupShareDialogFailGroup = shareDialog.findViewById(R.id.backupShareDialogFailGroup);

                TextView tvUploadFailed = shareDialog.findViewById(R.id.tvUploadFailed);

                if (backupShareDialogAskGroup!=null && backupShareDialogFailGroup!=null && tvUploadFailed!=null) {
                    // Both placeholders of the upload_failed format get the same generic app text,
                    // because the target app is not known here.
                    tvUploadFailed.setText(String.format(getResources().getString(R.string.upload_failed), "the selected app", "the selected app"));
                    backupShareDialogAskGroup.setVisibility(View.GONE);
                    backupShareDialogFailGroup.setVisibility(View.VISIBLE);
                }
            }
        }
        else if (shareDialog!= null)
            shareDialog.dismiss();

    }

    /** Create the dialog */
    public void showRestoreDialog(Uri uri, int pendingAction) {
        // The dialog is rebuilt on every call, so listeners and section visibility start fresh.
        // Dismissing the old one first runs its dismiss listener, which clears selectedBackupFile.
        if (restoreDialog!=null && restoreDialog.isShowing())
            restoreDialog.dismiss();

        restoreDialog = new Dialog(this, R.style.darkDialogBreakChoice);
        restoreDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        restoreDialog.setContentView(R.layout.dialog_dark_backuprestore);
        restoreDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT)); // so that corner cuts will not be rectangular
        ViewGroup mainLayout = restoreDialog.findViewById(R.id.root_layout);
        // Clipping children to the root's outline keeps its content inside the rounded corners on
        // the transparent window.
        mainLayout.setClipToOutline(true);

        restoreDialog.setCancelable(true);
        // Outside touches do not close the dialog while it is first shown, but the back key
        // cancels it. Cancelling drops the parsed backup held in pendingBackup.
        restoreDialog.setCanceledOnTouchOutside(false);
        restoreDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                MyApplication.instance.pendingBackup = null;
            }
        });
        restoreDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                selectedBackupFile = null;
            }
        });

        TextView pleaseWaitParsing = restoreDialog.findViewById(R.id.pleaseWaitParsing);
        ViewGroup backupRestoreDialogAskGroup = restoreDialog.findViewById(R.id.backupRestoreDialogAskGroup);

        // Step 0 starts a new import from uri; step 5 only shows the parsing wait. Both store 5,
        // so a recreated screen, which skips step 0 in onCreate, shows the wait again instead of
        // parsing the file a second time.
        if ((pendingAction==5) || (pendingAction==0)) {
            MyApplication.lastTaskResult = 5;

            pleaseWaitParsing.setVisibility(View.VISIBLE);

            if (pendingAction == 0) {
                MyApplication.instance.pendingBackup = null;
                MyApplication.instance.importBackupFromUri(uri);
            }

        } else {

            // Step 1 is used by showResult when no dialog exists. It hides the waiting text and
            // the restore question so only the result section appears.
            if (pendingAction==1) {
                // final result is already parsed, will need to display current information or error
                pleaseWaitParsing.setVisibility(View.GONE);
                backupRestoreDialogAskGroup.setVisibility(View.GONE);

            }
            else if (pendingAction==4) {
                showParsedSummary();
            }
            else if (pendingAction==2) {
                showImportingMessage();
            }
            else if (pendingAction==7) {
                showResult(7);
            }
            else if (pendingAction==6) {
                showResult(6);
            }
            else if (pendingAction==3) {
                showResult(3);
            }
            else if (pendingAction==8) {
                showResult(8);
            }
            else if (pendingAction==9) {
                showExportingMessage();
            }
            else if (pendingAction==10) {
                showResult(10);
            }
            else if (pendingAction==11) {
                showResult(11);
            }
        }
        // show() is called only after the sections are set up, so the dialog never appears in its
        // inflated default state.
        restoreDialog.show();
    }

    /**
     * Locks the dialog so it cannot be closed while the export runs. The result later arrives
     * through backupResultReceiver into showResult, which unlocks it.
     */
    public void showExportingMessage() {
        if (restoreDialog!=null) {
            restoreDialog.setCanceledOnTouchOutside(false);
            restoreDialog.setCancelable(false);

            ViewGroup backupRestoreDialogAskGroup = restoreDialog.findViewById(R.id.backupRestoreDialogAskGroup);
            backupRestoreDialogAskGroup.setVisibility(View.GONE);

            TextView pleaseWaitExporting = restoreDialog.findViewById(R.id.pleaseWaitExporting);

            pleaseWaitExporting.setVisibility(View.VISIBLE);
            pleaseWaitExporting.append(  "\n" + getResources().getString(R.string.this_could_take_a_while));
        }
    }

    /**
     * Requires MyApplication.instance.pendingBackup to be non-null. The extra line appears only
     * above 200 pomodoros: 201 adds it, 200 does not.
     */
    public void showImportingMessage() {
        if (restoreDialog!=null) {
            restoreDialog.setCanceledOnTouchOutside(false);
            restoreDialog.setCancelable(false);

            ViewGroup backupRestoreDialogAskGroup = restoreDialog.findViewById(R.id.backupRestoreDialogAskGroup);
            backupRestoreDialogAskGroup.setVisibility(View.GONE);

            TextView pleaseWaitImporting = restoreDialog.findViewById(R.id.pleaseWaitImporting);

            pleaseWaitImporting.setVisibility(View.VISIBLE);
            if (MyApplication.instance.pendingBackup.pomodoros!=null) {
                if (MyApplication.instance.pendingBackup.pomodoros.size()>200) {
                    pleaseWaitImporting.append("\n" + getResources().getString(R.string.this_could_take_a_while));
                }
            }
        }
    }

    /**
     * Fills the dialog with a summary of pendingBackup and wires its three buttons. A missing part
     * of the backup routes to showResult(8), the error_parsing_backup text, instead of offering
     * the restore.
     */
    public void showParsedSummary() {
        if (restoreDialog!=null) {

            TextView pleaseWaitParsing = restoreDialog.findViewById(R.id.pleaseWaitParsing);
            pleaseWaitParsing.setVisibility(View.GONE);

            restoreDialog.setCanceledOnTouchOutside(true);

            Button btnCancelRestore = restoreDialog.findViewById(R.id.btnCancelRestore);
            Button btnConfirmRestore = restoreDialog.findViewById(R.id.btnConfirmRestore);
            final Button btnDeleteBackup = restoreDialog.findViewById(R.id.btnDeleteBackup);
            // The delete button needs two taps: the first arms it and changes its label, the
            // second deletes. Resetting here disarms it each time a summary is shown.
            deleteArmed = false;
            btnDeleteBackup.setText(getResources().getString(R.string.delete_backup));
            btnDeleteBackup.invalidate();

            btnCancelRestore.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // cancel() rather than dismiss(), so the cancel listener also clears
                    // pendingBackup.
                    restoreDialog.cancel();
                }
            });

            btnDeleteBackup.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!deleteArmed) {
                        deleteArmed = true;
                        btnDeleteBackup.setText(getResources().getString(R.string.are_you_sure));
                        btnDeleteBackup.invalidate();
                    } else {
                        if (selectedBackupFile != null)
                            deleteBackupFile(selectedBackupFile);
                        deleteArmed = false;
                        refreshStatus();
                        if (restoreDialog != null && restoreDialog.isShowing()) {
                            restoreDialog.dismiss();
                        }
                    }
                }
            });
            // Delete is offered only for a selected file that is one of the entries in
            // backupFiles.
            if (selectedBackupFile!=null && backupFiles.contains(selectedBackupFile))
                btnDeleteBackup.setVisibility(View.VISIBLE);
            else
                btnDeleteBackup.setVisibility(View.GONE);

            btnConfirmRestore.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The countdown is aborted before import. importBackup's outcome arrives
                    // through importResultReceiver, which replaces the importing message with the
                    // result.
                    MyApplication.instance.abortCountdown(true);

                    MyApplication.instance.importBackup( MyApplication.instance.pendingBackup );
                    showImportingMessage();
                }
            });

            TextView backupObjectOverview = restoreDialog.findViewById(R.id.backupObjectOverview);

            boolean noBackup = true;

            if (MyApplication.instance.pendingBackup!=null && MyApplication.instance.pendingBackup.pomodoros!=null) {

                String overviewText = getResources().getString(R.string.backup_created_on) + ": <font color='#00baff'><b>" + MyApplication.timestampFormat.format(MyApplication.instance.pendingBackup.creationTime) + "</b></font>";

                overviewText += "<br /><br />\n\n";

                int numberOfPomos = 0;
                // Only completed entries of the pomodoro type are counted. For example, 10
                // entries, 7 of that type and 5 of those completed, shows 5.
                for (Pomodoro pomo : MyApplication.instance.pendingBackup.pomodoros) {
                    if ((pomo.getType()==Pomodoro.TYPE_POMODORO) && (pomo.getResultCode()==Pomodoro.RESULT_COMPLETED)) {
                        numberOfPomos++;
                    }
                }

                overviewText += getString(R.string.backup_work_sessions) + ": <font color='#00baff'><b>" + numberOfPomos + "</b></font>";

                overviewText += "<br /><br />\n\n";

                int numberOfNotes = 0;
                // The notes line is left out entirely when there are no notes or the list is null.
                if (MyApplication.instance.pendingBackup.notes!=null && MyApplication.instance.pendingBackup.notes.size()>0)
                    numberOfNotes=MyApplication.instance.pendingBackup.notes.size();

                if (numberOfNotes>0) {
                    overviewText += getString(R.string.backup_notes) + ": <font color='#00baff'><b>" + numberOfNotes + "</b></font>";
                    overviewText += "<br /><br />\n\n";
                }

                String[] rankNames = getResources().getStringArray(R.array.rank_names);
                String rankName = "NO";
                if (rankNames.length>MyApplication.instance.pendingBackup.rank) {
                    if (rankNames[MyApplication.instance.pendingBackup.rank]!=null)
                        rankName = rankNames[MyApplication.instance.pendingBackup.rank];
                }
                else
                    rankName = String.valueOf(MyApplication.instance.pendingBackup.rank);

                // achievements, projects and workUnits must all be non-null. One missing list
                // keeps noBackup true, even after an earlier present list set it false, and shows
                // the error text. With more than one missing, showResult(8) runs once for each.
                if (MyApplication.instance.pendingBackup.achievements==null) {
                    noBackup=true; showResult(8);
                }
                else {
                    noBackup = false;

                    overviewText += getString(R.string.backup_achievements_earned) + ": <font color='#00baff'><b>" + MyApplication.instance.pendingBackup.achievements.size() + "</b></font>";
                    overviewText += "<br /><br />\n\n";
                }

                if (MyApplication.instance.pendingBackup.projects==null) {
                    noBackup=true; showResult(8);
                }
                else {
                    overviewText += getResources().getString(R.string.backup_projects) + ": <font color='#00baff'><b>" + MyApplication.instance.pendingBackup.projects.size() + "</b></font>";
                }

                if (MyApplication.instance.pendingBackup.workUnits==null) {
                    noBackup=true; showResult(8);
                }

                backupObjectOverview.setText(Html.fromHtml(overviewText));

                // The restore question is shown only when all three lists were present.
                if (!noBackup) {
                    TextView tvMessage = restoreDialog.findViewById(R.id.doYouWantToRestore);
                    tvMessage.setText(Html.fromHtml(getResources().getString(R.string.question_restore)));

                    ViewGroup backupRestoreDialogAskGroup = restoreDialog.findViewById(R.id.backupRestoreDialogAskGroup);
                    backupRestoreDialogAskGroup.setVisibility(View.VISIBLE);
                }

            }
            else {
                // No pendingBackup, or one without pomodoros, cannot be summarised, so the error
                // text is shown.
                showResult(8);
            }
        }
    }

    /**
     * lastBackupTime holds seconds, so it is multiplied by 1000 for the formatter. Zero or less
     * shows the never-backed-up text. Debug builds append the invalidation flag and the work
     * counter for inspection.
     */
    void updateLastBackupLabel() {
        String lastBackup = getResources().getString(R.string.lastBackupNever);
        TextView lastBackupLabel = findViewById(R.id.tvLastBackup);
        if (MyApplication.lastBackupTime > 0){
            lastBackup = getResources().getString(R.string.lastBackup)+" <b>"+ MyApplication.monthDayFormat.format(MyApplication.lastBackupTime*1000)+"</b><br />\n"+getResources().getString(R.string.lastBackupNote);
        }
        if (MyApplication.debugBuild) {
            lastBackup = lastBackup + "<br />\nbackupInvalidated="+MyApplication.backupInvalidated+" / secondsWorkedSinceLastBackup="+MyApplication.workSinceBackup;
        }
        lastBackupLabel.setText(Html.fromHtml(lastBackup));
    }

    /**
     * These request codes let onActivityResult and onRequestPermissionsResult tell which request
     * is returning.
     */
    private final int permissionRequestCode = 1903;
    private final int openRequestCode = 41;
    private final int shareRequestCode = 42;
    private final int otherRequestCode = 43;

    protected void onCreate(Bundle savedInstanceState) {
        // applyLocale runs before super.onCreate and setContentView, so whatever it changes is in
        // place before any view is inflated.
        if (!MyApplication.languageOverride.isEmpty())
            MyApplication.instance.applyLocale(MyApplication.languageOverride,this);

        super.onCreate(savedInstanceState);

        // The backup folder is cleared here and again in onDestroy.
        MyApplication.instance.clearBackupFolder();

        int thisTheme = MyApplication.getThemeRes();

        // setTheme must come before setContentView for the inflated layout to use the theme.
        setTheme( thisTheme );

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            // Dark status-bar icons (SYSTEM_UI_FLAG_LIGHT_STATUS_BAR) exist only from API 23, so
            // the light theme on API 21 or 22 falls through to the header colour.
            if ((thisTheme==R.style.AppLightTheme) && (Build.VERSION.SDK_INT>=23)) {
                getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.activity_bgr_light));
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            }
            else {
                getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.headerbar_bgr));
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                    int flags = getWindow().getDecorView().getSystemUiVisibility();
                    // Clears only the light-status-bar bit and keeps the other system UI flags
                    // that are already set.
                    flags =  flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
                    getWindow().getDecorView().setSystemUiVisibility(flags);
                }
            }
        }

        setContentView(R.layout.activity_backup);

        // Each receiver is paired with one broadcast action and unregistered in onDestroy. A
        // broadcast sent while this screen is destroyed is not received here.
        LocalBroadcastManager.getInstance(this).registerReceiver(backupResultReceiver, new IntentFilter("com.obneza.pomochallenge.backup-complete"));
        LocalBroadcastManager.getInstance(this).registerReceiver(importResultReceiver, new IntentFilter("com.obneza.pomochallenge.import-complete"));
        LocalBroadcastManager.getInstance(this).registerReceiver(parsingReceiver, new IntentFilter("com.obneza.pomochallenge.backup-parsing-complete"));

        Intent intent = getIntent();
        Uri backupUri = intent.getData();

        // A typed intent means a file was handed to this screen from outside, so parsing starts at
        // once; a recreated screen (a rotation) replays the step it had reached instead.
        if (intent.getType()!=null && savedInstanceState == null) {
            if (MyApplication.debugBuild) {
                Log.d("pc_backups", "==============================================");
                Log.d("pc_backups", "File: " + intent.getType());
                Log.d("pc_backups", "intent.getAction(): " + intent.getAction());
                Log.d("pc_backups", "intent.getScheme(): " + intent.getScheme());
                Log.d("pc_backups", "intent.getPackage(): " + intent.getPackage());
                Log.d("pc_backups", "intent.getDataString(): " + intent.getDataString());
                Log.d("pc_backups", "intent.getType(): " + intent.getType());
                Log.d("pc_backups", "intent.getComponent(): " + intent.getComponent().toString());
                // This logging reads backupUri, taken from the typed intent's data, and the
                // intent's component.
                Log.d("pc_backups", "getScheme(): " + backupUri.getScheme());
                Log.d("pc_backups", "getHost(): " + backupUri.getHost());
                Log.d("pc_backups", "getPath(): " + backupUri.getPath());
                Log.d("pc_backups", "==============================================");
            }

            // Step 0 starts parsing the incoming file and shows the waiting text.
            showRestoreDialog(backupUri, 0);
        }
        else {
            if (MyApplication.debugBuild) Log.d("pc_backups", "intent.getType() is null");
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        actionBar = getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);
        // The header_bar layout replaces the default title, so the activityBar and helpBar views
        // used below are looked up after it is installed.
        View viewActionBar = LayoutInflater.from(this).inflate(
                R.layout.header_bar, null);
        actionBar.setCustomView(viewActionBar);
        actionBar.setDisplayShowCustomEnabled(true);

        activityBar = findViewById(R.id.activityBar);
        helpBar = findViewById(R.id.helpBar);

        titleView = findViewById(R.id.activityTitle);
        titleView.setText( getResources().getString(R.string.action_backup) );

        String helpTitle = getResources().getString(R.string.backup_help);
        TextView helpTitleView = findViewById(R.id.helpTitle);
        helpTitleView.setText( helpTitle.toUpperCase() );

        helpButton = findViewById(R.id.btnHelp);
        helpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setActivePanel(panelHelp);
                MyApplication.instance.backupSection=panelHelp;
            }
        });
        // The help button is pinned to the right edge of its RelativeLayout parent.
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)helpButton.getLayoutParams();
        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        helpButton.setLayoutParams(lp);

        backButton = findViewById(R.id.btnBack);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Going through onBackPressed means the back button also closes help first when it
                // is open.
                onBackPressed();
            }
        });

        SquareButton btnCloseHelp = findViewById(R.id.btnCloseHelp);
        btnCloseHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setActivePanel(panelActivity);
            }
        });

        showBackupHelpText();

        newBackupsNote = findViewById(R.id.tvNewBackupsNote);
        newBackupsNote.setText(Html.fromHtml(getResources().getString(R.string.new_backup_files)));
        existingBackupsNote = findViewById(R.id.tvExistingBackupsNote);
        existingBackupsNote.setText(Html.fromHtml(getResources().getString(R.string.existing_backup_files)));

        helpGroup = findViewById(R.id.backup_group_help);
        backupGroup = findViewById(R.id.backup_group_backup);

        // The anonymous listeners need the activity itself for HintDialog.create, since this
        // inside them is the listener.
        final BackupActivity self = this;

        Button btnMakeBackup = findViewById(R.id.btnMakeBackup);
        btnMakeBackup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The export result arrives through backupResultReceiver; step 9 shows the
                // exporting wait and locks the dialog meanwhile.
                MyApplication.instance.startBackup();
                showRestoreDialog(null, 9);
            }
        });
        // The action buttons start hidden; refreshButtons reveals them from onStart after the
        // permission check.
        btnMakeBackup.setVisibility(View.GONE);

        Button btnMakeRedactedCopy = findViewById(R.id.btnMakeRedactedCopy);
        btnMakeRedactedCopy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Until hint id 102 is in shownHintIds, a click only shows the hint. The redacted
                // backup starts on a later click.
                if (!MyApplication.shownHintIds.contains(102)) {
                    hintDialog = HintDialog.create(self, 102, "", getString(R.string.hint_redacted_backup), getString(R.string.understood));
                    hintDialog.show();
                } else {
                    MyApplication.instance.startRedactedBackup();
                    showRestoreDialog(null, 9);
                }
            }
        });
        btnMakeRedactedCopy.setVisibility(View.GONE);

        Button btnOpenBackup = findViewById(R.id.btnOpenBackup);
        if (Build.VERSION.SDK_INT >= 19){
            btnOpenBackup.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // opening with any SAF app
                    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    intent.setType("*/*");
                    // The picker's answer returns through onActivityResult with openRequestCode,
                    // which starts the import.
                    startActivityForResult(intent, openRequestCode);
                }
            });
        }
        btnOpenBackup.setVisibility(View.GONE);

        // Built once and reused by both wipe buttons, which only switch which of its groups is
        // visible.
        wipeDialog = new Dialog(this, R.style.CustomDialog);
        wipeDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        wipeDialog.setContentView(R.layout.dialog_wipe_choice);
        wipeDialog.setCancelable(true);
        wipeDialog.setCanceledOnTouchOutside(true);

        RelativeLayout dialog_background = wipeDialog.findViewById(R.id.dialog_background);
        dialog_background.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {

                if (wipeDialog!= null && wipeDialog.isShowing()) {
                    wipeDialog.dismiss();
                }
                // Returning false leaves the touch unconsumed, so it still reaches the other touch
                // handling after the dialog is dismissed.
                return false;
            }
        });

        final ViewGroup wipeWorkSessionsGroup = wipeDialog.findViewById(R.id.wipeWorkSessionsGroup);
        wipeWorkSessionsGroup.setVisibility(View.GONE);
        final ViewGroup wipeEverythingGroup = wipeDialog.findViewById(R.id.wipeEverythingGroup);
        wipeEverythingGroup.setVisibility(View.GONE);
        final ViewGroup pleaseWaitGroup = wipeDialog.findViewById(R.id.pleaseWaitGroup);
        pleaseWaitGroup.setVisibility(View.GONE);

        final Button btnWipeWork = findViewById(R.id.btnWipeWork);
        btnWipeWork.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                wipeWorkSessionsGroup.setVisibility(View.VISIBLE);
                wipeEverythingGroup.setVisibility(View.GONE);
                pleaseWaitGroup.setVisibility(View.GONE);
                wipeDialog.show();
            }
        });

        // The work-session wipe button is made visible only when there are more than 4 projects,
        // for example 5. Otherwise it keeps its layout visibility.
        if (MyApplication.instance.projects.size()>4)
            btnWipeWork.setVisibility(View.VISIBLE);

        Button btnWipeEverything = findViewById(R.id.btnWipeEverything);
        btnWipeEverything.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                wipeWorkSessionsGroup.setVisibility(View.GONE);
                wipeEverythingGroup.setVisibility(View.VISIBLE);
                pleaseWaitGroup.setVisibility(View.GONE);
                wipeDialog.show();
            }
        });

        Button btnCancelWipeWorkSessions = wipeDialog.findViewById(R.id.btnCancelWipeWorkSessions);
        btnCancelWipeWorkSessions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (wipeDialog!= null && wipeDialog.isShowing()) {
                    wipeDialog.dismiss();
                }
            }
        });
        final Button confirmWipeWorkSessions = wipeDialog.findViewById(R.id.btnConfirmWipeWorkSessions);
        confirmWipeWorkSessions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Three taps are needed: stage 0 to 1 shows are_you_sure, 1 to 2 shows really, and
                // the third tap wipes. The dismiss and cancel listeners set the stage back to 0.
                if (wipeSessionsStage<2) {
                    wipeSessionsStage++;
                    if (wipeSessionsStage>1)
                        confirmWipeWorkSessions.setText(getResources().getString(R.string.really));
                    else
                        confirmWipeWorkSessions.setText(getResources().getString(R.string.are_you_sure));
                    confirmWipeWorkSessions.invalidate();
                }
                else {
                    wipeEverythingGroup.setVisibility(View.GONE);
                    wipeWorkSessionsGroup.setVisibility(View.GONE);
                    pleaseWaitGroup.setVisibility(View.VISIBLE);

                    // temporarily disable events on dialog
                    dialog_background.setClickable(false);
                    // With the background listener removed and cancel disabled, the dialog cannot
                    // be closed while the wipe runs. The task then finishes the activity.
                    dialog_background.setOnTouchListener(null);
                    if (wipeDialog!=null)
                        wipeDialog.setCancelable(false);

                    // false is passed on to resetTables as its third flag; the full wipe below
                    // passes true.
                    wipeData(false);
                }
            }
        });

        Button btnCancelWipeEverything = wipeDialog.findViewById(R.id.btnCancelWipeEverything);
        btnCancelWipeEverything.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (wipeDialog!= null && wipeDialog.isShowing()) {
                    wipeDialog.dismiss();
                }
            }
        });

        final Button confirmWipeEverything = wipeDialog.findViewById(R.id.btnConfirmWipeEverything);
        confirmWipeEverything.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (wipeEverythingStage<2) {
                    wipeEverythingStage++;
                    if (wipeEverythingStage>1)
                        confirmWipeEverything.setText(getResources().getString(R.string.really));
                    else
                        confirmWipeEverything.setText(getResources().getString(R.string.are_you_sure));
                    confirmWipeEverything.invalidate();
                }
                else {
                    wipeEverythingGroup.setVisibility(View.GONE);
                    wipeEverythingGroup.setVisibility(View.GONE);
                    pleaseWaitGroup.setVisibility(View.VISIBLE);

                    // temporarily disable events on dialog
                    dialog_background.setClickable(false);
                    dialog_background.setOnTouchListener(null);
                    if (wipeDialog!=null)
                        wipeDialog.setCancelable(false);

                    wipeData(true);
                }
            }
        });

        // Dismiss and cancel both reset the two stages and their button labels, so a reopened
        // dialog asks from the first tap again.
        wipeDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                wipeSessionsStage = 0;
                confirmWipeWorkSessions.setText(getResources().getString(R.string.wipe_work_sessions));
                confirmWipeWorkSessions.invalidate();
                wipeEverythingStage = 0;
                confirmWipeEverything.setText(getResources().getString(R.string.wipe_everything));
                confirmWipeEverything.invalidate();
            }
        });

        wipeDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                wipeSessionsStage = 0;
                confirmWipeWorkSessions.setText(getResources().getString(R.string.wipe_work_sessions));
                confirmWipeWorkSessions.invalidate();
                wipeEverythingStage = 0;
                confirmWipeEverything.setText(getResources().getString(R.string.wipe_everything));
                confirmWipeEverything.invalidate();
            }
        });

        TextView tvMessageWipeWorkSessions = wipeDialog.findViewById(R.id.tvAskWipeWorkSessions);
        tvMessageWipeWorkSessions.setText(Html.fromHtml(getResources().getString(R.string.ask_wipe_work_sessions)));
        TextView tvMessageWipeEverything = wipeDialog.findViewById(R.id.tvAskWipeEverything);
        tvMessageWipeEverything.setText(Html.fromHtml(getResources().getString(R.string.ask_wipe_everything)));

        // -1 means no step to replay. Otherwise the dialog reopens at the step reached before
        // recreation, for example 5, the parsing wait.
        if (MyApplication.lastTaskResult != -1) showRestoreDialog(null, MyApplication.lastTaskResult);

        updateLastBackupLabel();
        setActivePanel(panelActivity);
    }

    /**
     * The countdown is aborted before the tables are reset.
     */
    void wipeData(boolean everything) {
        MyApplication.instance.abortCountdown(true);
        WipeBackupDataTask wipeTask = new WipeBackupDataTask(everything, this, this);
        wipeTask.execute();
    }

    /**
     * doInBackground runs off the main thread for the table reset. onPostExecute runs on the main
     * thread, clears the backup bookkeeping, stores 0 as the last backup time and closes the
     * screen. The returned 0 is not read.
     */
    private class WipeBackupDataTask extends AsyncTask<Void, Void, Integer> {
        private Context context;
        private boolean erase;
        private AppCompatActivity activity;

        public WipeBackupDataTask(boolean eraseEverything, AppCompatActivity a, Context cntxt) {
            context = cntxt;
            activity = a;
            erase = eraseEverything;
        }

        @Override
        protected Integer doInBackground(Void... params) {
            PomodoroDatabase mPomodoroDb = new PomodoroDatabase(context);
            mPomodoroDb.resetTables(true, true, erase, true, true);

            return 0;
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);

            MyApplication.instance.resetBackupFlag();
            MyApplication.lastBackupTime = 0;
            MyApplication.instance.putLongPref("last_backup", MyApplication.lastBackupTime, false);

            PomodoroDatabase.resetState();

            activity.finish();
        }
    }

    private final int legacyRequestCode = 1901;
    private final int legacyRequestCode2 = 1902;
    /**
     * restoreDialog, shareDialog and hintDialog are created on demand and can be null; wipeDialog
     * is built in onCreate. All open ones are closed in onDestroy.
     */
    Dialog restoreDialog, hintDialog, shareDialog, wipeDialog;
    int wipeSessionsStage, wipeEverythingStage;

    private BroadcastReceiver backupResultReceiver = new BroadcastReceiver() {
        // Called when the BroadcastReceiver gets an Intent it's registered to receive
        public void onReceive(android.content.Context context, Intent intent) {
            // A missing extra defaults to 10, which shows the error_writing_backup text.
            showResult(intent.getIntExtra("backup-result", 10));
        }
    };

    private BroadcastReceiver importResultReceiver = new BroadcastReceiver() {
        // Called when the BroadcastReceiver gets an Intent it's registered to receive
        public void onReceive(android.content.Context context, Intent intent) {
            // A missing extra defaults to 3, which has no branch in showResult and shows the
            // undefined-result text.
            showResult(intent.getIntExtra("import-result", 3));
        }
    };

    private BroadcastReceiver parsingReceiver = new BroadcastReceiver() {
        // Called when the BroadcastReceiver gets an Intent it's registered to receive
        public void onReceive(android.content.Context context, Intent intent) {
            showParsedSummary();
            // Written after showParsedSummary, so even if the summary stored 8 through showResult,
            // a recreated screen replays step 4 and rebuilds the summary.
            MyApplication.lastTaskResult = 4;
        }
    };

    @Override
    public void onBackPressed() {
        // Back from the help panel returns to the backup panel instead of leaving the screen.
        if (MyApplication.instance.backupSection==panelHelp) {
            setActivePanel(panelActivity);
            MyApplication.instance.backupSection=panelActivity;
        }
        else {
            super.onBackPressed();
        }
    }

    boolean deleteArmed = false;

    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(backupResultReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(importResultReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(parsingReceiver);

        // While the dialog is showing, lastTaskResult is kept, so the next onCreate reopens the
        // dialog at that step.
        if (restoreDialog!=null && restoreDialog.isShowing())
            restoreDialog.dismiss();
        else
            MyApplication.lastTaskResult = -1; // so that we won't try to reserve this result to next opening

        if (hintDialog!=null && hintDialog.isShowing()) hintDialog.dismiss();
        if (shareDialog!=null && shareDialog.isShowing()) shareDialog.dismiss();
        if (wipeDialog !=null && wipeDialog.isShowing()) wipeDialog.dismiss();

        MyApplication.instance.clearBackupFolder();

        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent returnIntent) {
        super.onActivityResult(requestCode, resultCode, returnIntent);

        DebugLog.log("onActivityResult, resultCode="+resultCode+ " / requestCode="+requestCode);

        // Any return from the share chooser counts as a saved backup, whatever its result code.
        // The time is stored in seconds, matching updateLastBackupLabel.
        if (requestCode == shareRequestCode) {
            // we assume the backup has been saved
            MyApplication.instance.resetBackupFlag();
            MyApplication.lastBackupTime = System.currentTimeMillis() / 1000;
            MyApplication.instance.putLongPref("last_backup", MyApplication.lastBackupTime, false);
            updateLastBackupLabel();
        }

        if (resultCode == RESULT_OK && requestCode == openRequestCode) {
            if (returnIntent != null) {
                Uri uri = returnIntent.getData();

                ContentResolver cr = getContentResolver();

                // A file picked while a backup is in progress is ignored. Otherwise the stale step
                // is cleared and parsing starts with step 0.
                if (MyApplication.backupInProgress == false) {
                    MyApplication.lastTaskResult=-1;

                    showRestoreDialog(uri, 0);
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == permissionRequestCode) {
            // As in checkStoragePermission, the two results add up to PERMISSION_GRANTED (0) only
            // when both permissions were granted.
            if (grantResults.length > 0 && grantResults[0] + grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                onStoragePermitted();
                refreshButtons();
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The permission check runs on every start and reveals the buttons; the refresh timer is
        // restarted because onStop cancelled the previous one.
        checkStoragePermission();
        startRefreshTimer();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Cancelling stops the periodic refreshStatus calls while the screen is not visible.
        if (refreshTimer!=null)
            refreshTimer.cancel();
    }
}
