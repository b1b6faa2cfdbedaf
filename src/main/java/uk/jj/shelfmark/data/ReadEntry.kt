/*
 * One reading_log row per day, hour, md5 and device, holding seconds, words and pages counters.
 */
package uk.jj.shelfmark.data

import androidx.room.Entity

@Entity(tableName = "reading_log", primaryKeys = ["day", "hour", "md5", "device"])
data class ReadEntry(
    val day: String, val hour: Int, val md5: String, val device: String,
    val seconds: Int = 0, val words: Int = 0, val pages: Int = 0
)
