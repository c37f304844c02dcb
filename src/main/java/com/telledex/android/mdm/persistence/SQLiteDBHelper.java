/*
 * Stores the app's key/value settings and two queues of job results in one SQLite database,
 * reached through a single shared helper instance. Settings are strings, and typed setters and
 * getters convert to and from text on top of the string ones. One queue holds job results as
 * separate columns; the other holds whole AndroidJobResult messages serialized to blobs. Both
 * queues are read in ascending _id order and rows are removed by id after they are handled. Public
 * and package methods wrap their database work in a block synchronized on lockObject, and writes
 * run in transactions that commit only when marked successful.
 */
package com.telledex.android.mdm.persistence;

import android.annotation.TargetApi;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.os.Build;
import android.support.annotation.NonNull;
import android.util.Log;

import telledex.hubs.android.common.mdmmessages.AndroidEndpointMessages.AndroidJobResult;

import com.telledex.android.mdm.util.HelperUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Singleton helper for the app's SQLite database. All database access is serialized
 * through a shared lock object.
 */
public final class SQLiteDBHelper extends SQLiteOpenHelper {

	private static final String TAG = SQLiteOpenHelper.class.getName();
	private Logger _logger = LoggerFactory.getLogger(this.getClass());

	/**
	 * Raising this makes the framework call onUpgrade with the stored version as oldVersion, so
	 * every bump needs a matching branch there.
	 */
	private static final int DB_VERSION = 12;

	private static final String DB_NAME = "telledex.db";

	private static final String SETTINGS_TABLENAME = "settings";
	static final String JOB_TABLENAME = "jobtable";
	static final String UNIVERSAL_JOB_TABLENAME = "protojobtable";

	// key:string __ value:string
	private static final String SETTINGS_SQL_CREATE = "CREATE TABLE " + SETTINGS_TABLENAME +
			" ( key varchar(100) primary key, value varchar(100))";

	private static final String UNIVERSAL_JOB_SQL_CREATE =
			"CREATE TABLE " + UNIVERSAL_JOB_TABLENAME + " ( _id integer primary key autoincrement, content blob)";

	private static final String JOB_SQL_CREATE =
			"CREATE TABLE " + JOB_TABLENAME + " ( " + "_id integer primary key autoincrement, " +
					"jobtargetid text not null, " + "succeeded integer not null, " + "jobstepguid text, "
					+ "content blob)";

	/**
	 * Created lazily by getInstance and then reused for the life of the process.
	 */
	private static SQLiteDBHelper mInstance;

	/**
	 * Static monitor shared by the database methods; Java monitors are reentrant, so methods
	 * holding it can call getStringSetting or doesTableExist, which take it again.
	 */
	private static final Object lockObject = new Object();

	/**
	 * Singleton
	 */
	private SQLiteDBHelper(Context context, String name, int version) {
		super(context, name, null, version);
	}

