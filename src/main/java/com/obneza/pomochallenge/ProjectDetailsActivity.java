/*
 * Shows and edits one project loaded from the database by the static selectedProjectId: its name,
 * parent, merge target, per-project work and break durations, and status. onCreate loads the
 * project and counts its children in MyApplication.instance.projects. It then builds the spinners
 * and one shared dialog, whose delete, merge and please-wait groups are shown one at a time. The
 * edit helpers write straight to a new PomodoroDatabase and call addWorkSinceBackup(0). A merge
 * runs in MergeProjectTask, which moves work units, deletes the source, re-parents the source's
 * children and then finishes the activity, while the static readOnly flag hides the delete, merge
 * and status controls.
 */
package com.obneza.pomochallenge;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Collections;

public class ProjectDetailsActivity extends AppCompatActivity
{
    /**
     * Runs a merge off the UI thread. The Integer result is always 0; it only exists so that
     * onPostExecute runs afterwards, back on the UI thread, and closes the screen.
     */
    private class MergeProjectTask extends AsyncTask<Void, Void, Integer>
    {
        /**
         * ID of the project merged away, and ID of the project that receives its work units.
         */
        private int sourceId;
        private int targetId;
        private Context context;
        private AppCompatActivity activity;

        /**
         * The activity is finished once the merge is done, and the context is used to open the
         * database in the background. mergeProject passes the same activity for both.
         */
        public MergeProjectTask( int SourceId , int TargetId , AppCompatActivity Activity , Context UseContext )
        {
            context = UseContext;
            activity = Activity;
            sourceId = SourceId;
            targetId = TargetId;
        }

        @Override
        protected Integer doInBackground(Void... voids)
        {
            // The children of the merged project move to the target project,
            // or to the target's parent if the target itself has one.
            Project target = MyApplication.instance.findProjectById( targetId );

            // Example: merging project 7 into target 12 whose parent is 3 gives continuityParent
            // 3, so the children of 7 are re-parented under 3. If target 12 has no parent, they go
            // under 12.
            int continuityParent = target.getID();

            if( target.getParentID() > 0 )
            {
                // The parent is looked up in the in-memory project list, not in the database.
                continuityParent = MyApplication.instance.findProjectById( target.getParentID() ).getID();
            }


            // Work units are moved to the target before the source row is deleted. The target's
            // duration is recalculated last, so it covers the units that were just moved in.
            PomodoroDatabase database = new PomodoroDatabase( context );
            database.reassignWorkUnits( sourceId , targetId );
            database.deleteProject( sourceId );
            database.recalculateProjectDuration( targetId );

            if( continuityParent > 0 )
            {
                // Children are found in the in-memory list loaded before the merge. Only their
                // database rows are changed here; the Project objects in that list keep their old
                // parent ID.
                for( int cnt = 0 ; cnt < MyApplication.instance.projects.size() ; cnt++ )
                {
                    Project child = MyApplication.instance.projects.get( cnt );

                    if( child.getParentID() == sourceId )
                        database.setProjectParent( child.getID() , continuityParent );
                }
            }

            return( 0 );
        }

        @Override
        protected void onPostExecute(Integer result)
        {
            // This runs on the UI thread after doInBackground returns, so it can safely touch the
            // activity.
            super.onPostExecute(result);

            // This is a project edit operation, it is counted towards
            // the work since the last backup.
            MyApplication.instance.addWorkSinceBackup(0);

            // Finishing closes the details screen. onDestroy then dismisses the please-wait dialog
            // that was left showing during the merge.
            activity.finish();
        }
    }

    /**
     * Read in onCreate (cast to int) to pick the project to load. Because it is static, it must
     * hold the wanted ID before this activity is created.
     */
    public static long selectedProjectId = -1;
    /**
     * When true, onCreate hides the delete button, the merge section and the status section, and
     * focuses the name field. onStop resets it once the activity is finishing.
     */
    public static boolean readOnly = false;
    /**
     * Stays null if the database has no row for selectedProjectId. In that case onCreate returns
     * early and most of the other fields are never set.
     */
    Project project;
    EditText nameEdit;
    View dummyFocusView;
    /**
     * One dialog whose delete, merge and please-wait groups are toggled so that only one shows at
     * a time.
     */
    Dialog projectDialog;
    /**
     * Holds the custom duration dialog currently open, so a new one can replace it and onDestroy
     * can dismiss it.
     */
    Dialog durationDialog;
    /**
     * mergeTargets and mergeNames are index-aligned, as are parentCandidates and parentNames, so a
     * spinner position indexes both lists. Index 0 of each pair is a placeholder project with ID
     * 0.
     */
    ArrayList<Project> mergeTargets = new ArrayList<>();
    ArrayList<Project> parentCandidates = new ArrayList<>();
    ArrayList<String> parentNames = new ArrayList<>();
    ArrayList<String> mergeNames = new ArrayList<>();
    /**
     * Set by the merge spinner's selection and read when the merge is confirmed.
     */
    Project mergeTarget;
    TextView mergeMessage;
    /**
     * One-shot flag. When set, the next merge-spinner selection event is swallowed and the flag is
     * cleared.
     */
    boolean suppressMergeSelect = false;
    /**
     * Number of projects whose parent is this project. A non-zero count hides the parent picker
     * and adds a note about the children to the merge question.
     */
    int childCount = 0;


