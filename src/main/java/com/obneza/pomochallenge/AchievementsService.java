/*
 * Recomputes achievements and note statistics on a background HandlerThread, once per service
 * start. onStartCommand posts one message, guarded by the started flag. handleMessage then loads
 * pomodoros, earned ids and notes, refreshes note and day counters on MyApplication, and walks the
 * pomodoros in stored order, summing session, daily, night and flagged seconds. Each achievement
 * is awarded when its threshold is crossed and its id is not already in earnedIds. Pro-only checks
 * run only with pro unlocked, some analytics events fire at most once per daily flag, and the
 * service stops itself at the end.
 */
package com.obneza.pomochallenge;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.util.Log;
import android.util.SparseIntArray;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class AchievementsService extends Service {

    // main stuff
    private Looper looper;
    /**
     * Bound to the worker thread's looper, so handleMessage runs off the main thread.
     */
    private ServiceHandler handler;

    // state
    private Boolean started = false;
    private Long startMillis;
    private Long stopMillis;

    // data for alg
    private ArrayList<Pomodoro> pomodoros = new ArrayList<>();
    /**
     * Filled from the database, then extended as awards happen, so an id checked this way is not
     * awarded twice within one pass.
     */
    private ArrayList<Integer> earnedIds = new ArrayList<>();
    /**
     * Consecutive completed pomodoros sharing the same datetime string form one session whose
     * length accumulates in sessionSeconds.
     */
    private String lastDatetime;
    private String previousDatetime;
    private int sessionSeconds = 0;
    private int weekSeconds = 0;
    private int flaggedSeconds = 0;
    private int nightSeconds = 0;
    private ArrayList<WorkUnit> workUnits = new ArrayList<>();

    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd - HH:mm:ss", Locale.getDefault());



    @Override
    public IBinder onBind(Intent intent){
        // Returning null means clients can only start this service, not bind to it.
        return null;
    }

    @Override
    public void onCreate(){
        super.onCreate();

        startMillis = System.currentTimeMillis();

        // A dedicated background-priority thread keeps the database reads and the scan off the
        // main thread.
        HandlerThread thread = new HandlerThread( "ServiceStartArguments", Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();

        looper = thread.getLooper();
        handler = new ServiceHandler(looper);
    }

    @Override
    public void onDestroy(){
        super.onDestroy();

        stopMillis = System.currentTimeMillis();
        // Quitting the looper ends the worker thread and drops any messages still queued.
        looper.quit();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId){
        super.onStartCommand(intent, flags, startId);

        // Only the first start of this instance posts work; later starts are ignored until
        // stopSelf destroys it, after which a new start runs a fresh pass.
        if ( ! started ) {
            started = true;

            Message msg = handler.obtainMessage();
            msg.arg1 = startId;

            handler.sendMessage( msg );
        }

        // START_STICKY asks the system to recreate the service if its process is killed.
        return START_STICKY;
    }

    /**========================================================================================
     * Service Handler
     * ======================================================================================*/
    private final class ServiceHandler extends Handler {

        // Ctor
        public ServiceHandler(Looper looper){ super( looper ); }

        @Override
        public void handleMessage( Message msg ){
            super.handleMessage( msg );

            // All data is reloaded from the database on each pass, overwriting the fields.
            PomodoroDatabase db = new PomodoroDatabase( getApplicationContext() );

            pomodoros = db.getPomodoros();
            earnedIds = db.getAchievementIds();

            /*=====================================================
             * NOTES
             * ===================================================*/

            long earliest = System.currentTimeMillis();
            ArrayList<Note> notes = db.getNotes();

            // notesSinceTime is in seconds and converted to milliseconds; the loop below can only
            // lower this floor to the oldest parseable note date.
            earliest = MyApplication.notesSinceTime * 1000L;

            // Strict parsing makes malformed note dates, such as a month of 13, throw
            // ParseException instead of rolling over.
            MyApplication.dayKeyFormat.setLenient( false );

            // These totals live on MyApplication and persist between passes, so they are reset
            // before counting.
            MyApplication.charsTotal = 0;
            MyApplication.notesTotal = 0;

            for ( Note note : notes ) {

                // Don't count empty notes
                if ( note.getNoteText() == null || note.getNoteText().isEmpty() )
                    continue;

                // Get date as millisecond timestamp
                try {
                    Date date = MyApplication.dayKeyFormat.parse( note.getDateTime() );

                    if ( date != null && date.getTime() < earliest )
                        earliest = date.getTime();

                } catch ( ParseException e ) {
                    // A bad date only skips the earliest check; the note is still counted below.
                    DebugLog.log( "Bad dateTime in note" );
                }

                // Count this note's text
                MyApplication.notesTotal++;
                MyApplication.charsTotal += note.getNoteText().length();
            }

            // DAYS STATS
            long todayStartMsec = MyApplication.startOfDayOf( System.currentTimeMillis() ) * 1000L;

            // Adding one day counts today in full; if earliest is yesterday at 00:00, the span is
            // 48 hours and statsDays becomes 2, while yesterday at 10:00 gives 38 hours,
            // truncating to 1.
            long mSecSinceEverything = todayStartMsec + 86400000L - earliest;

            MyApplication.statsDays = (int)  ( mSecSinceEverything / 86400000L );

            sessionSeconds = 0;
            weekSeconds = 0;
            flaggedSeconds = 0;
            nightSeconds = 0;
            int twoDaySeconds = 0;
            int voidedOrPartialCount = 0;
            int pomosCounted = 0;
            int pomosPastMidnight = 0;
            boolean workBeyondMidnight = false;

            // Current calendar
            Calendar cal;

            // Time of today and every day behind
            long[] daysAgoTimestamps = new long[7];
            // Slot 0 is today's start in seconds, and each later slot steps one calendar day back
            // through Calendar, so days with a daylight-saving change keep their real length.
            long todaySeconds = MyApplication.getTodayStartSeconds();
            daysAgoTimestamps[0] = todaySeconds;

            // Get what time to check for weekly
            int[] secondsIn7Days = new int[7];

            cal = Calendar.getInstance( Locale.getDefault() );
            cal.setTimeInMillis(daysAgoTimestamps[0] * 1000L);

            for (int a = 1; a < 7; ++a) {
                cal.add(Calendar.DAY_OF_MONTH, -1);
                daysAgoTimestamps[a] = cal.getTimeInMillis() / 1000;
            }

            // Find oldest time
            long oldestSeconds = System.currentTimeMillis()/1000;

            // Get current hour
            Calendar calDate = Calendar.getInstance(Locale.getDefault());
            calDate.setTimeInMillis(System.currentTimeMillis());
            int currentHour = calDate.get(Calendar.HOUR_OF_DAY);

            for (Pomodoro pomodoro : pomodoros) {
                // Only finished work sessions count below
                if (pomodoro.getType() != Pomodoro.TYPE_POMODORO || pomodoro.getResultCode() != Pomodoro.RESULT_COMPLETED) {
                    if (!earnedIds.contains(7)
                        && pomodoro.getType() == Pomodoro.TYPE_POMODORO
                        && (pomodoro.getResultCode() == Pomodoro.RESULT_PARTIAL || pomodoro.getResultCode() == Pomodoro.RESULT_VOIDED)) {

                        ++voidedOrPartialCount;
                        // The tenth partial or voided work session awards id 7.
                        if (voidedOrPartialCount >= 10) {
                            MyApplication.instance.awardAchievement(7);
                            earnedIds.add(7);
                        }
                    }
                    workBeyondMidnight = false;
                    continue;
                }

                ++pomosCounted;

                // Find oldest time
                if (oldestSeconds > pomodoro.getTimeStarted())
                    oldestSeconds = pomodoro.getTimeStarted();

                lastDatetime = pomodoro.getDatetime();

                // Night owl
                if ( (currentHour >= 5 && currentHour < 10)
                    && !earnedIds.contains(27) ) {

                    // MOTD is in minutes of the day, and only the overlap with 04:00 to 09:00
                    // counts; MOTD 480 with a 1500-second duration gives a=480 and b=505, adding
                    // 25 minutes, or 1500 seconds.
                    if ( pomodoro.getMOTD() + pomodoro.getDuration()/60 > (60 * 4)
                        && pomodoro.getMOTD() < (60*9)) {

                        int a = Math.max(pomodoro.getMOTD(), (60 * 4));
                        int b = Math.min((60 * 9), (pomodoro.getMOTD() + pomodoro.getDuration()/60));

                        nightSeconds += Math.max(0, (b-a)*60);
                    }

                    // 72000 seconds is 20 hours of such time.
                    if (nightSeconds >= 72000) {
                        MyApplication.instance.awardAchievement(27);
                        earnedIds.add(27);
                    }
                }

                // Quality work
                if ((pomodoro.getFlags() & 0x100) == 0x100)
                    flaggedSeconds += pomodoro.getDuration();

                // Enough?
                if ( 72000 <= flaggedSeconds )
                    if ( ! earnedIds.contains(5) ) {
                        MyApplication.instance.awardAchievement(5);
                        earnedIds.add(5);
                    }

                // work beyond midnight
                workBeyondMidnight = false;
                // A pomodoro crosses midnight when the minutes left in its day are fewer than its
                // length; MOTD 1430 with 25 minutes gives 10 < 25.
                if ( ! earnedIds.contains(14)
                        && 1440 - pomodoro.getMOTD() < pomodoro.getDuration()/60 ) {
                    workBeyondMidnight = true;
					
					if (MyApplication.debugBuild)
						Log.d("spa", "through midnight because motd was " + String.valueOf(pomodoro.getMOTD())
							+ " and duration was " + String.valueOf(pomodoro.getDuration()/60));

                    ++pomosPastMidnight;
                }

                // The first slot whose start precedes the pomodoro's start receives its duration,
                // so slot 0 collects today and slot 6 collects six days ago.
                if ( pomodoro.getTimeStarted() >= daysAgoTimestamps[6] )
                    for (int a = 0; a < 7; ++a)
                        if ( pomodoro.getTimeStarted() > daysAgoTimestamps[a] ) {
                            secondsIn7Days[a] += pomodoro.getDuration();
                            break;
                        }

                // Sums everything started since yesterday's start, a window of up to 48 hours.
                if ( pomodoro.getTimeStarted() >= daysAgoTimestamps[1] )
                    twoDaySeconds += pomodoro.getDuration();

                // add to appropriate counter
                if ( pomodoro.getTimeStarted() >= todaySeconds
                    && pomodoro.getTimeStarted() < ( System.currentTimeMillis()/1000 ) )
                    weekSeconds += pomodoro.getDuration();

                // A new datetime string starts a new session; ids 3 and 4 need 2 and 4 hours in
                // one session.
                if ( ! lastDatetime.equals(previousDatetime) ) {
                    previousDatetime = lastDatetime;
                    sessionSeconds = 0;
                }

                sessionSeconds += pomodoro.getDuration();

                if ( ! earnedIds.contains(3) ) {
                    if ( sessionSeconds >= 7200 ) {
                        MyApplication.instance.awardAchievement(3);
                        earnedIds.add(3);
                    }
                }

                if ( ! earnedIds.contains(4) ) {
                    if ( sessionSeconds >= 14400 ) {
                        MyApplication.instance.awardAchievement(4);
                        earnedIds.add(4);
                    }
                }

                if ( MyApplication.proUnlocked ) {

                    // WEEK STATS
                    if (!earnedIds.contains(8)) {
                        if (weekSeconds >= 21600) {
                            MyApplication.instance.awardAchievement(8);
                            earnedIds.add(8);
                        }
                    }

                    // WEEK STATS
                    if (!earnedIds.contains(9)) {
                        if (weekSeconds >= 28800) {
                            MyApplication.instance.awardAchievement(9);
                            earnedIds.add(9);
                        }
                    }
                }

                // next pomodoro
            }

            // 24 hours of work since the start of yesterday earns id 29, only with pro unlocked
            // and outside debug mode.
            if ( twoDaySeconds >= 24 * 3600
                && ! earnedIds.contains(29)
                && ! MyApplication.debugMode
                && MyApplication.proUnlocked
                ) {
                if ( MyApplication.debugMode ) {
                    String debugText = "\n\n" + "THE CRUNCH! secondsIn48Hours=" + twoDaySeconds
                        + " / daysAgoTimestamps=" + daysAgoTimestamps[1] + " (" + MyApplication.timestampFormat.format(daysAgoTimestamps[1] * 1000L) + ")"
                        + " / currentTimeMillis=" + System.currentTimeMillis() + " (" + MyApplication.timestampFormat.format(System.currentTimeMillis()) + ")"
                        + "\n\n";
                    MyApplication.instance.showDebugNotification("Earned The Crunch", "Go to about to see what it is");
                    MyApplication.debugLog += debugText;
                }
                else {
                    MyApplication.instance.awardAchievement(29);
                    earnedIds.add(29);
                }
            }

            // Day flags are persisted, so each event is logged at most once per flag: after 48
            // hours of history, 24 hours and 7 days, measured from the oldest completed pomodoro;
            // with none, oldestSeconds stays at now.
            if ( ! MyApplication.screenStatsShownToday
                && MyApplication.allowedAnalytics
                && ( System.currentTimeMillis() / 1000 - oldestSeconds ) > 60*60*48 ) {
                MyApplication.screenStatsShownToday = true;
                MyApplication.instance.putBooleanPref(MyApplication.screenReportTodayKey, MyApplication.screenStatsShownToday, false);

                MyApplication.instance.logAnalyticsEvent(8);
            }
            if ( ! MyApplication.projectsStatsShownToday
                && MyApplication.allowedAnalytics
                && ( System.currentTimeMillis() / 1000 - oldestSeconds ) > 60*60*24 ) {
                MyApplication.projectsStatsShownToday = true;
                MyApplication.instance.putBooleanPref(MyApplication.projectsStatsTodayKey, MyApplication.projectsStatsShownToday, false);

                MyApplication.instance.logAnalyticsEvent(7);
            }
            if ( ! MyApplication.notesStatsShownToday
                && MyApplication.allowedAnalytics
                && ( System.currentTimeMillis() / 1000 - oldestSeconds ) > 60*60*24*7 ) {
                MyApplication.notesStatsShownToday = true;
                MyApplication.instance.putBooleanPref(MyApplication.notesStatsTodayKey, MyApplication.notesStatsShownToday, false);

                MyApplication.instance.logAnalyticsEvent(6);
            }

            // Completed work sessions counted: 10 earns id 20, while 128 and 1000 earn ids 21 and
            // 22 with pro.
            if ( ! earnedIds.contains(20) ) {
                if ( pomosCounted >= 10 ) {
                    MyApplication.instance.awardAchievement(20);
                    earnedIds.add(20);
                }
            }

            if ( MyApplication.proUnlocked ) {
                if (!earnedIds.contains(21)) {
                    if (pomosCounted >= 128) {
                        MyApplication.instance.awardAchievement(21);
                        earnedIds.add(21);
                    }
                }

                if (!earnedIds.contains(22)) {
                    if (pomosCounted >= 1000) {
                        MyApplication.instance.awardAchievement(22);
                        earnedIds.add(22);
                    }
                }

                // -------------------- Work beyond midnight
                if ( pomosPastMidnight >= 5 && workBeyondMidnight)
                    MyApplication.instance.awardAchievement(14);

                // -------------------- Weekly cycle
                if ( ! earnedIds.contains(13) ) {
                    // Each of the last 7 days, today included, must hold at least 2 hours.
                    boolean isDone = true;

                    for (int a = 0; a < 7; ++a) {
                        if ( secondsIn7Days[a] < (2 * 3600) ) {
                            isDone = false;
                        }
                    }

                    if ( isDone )
                        MyApplication.instance.awardAchievement(13);
                }

                // -------------------- Many projects flow
                workUnits = db.getWorkUnitsSince( MyApplication.getTodayStartSeconds() );
                SparseIntArray secondsWorkedOnProject = new SparseIntArray();

                for ( WorkUnit workUnit : workUnits ) {
                    secondsWorkedOnProject.put(
                            workUnit.getProjectID(),
                            secondsWorkedOnProject.get(workUnit.getProjectID(), 0) + workUnit.getDuration() );
                }

                int projectsOverOneHour = 0;
                // More than two projects must exceed one hour; three projects at 61 minutes each
                // earn id 12.
                if ( secondsWorkedOnProject.size() > 2 ) {
                    for ( int i = 0; i < secondsWorkedOnProject.size(); ++i ) {
                        if ( secondsWorkedOnProject.valueAt(i) > (60 * 60) )
                            ++projectsOverOneHour;
                    }
                }

                if ( projectsOverOneHour > 2 ) {
                    MyApplication.instance.awardAchievement(12);
                }
                // ----------------------------------------
            }

            // Ends the service after its single pass, which triggers onDestroy and quits the
            // looper.
            stopSelf();
        }
    }
}