	/**
	 * Holds the application context rather than the caller's, so an activity passed in is not kept
	 * alive by the singleton.
	 */
	public static SQLiteDBHelper getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new SQLiteDBHelper(context.getApplicationContext(), DB_NAME, DB_VERSION);
		}
		return mInstance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(JOB_SQL_CREATE);
		db.execSQL(SETTINGS_SQL_CREATE);
		db.execSQL(UNIVERSAL_JOB_SQL_CREATE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// settings table was introduced with version 11
		if (oldVersion < 11 && newVersion >= 11) {
			db.execSQL(SETTINGS_SQL_CREATE);
		}

		if (oldVersion < 12) {
			db.execSQL(UNIVERSAL_JOB_SQL_CREATE);

		}
	}

	@NonNull
	private synchronized SQLiteDatabase getDB() {
		return this.getWritableDatabase();
	}

	/**
	 * Sets a specific setting
	 * @param key
	 *            setting name
	 * @param value
	 *            new value
	 * @return success
	 */
	public boolean setSetting(String key, String value) {
		boolean bSuccess = false;
		synchronized (lockObject) {
			SQLiteDatabase db = getDB();
			String oldSetting = getStringSetting(key);

			boolean bUpdate = !(oldSetting == null);
			String sql;
			String[] args;
			if (bUpdate) {
				sql = "update " + SETTINGS_TABLENAME + " set value=? where key=?";
				args = new String[] { value, key };
			}
			else {
				sql = "insert into " + SETTINGS_TABLENAME + " ( key, value) values (?, ?)";
				args = new String[] { key, value };
			}

			try {
				db.beginTransaction();
				db.execSQL(sql, args);
				db.setTransactionSuccessful();
				bSuccess = true;
			}
			catch (Exception e) {
				_logger.error("An Exception occurred while " + (bUpdate ? "updating" : "inserting") +
						" setting. Exception follows...");
				_logger.error(HelperUtils.getStackTraceAsString(e));
				bSuccess = false;
			}
			finally {
				db.endTransaction();
			}
		}

		this.outputAllSettingsInDebugMode(key, value, "add");

		return bSuccess;
	}

	/**
	 * value.toString() throws NullPointerException for a null value; the same holds for the
	 * Integer and Long overloads.
	 */
	public boolean setSetting(String key, Boolean value) {
		return this.setSetting(key, value.toString());
	}

	public boolean setSetting(String key, Integer value) {
		return this.setSetting(key, value.toString());
	}

	public boolean setSetting(String key, Long value) {
		return this.setSetting(key, value.toString());
	}

	/**
	 * Reads setting from db.
	 * @param key
	 * @return value of setting as string, null if setting does not exist
	 */
	@TargetApi(Build.VERSION_CODES.KITKAT)
	public String getStringSetting(String key) {
		synchronized (this.lockObject) {
			SQLiteDatabase db = this.getDB();
			// sqlEscapeString quotes the key, so a key containing an apostrophe still forms a
			// valid literal.
			String sql = "select value from " + SETTINGS_TABLENAME + " where " + "key=" + DatabaseUtils.sqlEscapeString(key);

			String result = null;
			try (Cursor c = db.rawQuery(sql, null);)
			{
				// An empty cursor leaves result null, which is how callers tell a missing key from
				// a stored one.
				if (c.moveToFirst()) {
					result = c.getString(c.getColumnIndex("value"));
				}
			}
			return result;
		}
	}

	/**
	 * The default is returned only when getStringSetting yields null; a stored empty string comes
	 * back as is.
	 */
	public String getStringSetting(String key, String defaultValue)
	{
		String value = this.getStringSetting(key);
		if (value == null)
		{
			return defaultValue;
		}
		else
		{
			return value;
		}
	}

	/**
	 * Boolean.parseBoolean gives true only for "true" ignoring case, so a stored "yes" or "1"
	 * reads as false rather than the default.
	 */
	public Boolean getBoolSetting(String key, boolean defaultValue)
	{
		String value = this.getStringSetting(key);
		if (value != null)
		{
			return Boolean.parseBoolean(value);
		}
		else
		{
			return defaultValue;
		}
	}

	/**
	 * Both a missing key and unparsable text give the default: with default 5, a stored "12"
	 * returns 12, while "abc" or "3000000000" (beyond int range) returns 5.
	 */
	public Integer getIntSetting(String key, int defaultValue)
	{
		String value = this.getStringSetting(key);
		if (value != null)
		{
			Integer parsedInteger = defaultValue;
			try
			{
				parsedInteger = Integer.parseInt(value);
			}
			catch (NumberFormatException e)
			{
				// the default value is already set as the return value
			}

			return parsedInteger;
		}
		else
		{
			return defaultValue;
		}
	}

	/**
	 * Works like getIntSetting with the long range: with default 0, "9000000000" returns
	 * 9000000000 and "1.5" returns 0.
	 */
	public Long getLongSetting(String key, long defaultValue)
	{
		String value = this.getStringSetting(key);
		if (value != null)
		{
			Long parsedLong = defaultValue;
			try
			{
				parsedLong = Long.parseLong(value);
			}
			catch (NumberFormatException e)
			{
				// the default value is already set as the return value
			}

			return parsedLong;
		}
		else
		{
			return defaultValue;
		}
	}

	/**
	 * Deletes a specified setting
	 * @param key
	 *            setting key
	 */
	public boolean deleteSetting(String key) {

		boolean bSuccess = false;

		synchronized (lockObject) {
			SQLiteDatabase db = getDB();
			try {
				db.beginTransaction();
				db.execSQL("delete from " + SETTINGS_TABLENAME + " where key=" + DatabaseUtils.sqlEscapeString(key));
				db.setTransactionSuccessful();
				bSuccess = true;
			}
			catch (Exception e) {
				_logger.error("An Exception occurred while deleting setting. Exception follows...");
				_logger.error(HelperUtils.getStackTraceAsString(e));
				bSuccess = false;
			}
			finally {
				db.endTransaction();
			}

		}

		this.outputAllSettingsInDebugMode(key, "", "delete");

		return bSuccess;
	}

	private void outputAllSettingsInDebugMode(String key, String value, String actionPerformed)
	{
	}

	/**
	 * Returns list of all settings
	 * @return List as map
	 */
	@TargetApi(Build.VERSION_CODES.KITKAT)
	public Map<String, ?> getAllSettings() {
		HashMap<String, String> data = new HashMap<String, String>();
		synchronized (lockObject) {
			SQLiteDatabase db = getDB();
			String sql = "select key, value from " + SETTINGS_TABLENAME;
			try (Cursor c = db.rawQuery(sql, null);) {
				while (c.moveToNext()) {
					data.put(c.getString(c.getColumnIndex("key")), c.getString(c.getColumnIndex("value")));
				}
			}

		}
		return data;
	}

	/**
	 * Resets all in database stored values
	 */
	public boolean resetAllSettings() {
		boolean bSuccess = false;
		synchronized (lockObject) {
			SQLiteDatabase db = getDB();
			try {
				db.beginTransaction();
				db.execSQL("delete from " + SETTINGS_TABLENAME);
				db.execSQL("delete from " + JOB_TABLENAME);
				db.execSQL("delete from " + UNIVERSAL_JOB_TABLENAME);
				db.setTransactionSuccessful();
				bSuccess = true;
				_logger.info("Successfully deleted all preferences");
			}
			catch (Exception e) {
				_logger.error("An Exception occurred while deleting all setting. Exception follows...");
				_logger.error(HelperUtils.getStackTraceAsString(e));
				bSuccess = false;

				Log.e(TAG, "Error resetting all preferences", e);

			}
			finally {
				db.endTransaction();
			}
		}
		return bSuccess;
	}

	/**
	 * Checks if a table exists by name
	 * @param db
	 *            The sqlite database
	 * @param tableName
	 *            The table name
	 * @return true if the table exists, else false
	 */
	@TargetApi(Build.VERSION_CODES.KITKAT)
	private boolean doesTableExist(SQLiteDatabase db, String tableName) {
		synchronized (lockObject) {
			String sql = "SELECT name FROM sqlite_master WHERE " + "type='table' AND name=?;";
			try (Cursor mCursor = db.rawQuery(sql, new String[] { tableName })) {
				return mCursor.getCount() != 0;
			}
		}
	}

	/**
	 * Checks whether a table named tableName exists and returns its row count.
	 * @param tableName
	 * @return The row count for the specified table
	 */
	long getTableRowCountByName(String tableName) {
		SQLiteDatabase db = getDB();
		if (!doesTableExist(db, tableName)) {
			return 0;
		}

		long count = 0;
		synchronized (lockObject) {
			try {
				count = DatabaseUtils.queryNumEntries(db, tableName);
			}
			catch (Exception ex) {
				_logger.error("An exception occured while querying the database.", ex);
			}
		}

		return count;
	}

	/**
	 * Runs the existence check and the count inside one transaction.
	 */
	@TargetApi(Build.VERSION_CODES.KITKAT)
	boolean isProtoJobResultTableEmpty() {
		SQLiteDatabase db = this.getDB();

		synchronized (lockObject) {
			db.beginTransaction();
			try {
				// if no table do no need to continue
				if (!doesTableExist(db, UNIVERSAL_JOB_TABLENAME)) {
					return false;
				}

				int count = 0;
				// Counts by loading every row into a cursor and taking getCount, so the whole
				// table is scanned.
				String countQuery = "SELECT  * FROM " + UNIVERSAL_JOB_TABLENAME;
				try (Cursor cursor = db.rawQuery(countQuery, null);) {
					count = cursor.getCount();
				}
				return count <= 0;
			}
			finally {
				db.endTransaction();
			}
		}
	}

	@TargetApi(Build.VERSION_CODES.KITKAT)
	boolean isJobResultTableEmpty() {
		SQLiteDatabase db = this.getDB();
		synchronized (lockObject) {
			db.beginTransaction();
			try {
				// if no table do no need to continue
				if (!doesTableExist(db, JOB_TABLENAME)) {
					return false;
				}

				int count = 0;

				String countQuery = "SELECT  * FROM " + JOB_TABLENAME;
				try (Cursor cursor = db.rawQuery(countQuery, null);) {
					count = cursor.getCount();
				}
				return count <= 0;
			}
			finally {
				db.endTransaction();
			}
		}
	}

	/**
	 * Pairs a parsed message with its _id, so the row can be removed later through
	 * deleteProtoJobResultEntryById.
	 */
	class SqLiteAndroidJobResult {
		int row_id;
		AndroidJobResult androidJobResult;
	}

	@TargetApi(Build.VERSION_CODES.KITKAT)
	SqLiteAndroidJobResult getFirstProtoJobResultEntry() {
		SQLiteDatabase db = this.getDB();
		synchronized (lockObject) {
			SqLiteAndroidJobResult result = null;
			try {
				db.beginTransaction();
				try (Cursor cursor = db.rawQuery("SELECT _id, content FROM " + UNIVERSAL_JOB_TABLENAME + " ORDER BY _id ASC LIMIT 1", null);) {
					if (cursor == null) {
						result = null;
					}
					else {
						int column = cursor.getColumnIndex("content");
						int idColumn = cursor.getColumnIndex("_id");
						byte[] content = null;
						int rowId = 0;
						if (cursor.moveToFirst()) {
							content = cursor.getBlob(column);
							rowId = cursor.getInt(idColumn);
						}
						AndroidJobResult protoJobResult = AndroidJobResult.parseFrom(content);
						result = new SqLiteAndroidJobResult();
						result.androidJobResult = protoJobResult;
						result.row_id = rowId;
					}
				}
			}
			catch (Exception e) {
				_logger.error("An Exception occurred while committing data. Exception follows...");
				_logger.error(HelperUtils.getStackTraceAsString(e));
				result = null;
			}
			finally {
				db.endTransaction();
			}
			return result;
		}
	}

	/**
	 * Returns true only when a row was removed: an id with no matching row gives false, as does an
	 * exception, after which the finally block still ends the transaction.
	 */
	boolean deleteProtoJobResultEntryById(int id) {
		synchronized (lockObject) {
			SQLiteDatabase db = getDB();
			db.beginTransaction();

			int delete = 0;
			try {
				// The id is an int concatenated into the where clause, so it cannot carry quotes
				// or other SQL text.
				delete = db.delete(UNIVERSAL_JOB_TABLENAME, "_id=" + id, null);
				db.setTransactionSuccessful();
			}
			catch (Exception e) {
				_logger.error("An Exception occurred while deleting data. Exception follows...");
				_logger.error(HelperUtils.getStackTraceAsString(e));
				return false;
			}
			finally {
				db.endTransaction();
			}

			return delete > 0;

		}
	}

	/**
	 * Add Job result entry to proto job table.
	 */
	@TargetApi(Build.VERSION_CODES.KITKAT)
	void addProtoJobResultEntry(AndroidJobResult result) {

		if (result == null) {
			return;
		}

		SQLiteDatabase db = this.getDB();
		synchronized (lockObject) {
			try {
				db.beginTransaction();

				try (SQLiteStatement statement = db.compileStatement("insert into " + SQLiteDBHelper.UNIVERSAL_JOB_TABLENAME + " (content) values (?)");) {
					statement.bindBlob(1, result.toByteArray());
					statement.executeInsert();
				}
				db.setTransactionSuccessful();
			}
			catch (Exception e) {
				_logger.error("An Exception occurred while committing data. Exception follows...");
				_logger.error(HelperUtils.getStackTraceAsString(e));
			}
			finally {
				db.endTransaction();
			}
		}

	}

	/**
	 * Add new entry to job table.
	 */
	@TargetApi(Build.VERSION_CODES.KITKAT)
	void addEntry(String jobTargetId, boolean succeeded, String jobStepGuid, byte[] content) {
		// Like addProtoJobResultEntry, failures are logged and swallowed, leaving the insert
		// rolled back.
		SQLiteDatabase db = this.getDB();
		synchronized (lockObject) {
			try {
				db.beginTransaction();

				try (SQLiteStatement statement = db.compileStatement("insert into " + SQLiteDBHelper.JOB_TABLENAME + " (jobtargetid, succeeded, jobStepGuid, content) values (?,?,?,?)");) {
					statement.bindString(1, jobTargetId);

					// succeeded is stored as an integer, 1 for true and 0 for false, matching the
					// not null integer column.
					long successValue = succeeded ? 1 : 0;
					statement.bindLong(2, successValue);

					// Nullable values are bound with bindNull, since Android's bindString and
					// bindBlob reject null.
					if (jobStepGuid == null) {
						statement.bindNull(3);
					}
					else {
						statement.bindString(3, jobStepGuid);
					}

					if (content == null) {
						statement.bindNull(4);
					}
					else {
						statement.bindBlob(4, content);
					}
					statement.executeInsert();
				}
				db.setTransactionSuccessful();
			}
			catch (Exception e) {
				_logger.error("An Exception occurred while committing data. Exception follows...");
				_logger.error(HelperUtils.getStackTraceAsString(e));
			}
			finally {
				db.endTransaction();
			}
		}
	}

	/**
	 * Gets all job results from sqlite db
	 */
	@TargetApi(Build.VERSION_CODES.KITKAT)
	ArrayList<ExecutionResultContainer> getQueuedObjects(Context context) {

		ArrayList<ExecutionResultContainer> list = new ArrayList<ExecutionResultContainer>();

		synchronized (lockObject) {
			SQLiteDatabase db = getDB();
			try (Cursor cursor =
					db.rawQuery("select _id, jobtargetid, content, succeeded, jobstepguid, content from "
							+ SQLiteDBHelper.JOB_TABLENAME + " ORDER BY _id ASC", null);) {
				int rowIdColumn = cursor.getColumnIndex("_id");
				int jobtargetidColumn = cursor.getColumnIndex("jobtargetid");
				int contentColumn = cursor.getColumnIndex("content");
				int succeedColumn = cursor.getColumnIndex("succeeded");
				int jobstepguidColumn = cursor.getColumnIndex("jobstepguid");

				String networkId = HelperUtils.getUUID(context);

				// moveToFirst followed by moveToNext visits each row exactly once; an empty table
				// leaves the list empty.
				if (cursor.moveToFirst()) {
					list.add(new ExecutionResultContainer(cursor.getInt(rowIdColumn),
							cursor.getString(jobtargetidColumn), networkId, cursor.getInt(succeedColumn),
							cursor.getString(jobstepguidColumn), cursor.getBlob(contentColumn)));
					while (cursor.moveToNext()) {
						list.add(new ExecutionResultContainer(cursor.getInt(rowIdColumn),
								cursor.getString(jobtargetidColumn), networkId, cursor.getInt(succeedColumn),
								cursor.getString(jobstepguidColumn), cursor.getBlob(contentColumn)));
					}
				}
			}
		}

		return list;

	}

	/**
	 * Deletes specified entries by id as batch.
	 */
	boolean deleteById(ArrayList<ExecutionResultContainer> entries) {
		synchronized (lockObject) {
			if (entries.isEmpty()) {
				return true;
			}
			StringBuilder sb = new StringBuilder();
			for (ExecutionResultContainer container : entries) {
				sb.append(container.getDbId()).append(",");
			}
			// Strips the trailing comma left by the loop, turning "3,7,9," into "3,7,9".
			sb.replace(sb.lastIndexOf(","), sb.length(), "");

			String query = "(" + sb.toString() + ")";
			SQLiteDatabase db = this.getDB();

			// There is no catch here, so a failing delete rolls back in the finally block and the
			// exception reaches the caller instead of producing false.
			try {
				db.beginTransaction();
				db.execSQL("delete from " + SQLiteDBHelper.JOB_TABLENAME + " where _id in " + query);
				db.setTransactionSuccessful();

			}
			finally {
				db.endTransaction();
			}

			return true;
		}
	}

	@Override
	public void finalize() throws Throwable {
		if (mInstance != null)
		{
			this.close();
		}

		super.finalize();
	}
}
