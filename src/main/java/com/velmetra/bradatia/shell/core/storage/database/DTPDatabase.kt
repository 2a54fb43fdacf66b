/*
 * Builds the Room database "BradatiaShell" and exposes its two DAOs; the companion caches the
 * built database in a field so later calls reuse it.
 */
package com.velmetra.bradatia.shell.core.storage.database

import android.content.Context
import androidx.room.Room
import androidx.room.RoomDatabase
import dao.DeviceTagDao
import dao.RestShellDeviceDao

/**
 * Represents the app's database
 */
abstract class DTPDatabase : RoomDatabase() {

    /**
     * Room generates these DAO implementations.
     */
    abstract fun getRestShellDeviceDao(): RestShellDeviceDao
    abstract fun getDeviceTagDao(): DeviceTagDao


    companion object {

        /**
         * Volatile makes an instance written under the lock visible to threads reading outside it.
         */
        @Volatile
        private var INSTANCE: DTPDatabase? = null

        fun getDatabase(context: Context) : DTPDatabase {
            return INSTANCE ?: synchronized(this) {
                // The application context keeps the database from holding an Activity.
                val instance = Room.databaseBuilder(
                    context.applicationContext,
                    DTPDatabase::class.java,
                    "BradatiaShell"
                ).build()
                INSTANCE = instance
                instance
            }
        }

    }

}
