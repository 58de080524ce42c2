/*
 * Room database holding only the voices table, at schema version 1 with no exported schema. It is
 * built from the application context, so the instance holds no activity.
 */
package xyz.evvotia.voice.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import app.voicedata.VoiceDao
import app.voicedata.VoiceEntity

@Database(entities = [VoiceEntity::class], version = 1, exportSchema = false)
abstract class VoiceDatabase : RoomDatabase() {
    abstract fun voiceDao(): VoiceDao

    companion object {
        @Volatile
        private var instance: VoiceDatabase? = null

        /** One "voice_database" for the whole process. */
        fun getInstance(context: Context): VoiceDatabase =
            instance ?: synchronized(this) {
                // Double-checked locking: the volatile field is checked once without the lock and
                // again inside it, so callers racing on first use build only one database.
                instance ?: Room.databaseBuilder(context.applicationContext, VoiceDatabase::class.java, "voice_database")
                    .build()
                    .also { instance = it }
            }
    }
}
