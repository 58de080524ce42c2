package app.voicedata

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A stored voice: its speaker embedding as little-endian floats, keyed by its name.
 */
@Entity(tableName = "voices")
data class VoiceEntity(
    @PrimaryKey val name: String,
    val embedding: ByteArray,
    val createdAt: Long = System.currentTimeMillis()
)
