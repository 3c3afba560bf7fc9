package com.welsario.controller.data

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import java.util.Date

/**
 * Entidad que representa un perfil de configuración
 */
@Entity(tableName = "profiles")
data class Profile(
    /** Identificador único del perfil */
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0,
    
    /** Nombre descriptivo del perfil */
    @ColumnInfo(name = "name")
    val name: String,
    
    /** Configuración en formato JSON */
    @ColumnInfo(name = "settings_json")
    val settingsJson: String,
    
    /** Fecha de creación del perfil */
    @ColumnInfo(name = "created_at")
    val createdAt: Long = Date().time,
    
    /** Fecha de última actualización */
    @ColumnInfo(name = "updated_at")
    val updatedAt: Long = Date().time,
    
    /** Indica si el perfil está activo */
    @ColumnInfo(name = "is_active")
    val isActive: Boolean = false
) {
    // Funciones para trabajar con settings
    fun getSettings() = SettingsData.fromJson(settingsJson) ?: SettingsData()
    
    /**
     * The id keeps its default of 0, so Room's autoGenerate gives the copy a new row on insert
     * instead of replacing the source. The copy starts inactive, so it never competes with the
     * active profile.
     */
    fun duplicate(newName: String): Profile {
        return Profile(
            name = newName,
            settingsJson = settingsJson,
            createdAt = Date().time,
            updatedAt = Date().time,
            isActive = false
        )
    }
    
    /**
     * Returns a new instance and keeps id and createdAt. Nothing is saved until the caller
     * persists the result.
     */
    fun updateSettings(settings: SettingsData): Profile {
        return copy(
            settingsJson = settings.toJson(),
            updatedAt = Date().time
        )
    }
    
    /**
     * Marca este perfil como activo
     */
    fun setActive(): Profile {
        // Only this instance changes; other stored profiles keep their flag.
        // ProfileDao.setActiveProfile clears the rest.
        return copy(
            isActive = true,
            updatedAt = Date().time
        )
    }
    
    /**
     * Marca este perfil como inactivo
     */
    fun setInactive(): Profile {
        return copy(
            isActive = false,
            updatedAt = Date().time
        )
    }
    
    companion object {
        /**
         * Crea un nuevo perfil con una configuración por defecto
         */
        fun createDefault(name: String = "Default"): Profile {
            return create(name = name, settings = SettingsData(), isActive = false)
        }
        
        fun create(
            name: String,
            settings: SettingsData,
            isActive: Boolean = false
        ): Profile {
            // One timestamp is read once, so createdAt equals updatedAt exactly. Two separate
            // Date() calls could differ by a millisecond.
            val time = Date().time
            return Profile(
                name = name,
                settingsJson = settings.toJson(),
                createdAt = time,
                updatedAt = time,
                isActive = isActive
            )
        }
    }
}
