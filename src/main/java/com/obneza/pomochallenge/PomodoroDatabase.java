/*
 * Stores the app's pomodoros, work units, projects (the tasks table), achievements, notes and a
 * misc table in one SQLite database. It creates these tables at schema version 9 and migrates
 * older stores forward in onUpgrade. Almost every method opens its own handle through
 * getReadableDatabase or getWritableDatabase and closes it before returning, so callers never hold
 * a connection between calls; rehourPomodoros and resetState are the exceptions. Rows are read
 * back by column position, so the DDL strings fix the layout that every reader depends on.
 * restoreBackup wipes the tables and refills them from a BackupDataObject, then rewrites
 * preferences through resetState, and several writers refresh MyApplication's cached totals
 * afterwards.
 */
package com.obneza.pomochallenge;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabaseLockedException;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import java.util.ArrayList;

/**
 * Runs onCreate for a database that does not exist yet and onUpgrade for one stored at a lower
 * version than the one passed to super.
 */
public class PomodoroDatabase extends SQLiteOpenHelper {

	/**
	 * Each DDL string uses IF NOT EXISTS so onCreate, onUpgrade, restoreBackup and resetTables can
	 * all reuse it. Readers use SELECT * with positional getters, e.g. index 8 is hour here, so a
	 * new column must go at the end or every reader's indices shift.
	 */
	private String pomodorosTableSql = "CREATE TABLE IF NOT EXISTS pomodoros (id INTEGER PRIMARY KEY, type INTEGER, timestarted INTEGER, duration INTEGER, resultcode INTEGER, flags INTEGER, datetime STRING, misc STRING, hour INT)";
	private String notesTableSql = "CREATE TABLE IF NOT EXISTS notes (datetime STRING PRIMARY KEY, notetext TEXT, type INTEGER, last_activity INTEGER, misc STRING )";
	private String achievementsTableSql = "CREATE TABLE IF NOT EXISTS achievements (id INTEGER PRIMARY KEY, timeearned INTEGER, notified INTEGER)";
	/**
	 * Holds the projects. Columns 0..9 are read by position in getProjects and getProject, and
	 * addProject may supply its own id instead of the AUTOINCREMENT one.
	 */
	private String tasksTableSql = "CREATE TABLE IF NOT EXISTS tasks (id INTEGER PRIMARY KEY AUTOINCREMENT, name STRING, timestarted INTEGER, duration INTEGER, status INTEGER, parent_id INTEGER, last_activity INTEGER, work_unit_length INTEGER, long_break_length INTEGER, short_break_length INTEGER)";
	/**
	 * The hour column at index 7 is filled from and read back into WorkUnit's MOTD value.
	 */
	private String workUnitsTableSql = "CREATE TABLE IF NOT EXISTS work_units (id INTEGER PRIMARY KEY AUTOINCREMENT, timestarted INTEGER, duration INTEGER, project_id INTEGER, flags INTEGER, datetime STRING, misc STRING, hour INT)";
	/**
	 * Only onCreate creates this table; neither restoreBackup nor resetTables drops or recreates
	 * it.
	 */
	private String miscTableSql = "CREATE TABLE IF NOT EXISTS misc (id INTEGER PRIMARY KEY, key STRING, value_string STRING, value_int INT)";
	/**
	 * Static, so it is shared by every instance in the process: once one onUpgrade has run, later
	 * onUpgrade calls in the same process skip all steps.
	 */
	private static boolean upgraded = false;

	public PomodoroDatabase(Context c) {
		// The version number drives onUpgrade: a stored database below 9 is migrated with its old
		// version passed as oldVersion.
		super(c, "tbl001", null, 9);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// A fresh database gets all six tables in their latest layout, so none of the migration
		// steps are needed for it.
		db.execSQL(pomodorosTableSql);
		db.execSQL(achievementsTableSql);
		db.execSQL(tasksTableSql);
		db.execSQL(workUnitsTableSql);
		db.execSQL(miscTableSql);
		db.execSQL(notesTableSql);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// run the upgrade only once per process
		if (!upgraded) {
			upgraded = true;
			// Each block is guarded by a version range so a jump runs every needed step in order.
			// For example, oldVersion 4 to 9 skips the first two blocks and then adds parent_id,
			// last_activity, work_units, work_unit_length, and finally notes plus the two
			// break-length columns.
			if (oldVersion == 1 && newVersion >= 2) {
				db.execSQL("ALTER TABLE pomodoros ADD COLUMN hour INT DEFAULT 0");
				Log.d("pc_db_upgrade", "About to hour all pomodoros: Hope the update went well...");
				// Uses the db handle handed to onUpgrade rather than opening another, and fills
				// the newly added hour column for every existing pomodoro.
				rehourPomodoros(db);
			}
			// Stores at version 2 or 3 already have the hour column, so only the values are
			// recomputed.
			if ((oldVersion == 2 || oldVersion == 3) && newVersion > 3) {
				rehourPomodoros(db);
			}
			if (newVersion >= 5 && oldVersion < 5) {
				db.execSQL("ALTER TABLE tasks ADD COLUMN parent_id INT DEFAULT 0");
			}
			if (newVersion >= 6 && oldVersion < 6) {
				db.execSQL("ALTER TABLE tasks ADD COLUMN last_activity INT DEFAULT 0");
			}
			if (newVersion >= 7 && oldVersion < 7) {
				// Creates work_units with its full current layout; IF NOT EXISTS makes this
				// harmless if the table is already there.
				db.execSQL(workUnitsTableSql);
			}
			if (newVersion >= 8 && oldVersion < 8) {
				db.execSQL("ALTER TABLE tasks ADD COLUMN work_unit_length INT DEFAULT 0");
			}
			if (newVersion >= 9 && oldVersion < 9) {
				db.execSQL(notesTableSql);
				// These two columns are appended after work_unit_length, which gives the 10-column
				// tasks layout that getProjects and getProject expect.
				db.execSQL("ALTER TABLE tasks ADD COLUMN long_break_length INT DEFAULT 0");
				db.execSQL("ALTER TABLE tasks ADD COLUMN short_break_length INT DEFAULT 0");
			}
		}
	}
	
