/*
 * Opens the SQLite database through ORMLite, builds the three tables on first open and hands out
 * DAOs whose failures surface as runtime exceptions. sumUsage is the one query here, used by
 * UsageCounter to total a bytes column of usage_log over a billing window.
 */
package com.valberia.orm.sqlite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.valberia.entities.ArchivedUsageCounter;
import com.valberia.entities.UsageCounter;
import com.valberia.entities.UsageLog;
import com.valberia.entities.enums.NetworkDataType;
import com.valberia.entities.enums.QuotaUnit;

import java.sql.SQLException;
import java.util.Date;

/**
 * The app's database: billing counters, archived billing periods and daily usage logs. A default
 * cellular and a default WiFi counter are created with the tables, unlimited and without dates.
 */
public class DatabaseHelper extends OrmLiteSqliteOpenHelper {

	private static final String DATABASE_NAME = "datausage.db";
	/**
	 * Version passed to the open helper; raising it makes onUpgrade run on existing databases.
	 */
	private static final int DATABASE_VERSION = 1;
	private final String LOG_TAG = getClass().getSimpleName();

	public DatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db, ConnectionSource connectionSource) {
		try {
			// Tables are created before the default counters are inserted below, since those
			// inserts need usage_counter to exist.
			TableUtils.createTable(connectionSource, UsageCounter.class);
			TableUtils.createTable(connectionSource, ArchivedUsageCounter.class);
			TableUtils.createTable(connectionSource, UsageLog.class);
		} catch (SQLException e) {
			Log.e(LOG_TAG, "Can't create database", e);
			// Rethrown unchecked so that opening the database fails instead of going on without
			// tables.
			throw new RuntimeException(e);
		}
		// Inserted through the runtime DAO, so a failure here also throws; MB is only the
		// counter's starting unit.
		getUsageCounterDao().create(new UsageCounter(NetworkDataType.CELLULAR, QuotaUnit.MB));
		getUsageCounterDao().create(new UsageCounter(NetworkDataType.WIFI, QuotaUnit.MB));
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource, int oldVersion, int newVersion) {
		// only one version exists so far
	}

	public RuntimeExceptionDao<UsageCounter, Integer> getUsageCounterDao() {
		return getRuntimeExceptionDao(UsageCounter.class);
	}

	public RuntimeExceptionDao<ArchivedUsageCounter, Integer> getArchivedUsageCounterDao() {
		return getRuntimeExceptionDao(ArchivedUsageCounter.class);
	}

	public RuntimeExceptionDao<UsageLog, Integer> getUsageLogDao() {
		return getRuntimeExceptionDao(UsageLog.class);
	}

	/**
	 * Sum of one UsageLog bytes column over the logs from start (included) to end (excluded), or
	 * over all logs when the dates are not both set.
	 */
	public long sumUsage(String column, Date start, Date end) {
		// column is put into the SQL text as it stands, so it must be a usage_log column name such
		// as UsageLog.WIFI_BYTES_TOTAL.
		String sql = "SELECT SUM(" + column + ") FROM usage_log";
		if (start == null || end == null)
			return getUsageLogDao().queryRawValue(sql);
		// The dates are bound as millisecond strings because logDate is stored as DATE_LONG; the
		// upper bound is exclusive, so back-to-back periods, where one ends at the next one's
		// start, never both count the day they share.
		return getUsageLogDao().queryRawValue(sql + " WHERE " + UsageLog.LOG_DATE + " >= ? AND " + UsageLog.LOG_DATE + " < ?",
				String.valueOf(start.getTime()), String.valueOf(end.getTime()));
	}
}
