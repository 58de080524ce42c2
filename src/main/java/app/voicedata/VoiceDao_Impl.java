/*
 * Implements VoiceDao against a RoomDatabase with explicitly bound SQL. Writes run inside a
 * transaction that is marked successful only after the statement runs, so a throw rolls it back.
 * Reads acquire a pooled query, run it through a cursor and map each row with readVoice, closing
 * the cursor and releasing the query in finally. The insert adapter and the shared delete
 * statement are built once in the constructor and reused by every call.
 */
package app.voicedata;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;

import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class VoiceDao_Impl implements VoiceDao {
	private final RoomDatabase __db;

	private final EntityInsertionAdapter<VoiceEntity> __insertionAdapterOfVoiceEntity;

	private final SharedSQLiteStatement __preparedStmtOfDeleteByName;

	public VoiceDao_Impl(RoomDatabase __db) {
		this.__db = __db;
		this.__insertionAdapterOfVoiceEntity = new EntityInsertionAdapter<VoiceEntity>(__db) {
			@Override
			protected String createQuery() {
				// OR REPLACE carries out the REPLACE conflict strategy: a voice whose name, the
				// primary key, already exists overwrites that row.
				return "INSERT OR REPLACE INTO `voices` (`name`,`embedding`,`createdAt`) VALUES (?,?,?)";
			}

			@Override
			protected void bind(SupportSQLiteStatement statement, VoiceEntity entity) {
				// Bind indexes start at 1 and follow the column order of the INSERT: name,
				// embedding, createdAt.
				statement.bindString(1, entity.getName());
				statement.bindBlob(2, entity.getEmbedding());
				statement.bindLong(3, entity.getCreatedAt());
			}
		};
		this.__preparedStmtOfDeleteByName = new SharedSQLiteStatement(__db) {
			@Override
			public String createQuery() {
				return "DELETE FROM voices WHERE name = ?";
			}
		};
	}

	@Override
	public void insert(VoiceEntity voice) {
		// Each public method first checks that it is not being called inside a suspending
		// transaction, which blocking DAO calls must avoid.
		__db.assertNotSuspendingTransaction();
		__db.beginTransaction();
		try {
			__insertionAdapterOfVoiceEntity.insert(voice);
			__db.setTransactionSuccessful();
		} finally {
			__db.endTransaction();
		}
	}

	@Override
	public List<VoiceEntity> getAll() {
		final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM voices", 0);
		__db.assertNotSuspendingTransaction();
		final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
		try {
			// The list is sized to the row count, so an empty table yields an empty list rather
			// than null.
			final List<VoiceEntity> _result = new ArrayList<VoiceEntity>(_cursor.getCount());
			while (_cursor.moveToNext()) {
				_result.add(readVoice(_cursor));
			}
			return _result;
		} finally {
			_cursor.close();
			_statement.release();
		}
	}

	@Override
	public VoiceEntity getByName(String name) {
		final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM voices WHERE name = ? LIMIT 1", 1);
		_statement.bindString(1, name);
		__db.assertNotSuspendingTransaction();
		final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
		try {
			// moveToFirst is false when no row matches, which gives null.
			return _cursor.moveToFirst() ? readVoice(_cursor) : null;
		} finally {
			_cursor.close();
			_statement.release();
		}
	}

	@Override
	public void deleteByName(String name) {
		__db.assertNotSuspendingTransaction();
		// The shared statement is acquired and bound outside the transaction. The outer finally
		// hands it back whether the delete succeeds or throws, and a name with no row changes
		// nothing.
		final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteByName.acquire();
		_stmt.bindString(1, name);
		try {
			__db.beginTransaction();
			try {
				_stmt.executeUpdateDelete();
				__db.setTransactionSuccessful();
			} finally {
				__db.endTransaction();
			}
		} finally {
			__preparedStmtOfDeleteByName.release(_stmt);
		}
	}

	private static VoiceEntity readVoice(Cursor _cursor) {
		// Columns are looked up by name, so their order in SELECT * does not matter; a missing
		// column throws.
		final String _tmpName = _cursor.getString(CursorUtil.getColumnIndexOrThrow(_cursor, "name"));
		final byte[] _tmpEmbedding = _cursor.getBlob(CursorUtil.getColumnIndexOrThrow(_cursor, "embedding"));
		final long _tmpCreatedAt = _cursor.getLong(CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt"));
		return new VoiceEntity(_tmpName, _tmpEmbedding, _tmpCreatedAt);
	}

	/**
	 * No type converters are needed, since every column maps to a String, a byte array or a long.
	 */
	public static List<Class<?>> getRequiredConverters() {
		return Collections.emptyList();
	}
}