	/**
	 * Inserts an achievement with an explicit earned time and notified state, and is used by
	 * restoreBackup to bring back saved state. Because id is the primary key, inserting an id that
	 * already exists makes insertOrThrow throw, and the method then returns false. The handle is
	 * closed in the finally block on both paths.
	 */
	public boolean addAchievementWithState(Integer achId, long time, int notified) {
		SQLiteDatabase db;
		db = getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("id", achId);
		values.put("timeearned", time);
		values.put("notified", notified);
		try {
			db.insertOrThrow("achievements", null, values);
			return true;
		} catch (android.database.SQLException e) {
			// presumably PK error
			return false;
		} finally {
			db.close();
		}
	}
	
	/**
	 * Returns 6 when every record was written and 7 when any insert failed; the run does not stop
	 * at a failure. The steps are: drop and recreate five tables (misc is kept), batch-insert
	 * pomodoros, notes and work units in transactions, close the handle, then add achievements and
	 * projects through methods that open their own handles, and finally rewrite preferences.
	 */
	int restoreBackup(BackupDataObject restore) {
		// 7 when any record failed to be restored
		int ret = 6;
		SQLiteDatabase db = getWritableDatabase();

		// reset all data
		db.execSQL("DROP TABLE IF EXISTS pomodoros");
		db.execSQL("DROP TABLE IF EXISTS achievements");
		db.execSQL("DROP TABLE IF EXISTS tasks");
		db.execSQL("DROP TABLE IF EXISTS work_units");
		db.execSQL("DROP TABLE IF EXISTS notes");
		// The tables are recreated empty right after the drops, so the inserts below always go
		// into the current layout.
		db.execSQL(pomodorosTableSql);
		db.execSQL(achievementsTableSql);
		db.execSQL(tasksTableSql);
		db.execSQL(workUnitsTableSql);
		db.execSQL(notesTableSql);

		// restore pomodoros
		db.beginTransactionNonExclusive();
		// The id is bound as null, so SQLite gives each restored pomodoro a new id instead of the
		// one in the backup.
		SQLiteStatement newpomodoros = db
				.compileStatement(
						"INSERT INTO pomodoros " +
								"(id,type,timestarted,duration,resultcode,flags,datetime,misc,hour)" +
								" VALUES (null,?,?,?,?,?,?,?,?)");
		for (Pomodoro p : restore.pomodoros) {
			// Flags and hour are recomputed from the start time instead of taken from the backup:
			// index 0 is bound as flags and index 1 as hour below.
			int[] flagAndHour = MyApplication.computeWeekFlags(p.getTimeStarted());

			// An empty datetime, or one containing a dot, is replaced by the day key for the start
			// time; the start is in seconds, so it is multiplied by 1000 to get milliseconds for
			// the formatter.
			if (p.getDatetime().equalsIgnoreCase("") || p.getDatetime().contains("."))
				p.setDatetime(MyApplication.dayKeyFormat.format(p.getTimeStarted() * 1000L));

			newpomodoros.bindLong(1, p.getType());
			newpomodoros.bindLong(2, p.getTimeStarted());
			newpomodoros.bindLong(3, p.getDuration());
			newpomodoros.bindLong(4, p.getResultCode());
			newpomodoros.bindLong(5, flagAndHour[0]);
			newpomodoros.bindString(6, p.getDatetime());
			newpomodoros.bindString(7, "");
			newpomodoros.bindLong(8, flagAndHour[1]);

			try {
				newpomodoros.execute();
			} catch (SQLException e) {
				Log.d("pc_backups", "Pomodoro insert not executed");
				ret = 7;
			}
			// Clears the bound values so nothing carries over into the next row.
			newpomodoros.clearBindings();
		}
		db.setTransactionSuccessful();
		db.endTransaction();

		// restore notes
		if (restore.notes != null && restore.notes.size() > 0) {
			db.beginTransactionNonExclusive();
			SQLiteStatement newnotes = db.compileStatement("INSERT INTO notes (datetime,notetext,type,last_activity,misc)" +
							" VALUES (?,?,?,?,?)");
			// Once any note has been reformatted this stays true for the rest of the loop, so from
			// then on a failed note insert no longer sets the result to 7.
			boolean notesDateReformatted = false;
			for (Note n : restore.notes) {
				// reformat old-style dates
				if (n.getDateTime().contains(".")) {
					// When reformatDate returns null, the note is inserted with its original
					// dotted date.
					String result = MyApplication.reformatDate(n.getDateTime());
					if (result != null) {
						n.setDateTime(result);
						notesDateReformatted = true;
					}
				}
				newnotes.bindString(1, n.getDateTime());
				newnotes.bindString(2, n.getNoteText());
				newnotes.bindLong(3, n.getType());
				newnotes.bindLong(4, n.getLastActivity());
				newnotes.bindString(5, n.getMisc());

				try {
					newnotes.execute();
				} catch (SQLException e) {
					Log.d("pc_backups", "Notes insert not executed");
					if (notesDateReformatted == false) {
						ret = 7;
					}
				}
				newnotes.clearBindings();
			}
			db.setTransactionSuccessful();
			db.endTransaction();
		}

		// restore work units
		db.beginTransactionNonExclusive();
		SQLiteStatement newunits = db
				.compileStatement("INSERT INTO work_units (id,timestarted,duration,project_id,flags,datetime,misc,hour) VALUES (?,?,?,?,?,?,?,?)");
		if (restore.workUnits != null) {
			for (WorkUnit u : restore.workUnits) {
				if (u.getDatetime().equalsIgnoreCase("")
						|| u.getDatetime().contains("."))
					u.setDatetime(MyApplication.dayKeyFormat.format(u.getTimeStarted() * 1000L));
				// Binding a null id lets AUTOINCREMENT assign new ids, while project_id is copied
				// unchanged from the backup.
				newunits.bindNull(1);
				newunits.bindLong(2, u.getTimeStarted());
				newunits.bindLong(3, u.getDuration());
				newunits.bindLong(4, u.getProjectID());
				newunits.bindLong(5, u.getFlags());
				newunits.bindString(6, u.getDatetime());
				newunits.bindString(7, "");
				// WorkUnit's MOTD value is stored in the hour column.
				newunits.bindLong(8, u.getMOTD());

				try {
					newunits.execute();
				} catch (SQLException e) {
					Log.d("pc_backups",
							"Error when inserting work unit "
									+ e.getLocalizedMessage());
					ret = 7;
				}
				newunits.clearBindings();
			}
		}
		db.setTransactionSuccessful();
		db.endTransaction();
		// The handle is closed before the achievement and project loops because
		// addAchievementWithState and addProject each open and close their own.
		db.close();

		// restore achievements
		for (DBAchievement a : restore.achievements) {
			if (!addAchievementWithState(a.getId(), a.getTimeEarned(), a.isNotified()))
				ret = 7;
		}

		// restore projects
		if (restore.projects != null && restore.projects.size() == 0 && MyApplication.debugBuild)
			Log.d("pc_backups", "projects array is empty!");
		if (restore.projects != null) {
			for (Project p : restore.projects) {
				// addProject writes the backup's project id whenever it is not -1, so the
				// project_id values already restored into work_units can point at these rows. A
				// return of -1 means the insert failed.
				if (addProject(p) == -1) {
					ret = 7;
				}
			}
		}

		// restore preferences
		MyApplication.instance.putIntPref("current-rank", restore.rank, false);
		MyApplication.instance.putIntPref("highest-rank-ever", restore.highestRank, false);

		// set "free restriction" here
		if (restore.version > 94) {
			if (restore.projects != null && restore.projects.size() > 3) {
				MyApplication.instance.putBooleanPref(MyApplication.freeRestrictionKey, false, false);
				MyApplication.restrictedFreeMode = false;
				MyApplication.updateProjectLimit();
			}
		} else {
			// backup version is 94 or older: set restriction off
			MyApplication.instance.putBooleanPref(MyApplication.freeRestrictionKey, false, false);
			MyApplication.restrictedFreeMode = false;
			MyApplication.updateProjectLimit();
		}
		
		// reset the state of the program; the backup's demotion time then replaces the one it set
		resetState();
		// A backup value of zero or below falls back to the current time in seconds.
		MyApplication.instance.lastDemotion = restore.lastDemotion <= 0 ? (System.currentTimeMillis() / 1000L)
				: restore.lastDemotion;
		MyApplication.instance.putLongPref("last_demotion", MyApplication.instance.lastDemotion, false);

		return ret;
	}

