/*
 * Room access to the voices table: inserting or replacing by name, listing all rows, fetching one
 * by name and deleting by name, each as a blocking call.
 */
package app.voicedata

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface VoiceDao {
    /** A voice with the same name is replaced. */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(voice: VoiceEntity)

    @Query("SELECT * FROM voices")
    fun getAll(): List<VoiceEntity>

    @Query("SELECT * FROM voices WHERE name = ? LIMIT 1")
    fun getByName(name: String): VoiceEntity?

    @Query("DELETE FROM voices WHERE name = ?")
    fun deleteByName(name: String)
}
