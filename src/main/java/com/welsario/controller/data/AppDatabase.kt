package com.welsario.controller.data

import androidx.room.Database
import androidx.room.RoomDatabase

/**
 * Base de datos Room de la aplicación: guarda los perfiles de configuración
 */
@Database(entities = [Profile::class], version = 1, exportSchema = false)
abstract class AppDatabase : RoomDatabase() {
    abstract fun profileDao(): ProfileDao
}