	/**
	 * Works only on preferences and MyApplication.instance fields and opens no handle itself. It
	 * zeroes the since-long-break counter, stamps last_demotion with the current time in seconds,
	 * and switches back to the default project with -1 stored as the active one. The refresh calls
	 * run last so that the cached totals and project list are reloaded after those changes.
	 */
	static void resetState() {
		// reset all state data
		MyApplication.instance.putIntPref("since-long-break", 0, false);
		MyApplication.instance.lastDemotion = (System.currentTimeMillis() / 1000L);
		MyApplication.instance.putLongPref("last_demotion", MyApplication.instance.lastDemotion, false);
		MyApplication.instance.currentProject = MyApplication.instance.defaultProject;
		MyApplication.instance.putIntPref("current_active_project", -1, true);
		MyApplication.instance.refreshTodayPomodoros();
		MyApplication.instance.refreshSevenDayAverage();
		MyApplication.instance.reloadProjects();
	}

	/**
	 * Adds up the durations of rows with resultcode 1 and type 0 whose timestarted lies in the
	 * closed range from..until, since the upper bound is until+1. For example, from=100 and
	 * until=200 matches 100 through 200. If no rows match, SUM yields NULL, which getInt reads as
	 * 0. The method returns -1 only when the database is locked.
	 */
	int sumDurationBetween(Long from, Long until) {
		int ret = -1;
		Cursor cursor;
		// sum duration of all pomodoro between from and until
		String query = "SELECT SUM(duration) as timesTally "
				+ "FROM pomodoros " 
				+ "WHERE timestarted>=" + from + " and timestarted<" + (until + 1) + " "
						+ "and resultcode=1 and type=0";
		SQLiteDatabase db;
		try {
			db = getReadableDatabase();
			cursor = db.rawQuery(query, null);
			if (cursor != null) {
				cursor.moveToFirst();
				ret = cursor.getInt(0);
				cursor.close();
			}
			db.close();
		} catch (SQLiteDatabaseLockedException e) {
			// database busy: keep the default
		}
		return ret;
	}

	/**
	 * Unlike sumDurationBetween, the range here is half-open: timestarted equal to until is not
	 * counted. The count comes from the cursor's row count, and -1 is returned when the database
	 * is locked.
	 */
	public int countPomodorosBetween(Long from, Long until) {
		int ret = -1;
		Cursor cursor;
		long s = System.currentTimeMillis();
		// count all completed pomodoros between from and until
		String query = "SELECT * FROM pomodoros WHERE timestarted>=" + from + " and timestarted<" + until + " "
						+ "and resultcode=1 and type=0";
		SQLiteDatabase db;
		try {
			db = getReadableDatabase();
			cursor = db.rawQuery(query, null);
			ret = cursor.getCount();
			cursor.close();
			db.close();
		} catch (SQLiteDatabaseLockedException e) {
			// database busy: keep the default
		}
		long e = System.currentTimeMillis();
		return ret;
	}

