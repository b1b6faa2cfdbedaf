/*
 * Declares the Room database over five entity tables at schema version 3 and hands out one DAO per
 * data area. Callers reach it only through get, which opens a single shared instance per process,
 * registering the 1→2 and 2→3 migrations so older installs upgrade step by step.
 */
package uk.jj.shelfmark.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * Raising this version needs a matching migration added in get, or opening an older install fails.
 */
@Database(
    entities = [
        Book::class, Annotation::class, BookCollection::class,
        CollectionBook::class, ReadEntry::class,
    ],
    version = 3,
)
abstract class AppDb : RoomDatabase() {
    abstract fun books(): BookDao
    abstract fun collections(): CollectionDao
    abstract fun readLog(): ReadLogDao
    abstract fun annotations(): AnnotationDao

    companion object {
        /** Adds the series-state columns to the books table. */
        val MIGRATION_1_2 = object : Migration(1, 2) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Each new NOT NULL column needs a DEFAULT, because SQLite must fill it for rows
                // that already exist.
                db.execSQL("ALTER TABLE books ADD COLUMN seriesSource INTEGER NOT NULL DEFAULT 0")
                db.execSQL("ALTER TABLE books ADD COLUMN seriesState INTEGER NOT NULL DEFAULT 0")
                db.execSQL("ALTER TABLE books ADD COLUMN seriesTries INTEGER NOT NULL DEFAULT 0")
            }
        }

        /** Adds the reading_log table, one row per day, hour, book and device. */
        val MIGRATION_2_3 = object : Migration(2, 3) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // IF NOT EXISTS lets this statement run without error even if the table is already
                // there.
                db.execSQL("CREATE TABLE IF NOT EXISTS reading_log (day TEXT NOT NULL, hour INTEGER NOT NULL, md5 TEXT NOT NULL, device TEXT NOT NULL, seconds INTEGER NOT NULL, words INTEGER NOT NULL, pages INTEGER NOT NULL, PRIMARY KEY(day, hour, md5, device))")
            }
        }

        /**
         * Volatile lets threads see an instance assigned by another thread without taking the
         * lock.
         */
        @Volatile private var instance: AppDb? = null
        fun get(context: Context): AppDb =
            instance ?: synchronized(this) {
                // This second check inside the lock stops two racing threads from each building a
                // database.
                instance ?: Room.databaseBuilder(
                    context.applicationContext, AppDb::class.java, "shelfmark.db",
                ).addMigrations(MIGRATION_1_2, MIGRATION_2_3)
                // A missing upgrade migration fails instead of wiping the
                // data; only a downgrade rebuilds the database.
                .fallbackToDestructiveMigrationOnDowngrade()
                .build().also { instance = it }
            }
    }
}
