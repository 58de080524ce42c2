/*
 * Sets up a Room database with one table, voices, keyed by name and holding a blob embedding and
 * an integer createdAt. voiceDao lazily builds the single DAO bound to this database,
 * createOpenHelper supplies the callbacks Room runs to create, open, migrate and validate the
 * schema, and the invalidation tracker watches the same table. onOpen must record the database and
 * start the tracker before registered callbacks run.
 */
package xyz.evvotia.voice.data;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;

import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import app.voicedata.VoiceDao;
import app.voicedata.VoiceDao_Impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class VoiceDatabase_Impl extends VoiceDatabase {
	/**
	 * Volatile so a thread that skips the lock in voiceDao sees a fully constructed DAO.
	 */
	private volatile VoiceDao voiceDao;

	@Override
	public VoiceDao voiceDao() {
		// Unlocked check first, then a second check under the lock, so concurrent callers share
		// one VoiceDao_Impl per database instance.
		if (this.voiceDao != null) {
			return this.voiceDao;
		}
		synchronized (this) {
			if (this.voiceDao == null) {
				this.voiceDao = new VoiceDao_Impl(this);
			}
			return this.voiceDao;
		}
	}

	@Override
	protected InvalidationTracker createInvalidationTracker() {
		// Only the voices table is tracked, so change notifications come for it alone; both maps
		// are empty.
		return new InvalidationTracker(this, new HashMap(0), new HashMap(0), "voices");
	}

	@Override
	protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration databaseConfiguration) {
		// Schema version 1; the first hash string equals the one createAllTables writes into
		// room_master_table, which RoomOpenHelper checks to tell whether an existing file matches
		// this schema.
		SupportSQLiteOpenHelper.Callback roomOpenHelper = new RoomOpenHelper(databaseConfiguration, new RoomOpenHelper.Delegate(1) {
			@Override
			public void createAllTables(SupportSQLiteDatabase supportSQLiteDatabase) {
				// name is the primary key, so a second row with the same name conflicts; all three
				// columns reject null.
				supportSQLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS `voices` (`name` TEXT NOT NULL, `embedding` BLOB NOT NULL, `createdAt` INTEGER NOT NULL, PRIMARY KEY(`name`))");
				supportSQLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
				supportSQLiteDatabase.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'dde9fb496aefe5ee2d8884528a5d2ba9')");
			}

			@Override
			public void dropAllTables(SupportSQLiteDatabase supportSQLiteDatabase) {
				// Registered callbacks hear of the destructive migration only after the table is
				// gone.
				supportSQLiteDatabase.execSQL("DROP TABLE IF EXISTS `voices`");
				List list = VoiceDatabase_Impl.this.mCallbacks;
				if (list != null) {
					Iterator it = list.iterator();
					while (it.hasNext()) {
						((RoomDatabase.Callback) it.next()).onDestructiveMigration(supportSQLiteDatabase);
					}
				}
			}

			@Override
			public void onCreate(SupportSQLiteDatabase supportSQLiteDatabase) {
				List list = VoiceDatabase_Impl.this.mCallbacks;
				if (list != null) {
					Iterator it = list.iterator();
					while (it.hasNext()) {
						((RoomDatabase.Callback) it.next()).onCreate(supportSQLiteDatabase);
					}
				}
			}

			@Override
			public void onOpen(SupportSQLiteDatabase supportSQLiteDatabase) {
				// The database is stored and the tracker initialised before user callbacks run, so
				// a callback that queries or observes has both ready.
				VoiceDatabase_Impl.this.mDatabase = supportSQLiteDatabase;
				VoiceDatabase_Impl.this.internalInitInvalidationTracker(supportSQLiteDatabase);
				List list = VoiceDatabase_Impl.this.mCallbacks;
				if (list != null) {
					Iterator it = list.iterator();
					while (it.hasNext()) {
						((RoomDatabase.Callback) it.next()).onOpen(supportSQLiteDatabase);
					}
				}
			}

			@Override
			public void onPreMigrate(SupportSQLiteDatabase supportSQLiteDatabase) {
			}

			@Override
			public void onPostMigrate(SupportSQLiteDatabase supportSQLiteDatabase) {
				DBUtil.dropFtsSyncTriggers(supportSQLiteDatabase);
			}

			@Override
			public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase supportSQLiteDatabase) {
				// Expected columns for comparison with the live table: all three are NOT NULL, and
				// only name has a primary-key position, 1.
				HashMap hashMap = new HashMap(3);
				hashMap.put("name", new TableInfo.Column("name", "TEXT", true, 1, null, 1));
				hashMap.put("embedding", new TableInfo.Column("embedding", "BLOB", true, 0, null, 1));
				hashMap.put("createdAt", new TableInfo.Column("createdAt", "INTEGER", true, 0, null, 1));
				TableInfo tableInfo = new TableInfo("voices", hashMap, new HashSet(0), new HashSet(0));
				TableInfo tableInfoRead = TableInfo.read(supportSQLiteDatabase, "voices");
				// Any difference in columns, foreign keys or indices fails validation with a
				// message showing the expected and the found table; a match succeeds with no
				// message.
				return !tableInfo.equals(tableInfoRead) ? new RoomOpenHelper.ValidationResult(false, "voices(xyz.evvotia.voice.data.VoiceEntity).\n Expected:\n" + tableInfo + "\n Found:\n" + tableInfoRead) : new RoomOpenHelper.ValidationResult(true, null);
			}
		}, "dde9fb496aefe5ee2d8884528a5d2ba9", "145d4ef7a48f6305d2fada28cf962ac5");
		SupportSQLiteOpenHelper.Configuration configuration = SupportSQLiteOpenHelper.Configuration.builder(databaseConfiguration.context)
				.name(databaseConfiguration.name)
				.callback(roomOpenHelper)
				.build();
		// The factory builds the actual helper from this configuration, so the name and callback
		// above decide which file opens and how its schema is checked.
		return databaseConfiguration.sqliteOpenHelperFactory.create(configuration);
	}

	@Override
	public void clearAllTables() {
		// Blocking work follows, so a call from the main thread is rejected.
		super.assertNotMainThread();
		final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
		try {
			super.beginTransaction();
			_db.execSQL("DELETE FROM `voices`");
			super.setTransactionSuccessful();
		} finally {
			// Runs even if the delete throws, so the transaction always ends; the checkpoint then
			// flushes the write-ahead log, and VACUUM runs only outside an enclosing transaction,
			// where SQLite allows it.
			super.endTransaction();
			_db.query("PRAGMA wal_checkpoint(FULL)").close();
			if (!_db.inTransaction()) {
				_db.execSQL("VACUUM");
			}
		}
	}

	@Override
	public List getAutoMigrations(Map map) {
		return new ArrayList();
	}

	@Override
	public Set getRequiredAutoMigrationSpecs() {
		return new HashSet();
	}

	@Override
	protected Map getRequiredTypeConverters() {
		// Lists the type converters VoiceDao_Impl requires, keyed by the DAO class.
		HashMap map = new HashMap();
		map.put(VoiceDao.class, VoiceDao_Impl.getRequiredConverters());
		return map;
	}
}