    /**
     * Uses nameEdit's window token. It is called when the name field gains focus and when either
     * the parent spinner or the merge spinner is touched.
     */
    private void hideKeyboard()
    {
        InputMethodManager inputManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
        if( inputManager != null )
            inputManager.hideSoftInputFromWindow( nameEdit.getWindowToken() , 0 );
    }


    /**
     * Chooses the prefilled value, title, unit tag and allowed range from the spinner's ID. Work
     * sessions are allowed 5 to 180 minutes, and both break types 1 to 60. A stored length of 0
     * means the app-wide default, so the field is prefilled with the default minutes instead of 0.
     */
    private void showCustomDurationDialog( final Context context, final Spinner spinner )
    {
        String valueText;
        final String title;
        final String unit;
        final int minValue, maxValue;

        if( spinner.getId() == R.id.project_work_session_duration )
        {
            valueText = "" + project.getWorkUnitLength();
            if( project.getWorkUnitLength() == 0 )
                valueText = "" + MyApplication.instance.getPomodoroMinutes();

            title = getResources().getString( R.string.settings_prompt_pomodoro_duration );
            unit = "work";
            minValue = 5;
            maxValue = 180;
        }
        else if( spinner.getId() == R.id.project_long_break_duration )
        {
            valueText = "" + project.getLongBreakLength();
            if( project.getLongBreakLength() == 0 )
                valueText = "" + MyApplication.instance.getLongBreakMinutes();

            title = getResources().getString( R.string.settings_prompt_pomodoro_longbreak );
            unit = "longbreak";
            minValue = 1;
            maxValue = 60;
        }
        else if( spinner.getId() == R.id.project_short_break_duration )
        {
            valueText = "" + project.getShortBreakLength();
            if( project.getShortBreakLength() == 0 )
                valueText = "" + MyApplication.instance.getShortBreakMinutes();

            title = getResources().getString( R.string.settings_prompt_pomodoro_shortbreak );
            unit = "shortbreak";
            minValue = 1;
            maxValue = 60;
        }
        else
        {
            Log.d( "pc_" , "Spinner not found!" );
            return;
        }

        // Only one duration dialog exists at a time. Dismissing an earlier one also runs its
        // dismiss listener, which rebuilds that dialog's spinner.
        if( null != durationDialog && durationDialog.isShowing() )
            durationDialog.dismiss();

        // The dialog's background is made transparent so that only the root layout's own rounded
        // shape shows.
        durationDialog = new Dialog( context , R.style.darkDialogBreakChoice );
        durationDialog.requestWindowFeature( Window.FEATURE_NO_TITLE );
        durationDialog.setContentView( R.layout.dialog_dark_custom_duration );
        durationDialog.setCancelable( true );
        durationDialog.getWindow().setBackgroundDrawable( new ColorDrawable( Color.TRANSPARENT ) );
        // Clip the dialog content to the rounded outline of its background.
        final ViewGroup layout = durationDialog.findViewById( R.id.root_layout );
        layout.setClipToOutline( true );
        durationDialog.setCanceledOnTouchOutside( true );

        final TextView title_text = durationDialog.findViewById( R.id.tvCustomDurationDialogTitle );
        title_text.setText( title );
        final EditText durationInput = durationDialog.findViewById( R.id.editCustomDuration );
        durationInput.setText( valueText );
        durationInput.setSelectAllOnFocus( true );
        Button saveButton = durationDialog.findViewById( R.id.btnSaveDuration );
        saveButton.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick( View v )
            {
                // Text that is not a number leaves -1. Clamping is applied only to positive
                // numbers, so 0, negative or unparsable input saves nothing. Example for work:
                // "200" becomes 180, "3" becomes 5, and "0" is ignored.
                int number = -1;
                try
                {
                    number = Integer.parseInt( durationInput.getText().toString().trim() );
                }
                catch( NumberFormatException e )
                {
                    Log.d( "pc_" , "number format exception" );
                }

                if( number > 0 )
                {
                    if( number > maxValue )
                        number = maxValue;

                    if( number < minValue )
                        number = minValue;
                }

                // Only the chosen length changes; the other two current lengths are passed back
                // unchanged.
                if( number > 0 )
                {
                    if( unit.equals( "work" ))
                    {
                        updateDurations( number , project.getLongBreakLength() , project.getShortBreakLength() );
                    }
                    else if( unit.equals( "longbreak" ))
                    {
                        updateDurations( project.getWorkUnitLength() , number , project.getShortBreakLength() );
                    }
                    else if( unit.equals( "shortbreak" ))
                    {
                        updateDurations( project.getWorkUnitLength() , project.getLongBreakLength() , number );
                    }
                }

                // Dismissing, whether or not anything was saved, runs the dismiss listener. That
                // rebuilds the spinner so it moves off the custom entry and shows the stored
                // value.
                durationDialog.dismiss();
            }
        } );

        // Nothing is needed on cancel, because a cancelled dialog is also dismissed and the
        // dismiss listener does the rebuild.
        durationDialog.setOnCancelListener( new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel( DialogInterface dialog )
            {
            }
        } );

        durationDialog.setOnDismissListener( new DialogInterface.OnDismissListener()
        {
            @Override
            public void onDismiss( DialogInterface dialogInterface )
            {
                setupDurationSpinner( context , spinner );
            }
        } );

        final Window durationWindow = durationDialog.getWindow();
        if( null != durationWindow )
        {
            // Clearing these two flags lets the dialog window take focus and receive the soft
            // keyboard. The input mode then asks for the keyboard to be shown when the window gets
            // focus.
            durationWindow.clearFlags( LayoutParams.FLAG_NOT_FOCUSABLE | LayoutParams.FLAG_ALT_FOCUSABLE_IM );

            durationWindow.setSoftInputMode( LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE );
        }

        // After the Done action, focus is moved to this view so it leaves the input field.
        final View dummyFocus = durationDialog.findViewById( R.id.dummyFocusTargetCustomDuration );

        // The dialog is not shown while the activity is finishing, to avoid attaching a window to
        // an activity that is going away.
        if( !isFinishing() )
        {
            durationDialog.show();

            durationInput.setOnEditorActionListener( new TextView.OnEditorActionListener()
            {
                @Override
                public boolean onEditorAction( TextView v, int actionId, KeyEvent event )
                {
                    // The keyboard's Done or Search key applies the same parse, clamp and save
                    // rule as the Save button.
                    if ((actionId == EditorInfo.IME_ACTION_DONE)
                        || (actionId == EditorInfo.IME_ACTION_SEARCH))
                    {
                        int number = -1;
                        try
                        {
                            number = Integer.parseInt( durationInput.getText().toString().trim() );
                        }
                        catch( NumberFormatException e )
                        {
                            Log.d( "pc_" , "number format exception" );
                        }

                        if( number > 0 )
                        {
                            if (number > maxValue)
                                number = maxValue;

                            if (number < minValue)
                                number = minValue;
                        }

                        if( number > 0 )
                        {
                            if( unit.equals( "work" ))
                            {
                                updateDurations( number , project.getLongBreakLength() , project.getShortBreakLength() );
                            }
                            else if( unit.equals( "longbreak" ))
                            {
                                updateDurations( project.getWorkUnitLength() , number , project.getShortBreakLength() );
                            }
                            else if( unit.equals( "shortbreak" ))
                            {
                                updateDurations( project.getWorkUnitLength() , project.getLongBreakLength() , number );
                            }
                        }

                        durationDialog.dismiss();
                        // Moving focus away after dismissing keeps the input from holding focus
                        // and the keyboard once the dialog has closed.
                        dummyFocus.requestFocus();

                        // Returning true consumes the action, so the keyboard does not handle it
                        // further.
                        return true;
                    }
                    return false;
                }
            });

            // Show the soft keyboard as soon as the input gains focus.
            durationInput.setOnFocusChangeListener( new View.OnFocusChangeListener()
            {
                @Override
                public void onFocusChange( View v, boolean hasFocus )
                {
                    if( hasFocus )
                    {

                        // Posting defers the keyboard request until the focus change has finished
                        // being processed.
                        durationInput.post( new Runnable()
                        {
                            @Override
                            public void run() {

                                InputMethodManager imm = (InputMethodManager) getSystemService( Context.INPUT_METHOD_SERVICE );
                                imm.showSoftInput( durationInput, InputMethodManager.SHOW_IMPLICIT );
                            }
                        } );
                    }
                }
            } );

            // The focus listener is registered before this call, so gaining focus here triggers it
            // and brings up the keyboard.
            durationInput.requestFocus();
        }
    }


    /**
     * Updates the in-memory project first, so spinner rebuilds and later single-field edits read
     * the new values; then it stores all three lengths. A length of 0 stands for the default,
     * which is the value of each spinner's default entry.
     */
    public void updateDurations( int workDuration , int longBreak , int shortBreak )
    {
        project.setWorkUnitLength( workDuration );
        project.setLongBreakLength( longBreak );
        project.setShortBreakLength( shortBreak );

        PomodoroDatabase database = new PomodoroDatabase( this );
        database.setProjectLengths( project.getID() , workDuration , longBreak , shortBreak );

        MyApplication.instance.addWorkSinceBackup( 0 );
    }

    /**
     * Writes only the database; the in-memory project keeps its old parent ID. Passing 0, the ID
     * of the no-parent placeholder, stores no parent.
     */
    public void setParent( int parent )
    {
        PomodoroDatabase database = new PomodoroDatabase( this );
        database.setProjectParent( project.getID() , parent );

        MyApplication.instance.addWorkSinceBackup( 0 );
    }

    /**
     * Takes the ID explicitly. The delete confirmation passes the current project's ID and
     * finishes the activity right after.
     */
    public void deleteProject( int ID )
    {
        PomodoroDatabase database = new PomodoroDatabase( this );
        database.deleteProject( ID );

        MyApplication.instance.addWorkSinceBackup( 0 );
    }

    /**
     * Status is stored only in the database; the indicator buttons' selected state is set by their
     * click handlers.
     */
    public void setStatus( int status )
    {
        PomodoroDatabase database = new PomodoroDatabase( this );
        database.setProjectStatus( project.getID() , status );

        MyApplication.instance.addWorkSinceBackup( 0 );
    }

    /**
     * Starts the asynchronous merge. The UI switches to the please-wait group, and the screen
     * closes when the task finishes.
     */
    void mergeProject( Project source , Project target )
    {
        new MergeProjectTask( source.getID() , target.getID() , this , this ).execute();
    }

    /**
     * Sets the in-memory name first, so the comparisons made in the Done handler and in onPause
     * see the saved name. It is called from the Done action, on focus loss and from onPause.
     */
    public void renameProject( String name )
    {
        project.setName( name );

        PomodoroDatabase database = new PomodoroDatabase( this );
        database.renameProject( project.getID() , name );

        MyApplication.instance.addWorkSinceBackup( 0 );
    }

    /**
     * Builds two index-aligned lists: labels for display and optValues for minutes. Final order:
     * position 0 is Default (value 0), position 1 is Custom (value -1), then the current value if
     * no option matches it, then the options from resources. It also accepts the settings screen's
     * spinner IDs, but reads every current value from this project.
     */
    void setupDurationSpinner( final Context context , final Spinner spinner )
    {
        String[] options = null;
        int[] values = null;
        final int currentValue;
        final String unit;

        if ((spinner.getId() == R.id.settings_pomodoro_duration) || (spinner.getId() == R.id.project_work_session_duration))
        {
            options = getResources().getStringArray( R.array.settings_spinner_pomodoro_duration );
            values = getResources().getIntArray( R.array.values_spinner_pomodoro_duration );
            currentValue = project.getWorkUnitLength();
            unit = "work";
        }
        else if ((spinner.getId() == R.id.settings_longbreak_duration) || (spinner.getId() == R.id.project_long_break_duration))
        {
            options = getResources().getStringArray( R.array.settings_spinner_longbreak_duration );
            values = getResources().getIntArray( R.array.values_spinner_longbreak_duration );
            currentValue = project.getLongBreakLength();
            unit = "longbreak";
        }
        else if ((spinner.getId() == R.id.settings_shortbreak_duration) || (spinner.getId() == R.id.project_short_break_duration))
        {
            options = getResources().getStringArray( R.array.settings_spinner_shortbreak_duration );
            values = getResources().getIntArray( R.array.values_spinner_shortbreak_duration );
            currentValue = project.getShortBreakLength();
            unit = "shortbreak";
        }
        else
        {
            Log.d( "pc_" , "Spinner not found!" );
            return;
        }

        ArrayList<String> labels = new ArrayList<String>();
        Collections.addAll( labels , options );

        spinner.setOnItemSelectedListener( null ); // to prevent uncontrolled triggering by setting selection

        final ArrayList<Integer> optValues = new ArrayList<Integer>();
        for( int cnt = 0 ; cnt < values.length ; cnt++ )
            optValues.add( values[ cnt ] );

        // Keeps the last position whose value matches. A current value of 0 counts as matched,
        // since the Default entry stands for it.
        int idx = -1;
        for( int cnt = 0 ; cnt < values.length ; cnt++ )
        {
            if( currentValue == values[ cnt ] )
                idx = cnt;
        }

        if( currentValue == 0 )
            idx = 0;        // zero is covered by the default entry

        // Example: with options 15, 20, 25 and a stored 42, a "42 minutes" entry is inserted.
        // After the Default and Custom entries are added in front, the values read 0, -1, 42, 15,
        // 20, 25. A stored 20 adds no extra entry.
        if( idx < 0 )
        {
            String minUnit = MyApplication.minutesPlural;
            if( currentValue <= 1 )
                minUnit = MyApplication.minuteSingular;
            labels.add( 0 , "" + currentValue + " " + minUnit );
            optValues.add( 0 , currentValue );
        }

        labels.add( 0 , MyApplication.customLabel );
        optValues.add( 0 , -1 );

        labels.add( 0 , MyApplication.defaultLabel );
        optValues.add( 0 , 0 );

        ArrayAdapter<String> adapter = new ArrayAdapter<String>( context ,
                android.R.layout.simple_spinner_item , labels );
        adapter.setDropDownViewResource( R.layout.custom_spinner_item );
        spinner.setAdapter( adapter );

        // Selects the label that begins with the number followed by " m" in lower case; if several
        // match, the last one wins. When none matches, as for a stored 0, the spinner stays on
        // position 0, the Default entry.
        for( int cnt = 0 ; cnt < labels.size() ; cnt++ )
        {
            String item = labels.get( cnt );
            if( item.toLowerCase().startsWith( "" + currentValue + " m" ))
                spinner.setSelection( cnt , false /* don't animate */ );
        }

        // A value of -1 means Custom and opens the input dialog, whose dismiss rebuilds this
        // spinner. Any other value is saved and the spinner is rebuilt, so a custom value gains
        // its own entry and the selection follows the stored value.
        final AdapterView.OnItemSelectedListener spinListener = new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected( AdapterView<?> parent, View view, int position, long id )
            {
                // optValues is index-aligned with labels, so positions map straight to minutes.
                int number = optValues.get( position );

                if( number < 0 )
                {
                    showCustomDurationDialog( context , spinner );
                    return;
                }

                if( unit.equals( "work" ))
                {
                    updateDurations( number , project.getLongBreakLength() , project.getShortBreakLength() );
                }
                else if( unit.equals( "longbreak" ))
                {
                    updateDurations( project.getWorkUnitLength() , number , project.getShortBreakLength() );
                }
                else if( unit.equals( "shortbreak" ))
                {
                    updateDurations( project.getWorkUnitLength() , project.getLongBreakLength() , number );
                }
                setupDurationSpinner( context , spinner );      // show new value as default if already used
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        };

        // Setting the item select listener after the spinner has been rendered prevents accidental additional events.
        spinner.post( new Runnable() {
            @Override
            public void run() {
                spinner.setOnItemSelectedListener ( spinListener );
            }
        });
    }


    /**
     * The locale is applied before super.onCreate, and the theme is set before setContentView, so
     * views are inflated with both in effect.
     */
    @Override
    @SuppressLint("ClickableViewAccessibility")
    protected void onCreate( Bundle savedInstanceState )
    {
        if( !MyApplication.languageOverride.isEmpty() )
            MyApplication.instance.applyLocale( MyApplication.languageOverride , this );

        super.onCreate( savedInstanceState );

        final int theme = MyApplication.getThemeRes();
        setTheme( theme );


        // On M and later, the light theme gets a light status bar with dark icons. Otherwise the
        // bar uses the header color with light icons.
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP )
        {
            if( ( theme == R.style.AppLightTheme )
                    && ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ))
            {
                // Android M or higher
                this.getWindow().setStatusBarColor( ContextCompat.getColor( this , R.color.activity_bgr_light ));

                // The following call requires API level 23 or higher:
                this.getWindow().getDecorView().setSystemUiVisibility( View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR );
            }
            else
            {
                // Android L or higher
                this.getWindow().setStatusBarColor( ContextCompat.getColor( this , R.color.headerbar_bgr ));

                if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M )
                {
                    // ANDing with the complement clears only the light-status-bar bit and keeps
                    // the other system UI flags as they are.
                    final int attrs = this.getWindow().getDecorView().getSystemUiVisibility() & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
                    this.getWindow().getDecorView().setSystemUiVisibility( attrs );
                }
            }
        }

        setContentView( R.layout.activity_projectdetails );
        // While this screen is in front, the hardware volume keys control the music stream.
        setVolumeControlStream( AudioManager.STREAM_MUSIC );

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);
        final View headerBarView = LayoutInflater.from( this ).inflate( R.layout.header_bar, null );
        actionBar.setCustomView( headerBarView );
        actionBar.setDisplayShowCustomEnabled(true);
        TextView headerTitle = findViewById( R.id.activityTitle );
        headerTitle.setText( getResources().getString( R.string.project_details ));

        SquareButton backButton = findViewById( R.id.btnBack );
        backButton.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick( View v )
            {
                onBackPressed();
            }
        } );

        final SquareButton helpButton = findViewById( R.id.btnHelp );
        helpButton.setVisibility( View.GONE );


        PomodoroDatabase database = new PomodoroDatabase( this );
        // If no project is found, the error view is shown and onCreate returns before nameEdit,
        // the dialogs and the spinners are set up. onPause checks project for null, and onDestroy
        // checks both dialogs for null.
        project = database.getProject( (int) selectedProjectId );
        if( null == project )
        {
            ScrollView projectDetails = findViewById( R.id.project_details );
            projectDetails.setVisibility( View.GONE );
            RelativeLayout could_not_retrieve = findViewById( R.id.could_not_retrieve_project );
            could_not_retrieve.setVisibility( View.VISIBLE );

            return;
        }


        // Counts direct children only, from the in-memory list.
        childCount = 0;
        for( int cnt = 0 ; cnt < MyApplication.instance.projects.size() ; cnt ++ )
        {
            Project p = MyApplication.instance.projects.get( cnt );

            if( p.getParentID() == project.getID() )
                childCount++;
        }


        nameEdit = findViewById( R.id.etEditProjectName );
        nameEdit.setText( project.getName() );
        dummyFocusView = findViewById( R.id.dummyFocusTarget );

        // On Done or Search the name is saved only if it changed. Focus then moves to the dummy
        // view, which makes the focus listener below save again with trimmed text. Example: "Book
        // " is saved as typed, then stored again as "Book".
        nameEdit.setOnEditorActionListener( new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction( TextView v, int actionId, KeyEvent event )
            {
                if ((actionId == EditorInfo.IME_ACTION_DONE)
                        || (actionId == EditorInfo.IME_ACTION_SEARCH))
                {
                    if( !project.getName().equals( nameEdit.getText().toString() ))
                        renameProject( nameEdit.getText().toString() );
                    InputMethodManager imm = (InputMethodManager) getSystemService( Context.INPUT_METHOD_SERVICE );
                    imm.hideSoftInputFromWindow( v.getWindowToken(), 0 );


                    dummyFocusView.requestFocus();

                    return true;
                }
                return false;
            }
        });


        // Losing focus always stores the trimmed text, even if it is unchanged. Gaining focus
        // hides the keyboard, so focus alone, such as the read-only requestFocus at the end of
        // onCreate, does not bring it up.
        nameEdit.setOnFocusChangeListener( new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange( View v, boolean hasFocus )
            {
                if( !hasFocus )
                {
                    renameProject( nameEdit.getText().toString().trim() );
                }
                else
                {
                    hideKeyboard();
                }
            }
        } );


        projectDialog = new Dialog( this , R.style.CustomDialog );
        projectDialog.requestWindowFeature( Window.FEATURE_NO_TITLE );
        projectDialog.setContentView( R.layout.dialog_project_details );
        projectDialog.setCancelable( true );
        projectDialog.setCanceledOnTouchOutside( true );

        final RelativeLayout dialogBackground = projectDialog.findViewById( R.id.dialog_background );
        // A background touch resets the merge spinner to its placeholder and closes the dialog.
        // The suppress flag is set only when the position actually changes, because with no change
        // no selection event follows and the flag would swallow the next real choice. Returning
        // false lets the touch continue to be processed.
        dialogBackground.setOnTouchListener( new View.OnTouchListener()
        {
            @Override
            public boolean onTouch( View v , MotionEvent ev )
            {
                final Spinner mergePicker = findViewById( R.id.project_to_merge );
                final int selected = mergePicker.getSelectedItemPosition();

                if( selected > 0 )
                {
                    mergePicker.setSelection( 0 , false /* don't animate pointless value */ );
                    suppressMergeSelect = true;
                }

                if( null != projectDialog && projectDialog.isShowing() )
                    projectDialog.dismiss();

                return( false );
            }
        } );

        // All three groups start hidden; each button handler reveals the one it needs.
        final ViewGroup deleteGroup = projectDialog.findViewById( R.id.deleteProjectGroup );
        deleteGroup.setVisibility( View.GONE );

        final ViewGroup mergeGroup = projectDialog.findViewById( R.id.mergeProjectGroup );
        mergeGroup.setVisibility( View.GONE );

        final ViewGroup waitGroup = projectDialog.findViewById( R.id.pleaseWaitGroup );
        waitGroup.setVisibility( View.GONE );

        final RelativeLayout parentLayout = findViewById( R.id.parent_project_section );
        final RelativeLayout mergeLayout = findViewById( R.id.merge_project_section );

        final Button deleteButton = findViewById( R.id.btnDeleteProject );
        deleteButton.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick( View v )
            {
                deleteGroup.setVisibility( View.VISIBLE );
                mergeGroup.setVisibility( View.GONE );
                waitGroup.setVisibility( View.GONE );
                projectDialog.show();
            }
        } );
        if( readOnly )
            deleteButton.setVisibility( View.GONE );


        TextView deleteMessage = projectDialog.findViewById( R.id.tvAskDeleteProject );
        // The second sentence, showing the tracked time, is added only when the project's duration
        // is above 60.
        String delMsg = String.format( getResources().getString( R.string.project_delete_are_you_sure_1) , project.getName() );
        if( project.getDuration() > 60 )
        {
            delMsg += " " + String.format( getResources().getString( R.string.project_delete_are_you_sure_2 ) ,
                    MyApplication.instance.getDurationText( this, project.getDuration() ) );
        }
        deleteMessage.setText( MyApplication.htmlToSpanned( delMsg ) );

        Button cancelButton = projectDialog.findViewById( R.id.btnCancelDeleteProject );
        cancelButton.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick( View v )
            {
                if( null != projectDialog && projectDialog.isShowing() )
                    projectDialog.dismiss();
            }
        } );

        mergeMessage = projectDialog.findViewById( R.id.tvAskMergeProject );

        Button confirmButton = projectDialog.findViewById( R.id.btnConfirmDeleteProject );
        confirmButton.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick( View v )
            {
                // The dialog is dismissed before deleting and finishing, so no dialog window is
                // left attached to the finishing activity.
                projectDialog.dismiss();
                deleteProject( project.getID() );
                finish();
            }
        } );


        // initialSelection becomes the position of the current parent among the candidates, or 0
        // (no parent) if it has none.
        final Spinner spinner = findViewById(R.id.parent_project);
        int initialSelection = 0;
        parentCandidates = new ArrayList<>();
        parentCandidates.add( new Project( 0 , "<" + getString( R.string.no_parent ) + ">" , 0 , 0, 0, 0, 0, 0, 0, 0 ) );
        parentNames = new ArrayList<>();
        parentNames.add( "<" + getString( R.string.no_parent ) + ">"  );

        // The merge section is hidden in read-only mode and when pro features are not unlocked;
        // the branch further down can also hide it.
        if( readOnly || !MyApplication.proUnlocked )
            mergeLayout.setVisibility( View.GONE );

        // The parent picker is offered only to a project with no children. On this screen that
        // means a project that has children can't be given a parent.
        if( (( MyApplication.instance.projects.size() > 1 )
            ||( ( MyApplication.instance.projects.size() == 1 ) && readOnly ))
            && ( childCount == 0 ))
        {
            for( int cnt = 0 ; cnt < MyApplication.instance.projects.size() ; cnt ++ )
            {
                Project p = MyApplication.instance.projects.get( cnt );

                // Only top-level projects other than this one are candidates. Combined with the
                // childCount check above, this keeps parents top-level when chosen here.
                if( ( p.getParentID() == 0 ) && ( p.getID() != project.getID() ))
                {
                    parentCandidates.add( p );

                    if( project.getParentID() == p.getID() )
                        initialSelection = parentCandidates.size() - 1;

                    if( p.getName().equals( "" ))
                        parentNames.add( getResources().getString( R.string.untitled_project ));
                    else
                        parentNames.add( p.getName() );
                }
            }

            // Add some spacing after each item.
            for( int cnt = 0 ; cnt < parentNames.size() ; cnt++ )
            {
                parentNames.set( cnt , parentNames.get( cnt ) + "  " );
            }

            ArrayAdapter<String> adapter = new ArrayAdapter<String>( this ,
                    android.R.layout.simple_spinner_item , parentNames );
            adapter.setDropDownViewResource( R.layout.custom_spinner_item );
            spinner.setAdapter( adapter );

            spinner.setOnItemSelectedListener( new AdapterView.OnItemSelectedListener()
            {
                // This shadows the outer initialSelection. It skips the first selection the
                // spinner reports after its adapter and initial selection are set, so opening the
                // screen stores nothing.
                boolean initialSelection = true;            // skip the selection made while loading the activity
                @Override
                public void onItemSelected( AdapterView<?> parent, View view, int position, long id )
                {
                    if( initialSelection )
                    {
                        initialSelection = false;
                        return;
                    }

                    Project selected = parentCandidates.get( position );
                    setParent( selected.getID() );
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });

            // Touching the spinner hides the name field's keyboard; returning false lets the
            // spinner still open.
            spinner.setOnTouchListener( new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    hideKeyboard();
                    return false;
                }
            } );
        }
        else
        {	// No parent can be selected for this project.
            parentLayout.setVisibility( View.GONE );
        }

        suppressMergeSelect = false;
        final Spinner mergeSpinner = findViewById(R.id.project_to_merge);
        mergeTargets = new ArrayList<>();
        String mergePrompt = "<" + MyApplication.instance.getLocalizedString( R.string.select_project_to_merge_into ) + ">";
        mergeTargets.add( new Project( 0 , mergePrompt , 0 , 0, 0, 0, 0, 0, 0, 0 ) );
        mergeNames = new ArrayList<>();
        mergeNames.add( mergePrompt  );

        // The first pass puts this project's parent right after the prompt. The second adds every
        // other named project except this one, its parent and its own children. Example: project 7
        // with parent 3 and child 9 lists the prompt, then 3, then the rest without 7, 3 and 9. An
        // unnamed parent appears in neither pass.
        if( MyApplication.instance.projects.size() > 1 )
        {
            // First pass: add the parent of this project. Then add remainder.
            for( int cnt = 0 ; cnt < MyApplication.instance.projects.size() ; cnt ++ )
            {
                Project p = MyApplication.instance.projects.get( cnt );

                if( ( p.getID() != project.getID() ) && ( project.getParentID() > 0 )
                        && ( p.getID() == project.getParentID() ) && ( !p.getName().equals( "" )))
                {
                    mergeTargets.add(p);
                    mergeNames.add(p.resolveName());
                }
            }


            for( int cnt = 0 ; cnt < MyApplication.instance.projects.size() ; cnt ++ )
            {
                Project p = MyApplication.instance.projects.get( cnt );

                if(( p.getID() != project.getID() )
                        && ( p.getID() != project.getParentID() )
                        && ( p.getParentID() != project.getID() )
                        && ( !p.getName().equals( "" )))
                {
                    mergeTargets.add( p );
                    mergeNames.add( p.resolveName() );
                }
            }

            for( int cnt = 0 ; cnt < mergeNames.size() ; cnt++ )
            {
                mergeNames.set( cnt , mergeNames.get( cnt ) + "  " );
            }

            ArrayAdapter<String> mergeAdapter = new ArrayAdapter<String>( this ,
                    android.R.layout.simple_spinner_item, mergeNames );
            mergeAdapter.setDropDownViewResource( R.layout.custom_spinner_item );
            mergeSpinner.setAdapter( mergeAdapter );

            // The first event after setup is skipped, and so is one event after
            // suppressMergeSelect is set. Any other selection picks the target, fills in the
            // question and shows the merge group.
            mergeSpinner.setOnItemSelectedListener( new AdapterView.OnItemSelectedListener()
            {
                boolean initialSelection = true;
                @Override
                public void onItemSelected( AdapterView<?> parent, View view, int position, long id )
                {
                    if( initialSelection )
                    {
                        initialSelection = false;
                        return;
                    }
                    // This includes the event caused by selecting the placeholder again, which the
                    // background-touch and no-merge handlers do.
                    if( suppressMergeSelect )
                    {
                        suppressMergeSelect = false;
                        return;
                    }

                    mergeTarget = mergeTargets.get( position );

                    // The note mirrors MergeProjectTask: children go to the target, or to its
                    // parent if it has one. The singular string is used for one child and the
                    // plural for more.
                    String fateOfChildren = "";
                    if( childCount > 0 )
                    {
                        String assignTo = mergeTarget.resolveName();

                        if( mergeTarget.getParentID() > 0 )
                        {
                            Project higher = MyApplication.instance.findProjectById( mergeTarget.getParentID() );
                            assignTo = higher.resolveName();
                        }

                        fateOfChildren += " " + String.format( getResources().getString( childCount > 1 ?
                                R.string.project_merge_fate_of_children_plural :
                                R.string.project_merge_fate_of_children_singular ) , assignTo );
                    }

                    String message = String.format( getResources().getString( R.string.project_merge_are_you_sure ),
                                                project.getName() ,
                                                MyApplication.instance.formatDurationHtmlStyled( project.getDuration() ) ,
                                                mergeTarget.resolveName() ,
                                                MyApplication.instance.formatDurationHtmlStyled( mergeTarget.getDuration() ) ,
                                                fateOfChildren );
                    mergeMessage.setText( MyApplication.htmlToSpanned( message ) );

                    mergeGroup.setVisibility( View.VISIBLE );
                    deleteGroup.setVisibility( View.GONE );
                    waitGroup.setVisibility( View.GONE );
                    // The dialog is shown only if it isn't already open, so the groups switched
                    // above take effect in place.
                    if( null != projectDialog && !projectDialog.isShowing() )
                        projectDialog.show();
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });

            mergeSpinner.setOnTouchListener( new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    hideKeyboard();
                    return false;
                }
            } );
        }
        else
        {
            mergeLayout.setVisibility( View.GONE );
        }

        Button noMergeButton = projectDialog.findViewById( R.id.btnCancelMergeProject );
        noMergeButton.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick( View v )
            {
                if (null != projectDialog && projectDialog.isShowing())
                    projectDialog.dismiss();

                // Put the spinner back at position 0 and ignore the
                // selection event this causes.
                suppressMergeSelect = true;
                mergeSpinner.setSelection( 0 , false /* don't animate pointless value */ );
            }
        } );

        Button yesMergeButton = projectDialog.findViewById( R.id.btnConfirmMergeProject );
        yesMergeButton.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick( View v )
            {
                // Ignore spinner selections until the dialog is gone.
                suppressMergeSelect = true;
                // Once the task starts, the dialog switches to please-wait, and the activity is
                // closed by the task's onPostExecute.
                mergeProject( project , mergeTarget );

                deleteGroup.setVisibility( View.GONE );
                mergeGroup.setVisibility( View.GONE );
                waitGroup.setVisibility( View.VISIBLE );


                // Stop processing touches on the dialog background while merging.
                dialogBackground.setClickable( false );
                dialogBackground.setOnTouchListener( null );

                // The back key can't close the wait view either; the dialog goes away only when
                // the activity is finished and destroyed.
                if( null != projectDialog )
                    projectDialog.setCancelable( false );
            }
        } );


        TextView workDurationNote = findViewById( R.id.project_work_duration_note );
        // The note's text from the layout is re-rendered as HTML. The cast assumes getText returns
        // a String.
        String workDurationNoteText = (String) workDurationNote.getText();
        workDurationNote.setText( MyApplication.htmlToSpanned( workDurationNoteText ));

        LinearLayout markProjectsLayout = findViewById( R.id.mark_projects_section );
        if( readOnly )
            markProjectsLayout.setVisibility( View.GONE );

        // The parent spinner only has an adapter when childCount is 0, so the initial selection is
        // applied only then.
        if( ( null != spinner ) && ( childCount == 0 ) )
            spinner.setSelection( initialSelection );


        // The three duration spinners are built only after project is loaded, because each one
        // reads its current length from it.
        Spinner pomodoroDuration = findViewById( R.id.project_work_session_duration );
        setupDurationSpinner( this, pomodoroDuration );

        Spinner longBreakDuration = findViewById( R.id.project_long_break_duration );
        setupDurationSpinner( this, longBreakDuration );

        Spinner shortBreakDuration = findViewById( R.id.project_short_break_duration );
        setupDurationSpinner( this, shortBreakDuration );


        final RelativeLayout ongoingIndicator = findViewById( R.id.btnMarkOngoing );
        final RelativeLayout completedIndicator = findViewById( R.id.btnMarkComplete );
        final RelativeLayout suspendedIndicator = findViewById( R.id.btnMarkSuspended );

        // The statuses are compared one by one, so at most one indicator starts selected.
        if( project.getStatus() == Project.STATUS_ONGOING )
            ongoingIndicator.setSelected( true );

        if( project.getStatus() == Project.STATUS_SUSPENDED )
            suspendedIndicator.setSelected( true );

        if( project.getStatus() == Project.STATUS_COMPLETE )
            completedIndicator.setSelected( true );

        // Each indicator handler selects itself, clears the other two and stores the matching
        // status.
        completedIndicator.setOnClickListener(
            new View.OnClickListener()
            {
                @Override
                public void onClick( View v )
                {
                    completedIndicator.setSelected( true );
                    ongoingIndicator.setSelected( false );
                    suspendedIndicator.setSelected( false );

                    setStatus( Project.STATUS_COMPLETE );

                    // A completed project stops being the active one; the default project becomes
                    // active and is refreshed.
                    MyApplication.instance.currentActiveProjectId = MyApplication.instance.defaultProject.getID();
                    MyApplication.instance.refreshActiveProject();
                }
            } );

        ongoingIndicator.setOnClickListener(
            new View.OnClickListener()
            {
                @Override
                public void onClick( View v )
                {
                    completedIndicator.setSelected( false );
                    ongoingIndicator.setSelected( true );
                    suspendedIndicator.setSelected( false );

                    setStatus( Project.STATUS_ONGOING );
                }
            } );

        suspendedIndicator.setOnClickListener(
            new View.OnClickListener()
            {
                @Override
                public void onClick( View v )
                {
                    completedIndicator.setSelected( false );
                    ongoingIndicator.setSelected( false );
                    suspendedIndicator.setSelected( true );

                    setStatus( Project.STATUS_SUSPENDED );

                    // Suspending also hands the active-project role to the default project, while
                    // marking a project ongoing leaves the active project unchanged.
                    MyApplication.instance.currentActiveProjectId = MyApplication.instance.defaultProject.getID();
                    MyApplication.instance.refreshActiveProject();
                }
            } );


        // The focus listener hides the keyboard when the field gains focus, so this focuses the
        // name field without showing the keyboard.
        if( readOnly )
            nameEdit.requestFocus();
    }

    /**
     * Dismissing any open dialog before destruction keeps its window from outliving the activity.
     */
    @Override
    protected void onDestroy()
    {
        if( null != projectDialog && projectDialog.isShowing() )
            projectDialog.dismiss();

        if( null != durationDialog && durationDialog.isShowing() )
            durationDialog.dismiss();

        super.onDestroy();
    }

    @Override
    protected void onPause()
    {
        // Saves a name edit that was not yet committed. The null check covers the early return in
        // onCreate, where nameEdit was never set. The comparison uses the raw text, but the
        // trimmed text is what gets saved.
        if( ( null != project ) && !project.getName().equals( nameEdit.getText().toString() ) )
            renameProject( nameEdit.getText().toString().trim() );

        super.onPause();
    }

    @Override
    protected void onStop()
    {
        // Read-only mode lasts for one visit only; a recreated screen (a rotation) keeps it.
        if( isFinishing() )
            readOnly = false;
        super.onStop();
    }
}