	/**
	 * The earned time is System.currentTimeMillis, so it is in milliseconds, and notified starts
	 * at 0 so that getUnnotifiedAchievementId will return this id. The method returns false when
	 * the database is locked or the id already exists.
	 */
	public boolean addAchievement(Integer achId) {
		Long time = System.currentTimeMillis();
		SQLiteDatabase db;
		try { 
		db = getWritableDatabase();
		} catch (SQLiteDatabaseLockedException e) {
			return false;
		} 
		ContentValues values = new ContentValues();
		values.put("id", achId);
		values.put("timeearned", time);
		values.put("notified", 0);
		try {
			db.insertOrThrow("achievements", null, values);
			return true;
		} catch (android.database.SQLException e) {
			// presumably PK error
			return false;
		} finally {
			db.close();
		}
	}
	
	public void markAllAchievementsUnnotified() {
		ContentValues values = new ContentValues();
		values.put("notified", 0);	
		SQLiteDatabase db = getWritableDatabase();
		// The where clause "1" matches every row, so all achievements are reset to 0.
		db.update("achievements", values, "1", null);
		db.close();
	}
	
	public ArrayList<Integer> getAchievementIds() {
		ArrayList<Integer> ret = new ArrayList<Integer>();
		SQLiteDatabase readableDB = getReadableDatabase();
		// There is no ORDER BY, so the ids come back in whatever order SQLite returns them.
		Cursor cursor = readableDB.rawQuery("SELECT id FROM achievements", null);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				int achId = cursor.getInt(0);
				ret.add(achId);
			}
		}
		cursor.close();
		readableDB.close();
		return ret;
	}
	
	public ArrayList<DBAchievement> getAchievements() {
		// sorted by date
		ArrayList<DBAchievement> ret = new ArrayList<DBAchievement>();
		SQLiteDatabase readableDB = getReadableDatabase();
		Cursor cursor = readableDB.rawQuery("SELECT * FROM achievements ORDER BY timeearned ASC", null);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				// Reads by position: id, then timeearned as a long, then notified.
				ret.add(new DBAchievement(cursor.getInt(0), cursor.getLong(1), cursor.getInt(2)));
			}
		}
		cursor.close();
		readableDB.close();
		return ret;
	}

	/**
	 * Returns the lowest id whose notified flag is 0, or -1 when there is none or the database is
	 * locked; markAchievementNotified then sets the flag so the next call moves on to another id.
	 */
	public Integer getUnnotifiedAchievementId() {
		Integer ret = -1;
		SQLiteDatabase db;
		try {
			db = getReadableDatabase();
			Cursor cursor = db.rawQuery("SELECT id FROM achievements WHERE notified=0 ORDER BY id ASC LIMIT 1", null);
			if (Integer.valueOf(cursor.getCount()) > 0) {
				cursor.moveToFirst();
				ret = cursor.getInt(0);
			}
			cursor.close();
			db.close();
		} catch (SQLiteDatabaseLockedException e) {
			// database busy: keep the default
		}
		return ret;
	}

	/**
	 * Returns 0 when no achievement has this id.
	 */
	public long getAchievementTime(Integer id) {
		long ret = 0;
		String query = "SELECT timeearned FROM achievements WHERE id=" + id;
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.rawQuery(query, null);
		if (Integer.valueOf(cursor.getCount()) > 0) {
			cursor.moveToFirst();
			ret = cursor.getLong(0);
		}
		cursor.close();
		db.close();
		return ret;
	}
	
	public void markAchievementNotified(Integer id) {
		ContentValues values = new ContentValues();
		values.put("notified", 1);	
		SQLiteDatabase db = getWritableDatabase();
		db.update("achievements", values, "id=" + id, null);
		db.close();
	}

	public int countAchievements() {
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.rawQuery("SELECT * FROM achievements", null);
		Integer ret = cursor.getCount();
		cursor.close();
		db.close();
		return ret;
	}

/**
 * Returns the start time of the latest completed pomodoro (resultcode 1, type 0), or -1 when there
 * is none.
 */
