package com.welsario.controller.data

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

/**
 * DAO para operaciones CRUD de perfiles
 */
@Dao
interface ProfileDao {
    
    /**
     * Obtiene todos los perfiles ordenados por fecha de actualización
     */
    @Query("SELECT * FROM profiles ORDER BY updated_at DESC")
    fun getAllProfiles(): Flow<List<Profile>>
    
    /**
     * Obtiene el perfil activo actualmente
     */
    @Query("SELECT * FROM profiles WHERE is_active = 1 LIMIT 1")
    suspend fun getActiveProfile(): Profile?
    
    /**
     * Obtiene el perfil activo como Flow para observar cambios
     */
    @Query("SELECT * FROM profiles WHERE is_active = 1 LIMIT 1")
    fun getActiveProfileFlow(): Flow<Profile?>
    
    /**
     * Busca un perfil por su ID
     */
    @Query("SELECT * FROM profiles WHERE id = :profileId")
    suspend fun getProfileById(profileId: Long): Profile?
    
    /**
     * Inserta un nuevo perfil
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertProfile(profile: Profile): Long
    
    /**
     * Actualiza un perfil existente
     */
    @Update
    suspend fun updateProfile(profile: Profile)
    
    /**
     * Elimina un perfil
     */
    @Delete
    suspend fun deleteProfile(profile: Profile)
    
    /**
     * Elimina todos los perfiles
     */
    @Query("DELETE FROM profiles")
    suspend fun deleteAllProfiles()
    
    /**
     * Desactiva todos los perfiles
     */
    @Query("UPDATE profiles SET is_active = 0")
    suspend fun deactivateAllProfiles()
    
    /**
     * Actualiza el estado activo de un perfil específico
     */
    @Query("UPDATE profiles SET is_active = :isActive, updated_at = :timestamp WHERE id = :profileId")
    suspend fun updateProfileActive(profileId: Long, isActive: Boolean, timestamp: Long = System.currentTimeMillis())
    
    /**
     * Cuenta el total de perfiles
     */
    @Query("SELECT COUNT(*) FROM profiles")
    suspend fun getProfileCount(): Int
    
    /**
     * Marca un perfil como activo y desactiva los demás
     */
    @Transaction
    suspend fun setActiveProfile(profileId: Long) {
        // Clearing must come first, since running it second would also clear the profile just
        // activated. Inside the transaction the interim state with no active profile is never
        // committed. An unknown profileId leaves every profile inactive.
        deactivateAllProfiles()
        // Only the target row gets a new updated_at. The rows cleared above keep theirs, so their
        // order in getAllProfiles does not change.
        updateProfileActive(profileId, true)
    }
}