public long getLastPomodoroTime() {
		SQLiteDatabase readableDB = getReadableDatabase();
		Cursor cursor = readableDB.rawQuery("SELECT timestarted FROM pomodoros WHERE resultcode=1 AND type=0 ORDER BY timestarted DESC LIMIT 1", null);
		long ret = -1;
		if (Integer.valueOf(cursor.getCount()) > 0) {
			cursor.moveToFirst();
			ret = cursor.getLong(0);
		}
		cursor.close();
		readableDB.close();
		return ret;
	}

	/**
	 * Picks the type-0 row with the highest id, whatever its result code, and sets its result code
	 * to RESULT_VOIDED. That removes it from the resultcode=1 queries above, so the cached totals
	 * are refreshed afterwards. An id of 0 means no row was found, and nothing is updated.
	 */
	public void cancelLastPomodoro() {
		SQLiteDatabase readableDB = getReadableDatabase();

		Cursor cursor = readableDB.rawQuery(
				"SELECT id FROM pomodoros where type=0 ORDER BY id DESC LIMIT 1",
				null);
		long id = 0;
		if (cursor != null && cursor.moveToFirst()) {
			id = cursor.getLong(0);
		}
		if (cursor != null) cursor.close();
		if (id > 0) {
			ContentValues values = new ContentValues();
			values.put("resultcode", Pomodoro.RESULT_VOIDED);
			readableDB.update("pomodoros", values, "id=" + id, null);
		}
		readableDB.close();
		MyApplication.instance.refreshTodayPomodoros();
		MyApplication.instance.refreshSevenDayAverage();
	}

	/**
	 * Removes the project row and every work unit linked to it; the pomodoros table is not
	 * touched.
	 */
	public void deleteProject(int projectId) {
		SQLiteDatabase db = getWritableDatabase();
		db.delete("tasks", "id=" + projectId, null);
		db.delete("work_units", "project_id=" + projectId, null);
		db.close();
	}

	/**
	 * Each true flag drops and recreates that table empty. For example, (true, false, false, true,
	 * false) empties pomodoros and work_units, keeps achievements and notes, and keeps the project
	 * rows but sets every duration to 0.
	 */
	public void resetTables(boolean pomodoros, boolean achievements, boolean projects, boolean workUnits, boolean notes) {
		SQLiteDatabase db = getWritableDatabase();
		if (pomodoros) {
			db.execSQL("DROP TABLE IF EXISTS pomodoros");
			db.execSQL(pomodorosTableSql);
		}
		if (achievements) {
			db.execSQL("DROP TABLE IF EXISTS achievements");
			db.execSQL(achievementsTableSql);
		}
		if (projects) {
			db.execSQL("DROP TABLE IF EXISTS tasks");
			db.execSQL(tasksTableSql);
		} else {
			// keep the projects but clear their tracked time
			db.execSQL("UPDATE tasks SET duration=0");
		}
		if (workUnits) {
			db.execSQL("DROP TABLE IF EXISTS work_units");
			db.execSQL(workUnitsTableSql);
		}
		if (notes) {
			db.execSQL("DROP TABLE IF EXISTS notes");
			db.execSQL(notesTableSql);
		}
		db.close();
	}

	void deletePomodoro(int id) {
		SQLiteDatabase db = getWritableDatabase();
		db.delete("pomodoros", "id=" + id, null);
		db.close();
	}

	void deleteWorkUnit(int id) {
		SQLiteDatabase db = getWritableDatabase();
		db.delete("work_units", "id=" + id, null);
		db.close();
	}

	ArrayList<Pomodoro> getPomodoros() {
		long s = System.currentTimeMillis();
		ArrayList<Pomodoro> ret = new ArrayList<Pomodoro>();
		SQLiteDatabase readableDB = getReadableDatabase();
		// Rows come back oldest first, and the nine columns are read by position in DDL order.
		Cursor cursor = readableDB.rawQuery("SELECT * FROM pomodoros ORDER BY timestarted ASC", null);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				int id = cursor.getInt(0);
				int type = cursor.getInt(1);
				long timeStarted = cursor.getLong(2);
				int duration = cursor.getInt(3);
				int resultCode = cursor.getInt(4);
				int flags = cursor.getInt(5);
				String datetime = cursor.getString(6);
				String misc = cursor.getString(7);
				int hour = cursor.getInt(8);
				ret.add(new Pomodoro(id, type, timeStarted, duration, resultCode, 
						flags, datetime, misc, hour));
			}
		}
		cursor.close();
		readableDB.close();
		long e = System.currentTimeMillis();
		return ret;
	}

	public ArrayList<Project> getProjects() {
		ArrayList<Project> ret = new ArrayList<Project>();
		String query = "SELECT * FROM tasks ORDER BY "
				+ (MyApplication.projectSorting.equals("name") ? "name COLLATE NOCASE ASC" : "last_activity DESC");
		SQLiteDatabase readableDB = getReadableDatabase();
		Cursor cursor = readableDB.rawQuery(query, null);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				// older table layouts lack the length columns
				if (cursor.getColumnCount() == 10) {
					ret.add(new Project(cursor.getInt(0), cursor.getString(1), cursor.getLong(2),
							cursor.getInt(3), cursor.getInt(4), cursor.getInt(5), cursor.getLong(6), cursor.getInt(7),
							cursor.getInt(8), cursor.getInt(9)));
					continue;
				}
				if (cursor.getColumnCount() == 8) {
					ret.add(new Project(cursor.getInt(0), cursor.getString(1), cursor.getLong(2),
							cursor.getInt(3), cursor.getInt(4), cursor.getInt(5), cursor.getLong(6), cursor.getInt(7),
							0, 0));
					continue;
				}
				ret.add(new Project(cursor.getInt(0), cursor.getString(1), cursor.getLong(2),
						cursor.getInt(3), cursor.getInt(4), cursor.getInt(5), cursor.getLong(6), 0, 0, 0));
			}
		}
		cursor.close();
		readableDB.close();
		return ret;
	}
	
	ArrayList<WorkUnit> getAllWorkUnits() {
		// earliest possible start time, so every work unit is included
		return getWorkUnitsSince(-2207520000L);
	}

	ArrayList<WorkUnit> getRecentWorkUnits(int limit) {
		ArrayList<WorkUnit> ret = new ArrayList<WorkUnit>();
		// Returns the newest work units first by id, at most limit rows.
		String query = "SELECT * FROM work_units ORDER BY id DESC LIMIT "
				+ String.valueOf(limit);
		SQLiteDatabase readableDB = getReadableDatabase();
		Cursor cursor = readableDB.rawQuery(query, null);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				int id = cursor.getInt(0);
				long timeStarted = cursor.getLong(1);
				int duration = cursor.getInt(2);
				int projectID = cursor.getInt(3);
				int flags = cursor.getInt(4);
				String dateTime = cursor.getString(5);
				String misc = cursor.getString(6);
				int hour = cursor.getInt(7);
				ret.add(new WorkUnit(id, timeStarted, duration, projectID,
						flags, dateTime, misc, hour));
			}
		}
		cursor.close();
		readableDB.close();
		return ret;
	}
	
	/**
	 * Stamps the note with the current time in seconds, then tries to update the row whose
	 * datetime key matches, changing only notetext and last_activity. If no row matched, it
	 * inserts a new one with type 0 and an empty misc. The method returns true only when an
	 * existing row was updated, so false means a new note was inserted. Any error from
	 * insertOrThrow propagates to the caller.
	 */
	boolean saveNote(Note note) {
		note.setLastActivity(System.currentTimeMillis() / 1000L);
		ContentValues values = new ContentValues();
		values.put("notetext", note.getNoteText());		
		values.put("last_activity", System.currentTimeMillis()/1000L);
		SQLiteDatabase db = getWritableDatabase();
		int affected = db.update("notes", values, "datetime=?", new String[] { String.valueOf(note.getDateTime()) });
		boolean ret = true;
		if (affected == 1)
			DebugLog.log("updated for " + note.getDateTime());
		else
			ret = false;
		if (affected == 0) {
			ContentValues newNoteValues = new ContentValues();
			newNoteValues.put("datetime", note.getDateTime());
			newNoteValues.put("notetext", note.getNoteText());
			newNoteValues.put("type", 0);
			newNoteValues.put("last_activity", note.getLastActivity());
			newNoteValues.put("misc", "");
			db.insertOrThrow("notes", null, newNoteValues);
			DebugLog.log("inserted for " + note.getDateTime());
		} 
		db.close();
		return ret;
	}

	/**
	 * Overwrites all three length columns of one project; no range check is made on the values.
	 */
	public void setProjectLengths(int projectId, int workUnitLength, int longBreakLength, int shortBreakLength) {
		ContentValues values = new ContentValues();
		values.put("work_unit_length", workUnitLength);
		values.put("long_break_length", longBreakLength);
		values.put("short_break_length", shortBreakLength);
		SQLiteDatabase db = getWritableDatabase();
		db.update("tasks", values, "id=" + projectId, null);
		db.close();
	}

	void setProjectLastActivity(int projectId, long lastActivity) {
		SQLiteDatabase db = getWritableDatabase();
		try {
			// Any SQLiteException is swallowed, so a failure leaves last_activity unchanged
			// without telling the caller.
			db.execSQL("UPDATE tasks SET last_activity=" + lastActivity + " WHERE id=" + projectId);
		} catch (SQLiteException e) {
			// ignored
		}
		db.close();
	}

	/**
	 * Returns true unless update throws; a projectId that matches no row still returns true.
	 */
	boolean renameProject(int projectId, String name) {
		ContentValues values = new ContentValues();
		values.put("name", name);
		SQLiteDatabase db = getWritableDatabase();
		boolean ret = false;
		try {
			db.update("tasks", values, "id=" + projectId, null);
			ret = true;
		} catch (Exception e) {
			// ignored
		}
		db.close();
		return ret;
	}

	public void setProjectParent(int projectId, int parentId) {
		ContentValues values = new ContentValues();
		values.put("parent_id", parentId);
		SQLiteDatabase db = getWritableDatabase();
		db.update("tasks", values, "id=" + projectId, null);
		db.close();
	}

	public void setProjectStatus(int projectId, int status) {
		ContentValues values = new ContentValues();
		values.put("status", status);
		SQLiteDatabase db = getWritableDatabase();
		db.update("tasks", values, "id=" + projectId, null);
		db.close();
	}

	/**
	 * Moves every work unit of one project to another; unlike moveWorkUnit, the duration totals in
	 * tasks are not adjusted here.
	 */
	public void reassignWorkUnits(int fromProject, int toProject) {
		ContentValues values = new ContentValues();
		values.put("project_id", toProject);
		SQLiteDatabase db = getWritableDatabase();
		db.update("work_units", values, "project_id=" + fromProject, null);
		db.close();
	}
	
	/**
	 * Reads every pomodoro into memory and closes the cursor before any update runs. Each one is
	 * then passed through MyApplication.stampPomodoro, and the resulting MOTD is written to that
	 * row's hour column; no other column changes. It uses the caller's handle and leaves it open.
	 */
	public void rehourPomodoros(SQLiteDatabase db) {
		ArrayList<Pomodoro> pomodoros = new ArrayList<Pomodoro>();
		Cursor cursor = db.rawQuery("SELECT * FROM pomodoros ORDER BY timestarted ASC", null);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				int id = cursor.getInt(0);
				int type = cursor.getInt(1);
				long timeStarted = cursor.getLong(2);
				int duration = cursor.getInt(3);
				int resultCode = cursor.getInt(4);
				int flags = cursor.getInt(5);
				String datetime = cursor.getString(6);
				String misc = cursor.getString(7);
				int hour = cursor.getInt(8);
				pomodoros.add(new Pomodoro(id, type, timeStarted, duration, resultCode, 
						flags, datetime, misc, hour));
			}
		}
		cursor.close();
		for (Pomodoro p : pomodoros) {
			int oldhour = p.getMOTD();
			p = MyApplication.stampPomodoro(p);
			// hour stamp the database, saving
			ContentValues values = new ContentValues();
			values.put("hour", p.getMOTD()); 
			int status = db.update("pomodoros", values, "id=" + p.getId(), null);
		}
	}
		
	/**
	 * datetime is the primary key, so at most one row matches; the method returns null when there
	 * is none.
	 */
	Note getNote(String datetime) {
		Note ret = null;
		SQLiteDatabase readableDB = getReadableDatabase();
		Cursor cursor = readableDB.rawQuery("SELECT * FROM notes WHERE datetime=?", new String[] { String.valueOf(datetime) });
		if (cursor != null) {
			if (cursor != null) {
				while (cursor.moveToNext()) {					
					String storedDatetime = cursor.getString(0);
					String notetext = cursor.getString(1);
					int type = cursor.getInt(2);
					long lastActivity = cursor.getLong(3);
					String misc = cursor.getString(4);
					ret = new Note(storedDatetime, notetext, type, lastActivity, misc);
				}
			}
			cursor.close();
		}
		readableDB.close();
		return ret;
	}
	
	ArrayList<Note> getNotes() {
		ArrayList<Note> ret = new ArrayList<Note>();
		SQLiteDatabase readableDB = getReadableDatabase();
		// datetime is a string column, so the sort is by text order of the day keys.
		Cursor cursor = readableDB.rawQuery("SELECT * FROM notes ORDER BY datetime ASC", null);
		if (cursor != null) {
			while (cursor.moveToNext()) {					
				String datetime = cursor.getString(0);
				String notetext = cursor.getString(1);
				int type = cursor.getInt(2);
				Long lastActivity = cursor.getLong(3);
				String misc = cursor.getString(4);
				ret.add(new Note(datetime, notetext, type, lastActivity, misc));
			}
		cursor.close();
		}
		readableDB.close();
		return ret;
	}
	
	ArrayList<WorkUnit> getWorkUnitsSince(long time) {
		ArrayList<WorkUnit> ret = new ArrayList<WorkUnit>();
		// The comparison is strictly greater than, so a unit that started exactly at the given
		// time is left out.
		String query = "SELECT * FROM work_units WHERE timestarted>" + String.valueOf(time);
		SQLiteDatabase readableDB = getReadableDatabase();
		Cursor cursor = readableDB.rawQuery(query, null);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				int id = cursor.getInt(0);
				long timeStarted = cursor.getLong(1);
				int duration = cursor.getInt(2);
				int projectID = cursor.getInt(3);
				int flags = cursor.getInt(4);
				String datetime = cursor.getString(5);
				String misc = cursor.getString(6);
				int hour = cursor.getInt(7);
				ret.add(new WorkUnit(id, timeStarted, duration, projectID, flags, datetime, misc, hour));
			}
		}
		cursor.close();
		readableDB.close();
		return ret;
	}

	/**
	 * Returns the project's work unit with the latest start time, or null when the project has
	 * none.
	 */
	WorkUnit getLastWorkUnit(int projectId) {
		WorkUnit ret = null;
		String query = "SELECT * FROM work_units WHERE project_id=" + projectId + " ORDER BY timestarted DESC LIMIT 1";
		SQLiteDatabase readableDB = getReadableDatabase();
		Cursor cursor = readableDB.rawQuery(query, null);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				ret = new WorkUnit(cursor.getInt(0), cursor.getLong(1), cursor.getInt(2), cursor.getInt(3),
						cursor.getInt(4), cursor.getString(5), cursor.getString(6), cursor.getInt(7));
			}
		}
		cursor.close();
		readableDB.close();
		return ret;
	}

	/**
	 * An empty or dotted datetime is first replaced by the day key for the start time. A duration
	 * of zero or below throws, and so does a start time of exactly 0 or -1; every other start
	 * value is accepted. id and misc are not set, so the row gets a new id and no misc value. The
	 * method returns false when insertOrThrow fails.
	 */
	public boolean addPomodoro(Pomodoro pd) {
        long start = System.currentTimeMillis();
		SQLiteDatabase db = getWritableDatabase();
		if (pd.getDatetime().equalsIgnoreCase("")
				|| pd.getDatetime().contains("."))
		{
			pd.setDatetime(MyApplication.dayKeyFormat.format(pd.getTimeStarted() * 1000L));
		}
		
		if (pd.getDuration() < 0)
			throw new RuntimeException(
					"duration is <0 when adding work session to database");
		if (pd.getDuration() == 0)
			throw new RuntimeException(
					"duration is 0 when adding work session to database");
			if (pd.getTimeStarted() <= 0  && pd.getTimeStarted() >= -1)
				throw new RuntimeException(
						"timeStarted is between -1 and 0 when adding work session to database");
		ContentValues values = new ContentValues();
		values.put("type", pd.getType());
		values.put("timestarted", pd.getTimeStarted());
		values.put("duration", pd.getDuration());
		values.put("resultcode", pd.getResultCode());
		values.put("flags", pd.getFlags());
		values.put("datetime", pd.getDatetime());
		values.put("hour", pd.getMOTD());
		boolean ret = true;
		try {
			db.insertOrThrow("pomodoros", null, values);
		} catch (android.database.SQLException e) {
			ret = false;
		}
		db.close();
        long end = System.currentTimeMillis();

		return ret;
	}

	boolean addWorkUnit(WorkUnit toAdd) {
        long start = System.currentTimeMillis();
		SQLiteDatabase db = getWritableDatabase();
		if (toAdd.getDatetime().equalsIgnoreCase("")
				|| toAdd.getDatetime().contains(".")) 
		{
		toAdd.setDatetime(MyApplication.dayKeyFormat.format(toAdd.getTimeStarted() * 1000L));
		}
		ContentValues values = new ContentValues();
		values.put("timestarted", toAdd.getTimeStarted());
		values.put("duration", toAdd.getDuration());
		values.put("flags", toAdd.getFlags());
		values.put("datetime", toAdd.getDatetime());
		values.put("hour", toAdd.getMOTD());
		values.put("project_id", toAdd.getProjectID());
        // An id of -1 lets AUTOINCREMENT choose one; any other id is written as given, and a
        // duplicate id makes the insert fail and return false.
        if (toAdd.getId() != -1)
            values.put("id", toAdd.getId());
		boolean ret = true;
		try {
			db.insertOrThrow("work_units", null, values);
		} catch (android.database.SQLException e) {
			ret = false;
		}
		db.close();
        long end = System.currentTimeMillis();
		return ret;
	}

	/**
	 * Returns the new row id from insertOrThrow, or -1 when the insert failed, after logging the
	 * message. A project id other than -1 is kept, which restoreBackup relies on.
	 */
	long addProject(Project task) {
        long start = System.currentTimeMillis();
		SQLiteDatabase db = getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("timestarted", task.getTimeStarted());
		values.put("duration", task.getDuration());
		values.put("last_activity", task.getLastActivity());
		values.put("status", task.getStatus());
		values.put("name", task.getName());
		values.put("parent_id", task.getParentID());
		values.put("work_unit_length", task.getWorkUnitLength());
        values.put("long_break_length", task.getLongBreakLength());
		values.put("short_break_length", task.getShortBreakLength());

        if (task.getID() != -1)
            values.put("id", task.getID());
		long id = -1;
		try {
			id = db.insertOrThrow("tasks", null, values);
		} catch (android.database.SQLException e) {
			Log.d("pc_backups", "ERROR: " + e.getMessage());
		}
		db.close();
        long end = System.currentTimeMillis();
		return id;
	}

	ArrayList<WorkUnit> getWorkUnitsDuring(Pomodoro p) {
		long startTime = p.getTimeStarted();
		// Matches units that start in the half-open span from the pomodoro's start to start plus
		// duration. For example, start 1000 and duration 1500 matches timestarted 1000 through
		// 2499.
		long endTime = p.getTimeStarted() + p.getDuration();
		ArrayList<WorkUnit> ret = new ArrayList<WorkUnit>();
		String select = "SELECT * FROM work_units" + " WHERE timestarted>="
				+ startTime + " AND timestarted<" + endTime;
		SQLiteDatabase readableDB = getReadableDatabase();
		Cursor cursor = readableDB.rawQuery(select, null);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				int id = cursor.getInt(0);
				long timeStarted = cursor.getLong(1);
				int duration = cursor.getInt(2);
				int projectID = cursor.getInt(3);
				int flags = cursor.getInt(4);
				String datetime = cursor.getString(5);
				String misc = cursor.getString(6);
				int hour = cursor.getInt(7);
				ret.add(new WorkUnit(id, timeStarted, duration, projectID, flags, datetime, misc, hour));
			}
		}
		if (cursor != null) {
			cursor.close();
		}
		readableDB.close();
		return ret;
	}

	void addTaskDuration(int projectId, int amount) {
		SQLiteDatabase db = getWritableDatabase();
		try {
			// amount may be negative, as moveWorkUnit passes; any SQLiteException is swallowed.
			db.execSQL("UPDATE tasks SET duration=duration+" + amount + " WHERE id=" + projectId);
		} catch (SQLiteException e) {
			// ignored
		}
		db.close();
	}

	/**
	 * Adds up column 2 (duration) over all work units of the project, stores the sum as the
	 * project's duration and returns it; a project with no units gets 0.
	 */
	int recalculateProjectDuration(int projectId) {
		SQLiteDatabase readableDB = getReadableDatabase();
		Cursor cursor = readableDB.rawQuery("SELECT * FROM work_units WHERE project_id=" + String.valueOf(projectId),
				null);
		int total = 0;
		if (cursor != null) {
			while (cursor.moveToNext()) {
				total += cursor.getInt(2);
			}
		}
		cursor.close();
		readableDB.close();
		setTaskDuration(projectId, total);
		return total;
	}

	void setTaskDuration(int projectId, int duration) {
		SQLiteDatabase db = getWritableDatabase();
		try {
			db.execSQL("UPDATE tasks SET duration=" + duration + " WHERE id=" + projectId);
		} catch (SQLiteException e) {
			// ignored
		}
		db.close();
	}
	
	/**
	 * Reads the unit's duration and old project before reassigning it, then moves that duration
	 * between the two project totals. For example, a 1500 unit moved from project 3 to project 5
	 * gives project 3 -1500 and project 5 +1500. If the unit is not found, duration stays 0, the
	 * update matches nothing, and both adjustments add 0.
	 */
	void moveWorkUnit(int unitId, int newProject) {
		long s = System.currentTimeMillis();
		int oldProjectId = -1;
		int duration = 0;

		{
			Cursor cursor;
			String query = "SELECT duration, project_id FROM work_units where id=" + unitId;
			SQLiteDatabase db = getReadableDatabase();
			cursor = db.rawQuery(query, null);
			if (cursor != null && cursor.moveToFirst()) {
				duration = cursor.getInt(0);
				oldProjectId = cursor.getInt(1); 
			}
			cursor.close();
			
			ContentValues values = new ContentValues();
			values.put("project_id", newProject);
			db.update("work_units", values, "id=" + unitId, null);
			db.close();
		}
		// subtract duration of work unit from old task duration
		addTaskDuration(oldProjectId, -duration);
		// add duration of work unit to new task duration
		addTaskDuration(newProject, duration);
	}

	/**
	 * Reads columns 0 through 9 by position with no column-count check, unlike getProjects; the
	 * method returns null when no project has this id.
	 */
	Project getProject(int projectId) {
		Cursor cursor;
		String query;
		Project ret = null;
		query = "SELECT * FROM tasks WHERE id=" + projectId;
		SQLiteDatabase db = getReadableDatabase();
		cursor = db.rawQuery(query, null);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				int id = cursor.getInt(0);
				String name = cursor.getString(1);
				long timestarted = cursor.getLong(2);
				int duration = cursor.getInt(3);
				int status = cursor.getInt(4);
				int parent_id = cursor.getInt(5);
				long last_activity = cursor.getLong(6);
				int workUnitLength = cursor.getInt(7);
				int longBreakLength = cursor.getInt(8);
				int shortBreakLength = cursor.getInt(9);
				ret = new Project(id, name, timestarted, duration, status, parent_id, last_activity, workUnitLength, longBreakLength, shortBreakLength);
			}
		}
		cursor.close();
		db.close();
		return ret;
	}

	ArrayList<Pomodoro> getPomodorosAt(long time) {
		Cursor cursor;
		ArrayList<Pomodoro> ret = new ArrayList<Pomodoro>();
		// pomodoros running at the given time
		String select = "SELECT * FROM pomodoros" + " WHERE timestarted<"
				+ time + " AND " + time
				+ "<duration+timestarted";
		SQLiteDatabase readableDB = getReadableDatabase();
		cursor = readableDB.rawQuery(select, null);

		if (cursor != null) {
			while (cursor.moveToNext()) {
				int id = cursor.getInt(0);
				int type = cursor.getInt(1);
				long timestarted = cursor.getLong(2);
				int duration = cursor.getInt(3);
				int resultcode = cursor.getInt(4);
				int flags = cursor.getInt(5);
				String datetime = cursor.getString(6);
				String misc = cursor.getString(7);
				int hour = cursor.getInt(8);
				ret.add(new Pomodoro(id,
						type,
						timestarted,
						duration,
						resultcode,
						flags, 
						datetime, 
						misc, 
						hour));
			}
		}
		cursor.close();

		readableDB.close();
		return ret;
	}
}
