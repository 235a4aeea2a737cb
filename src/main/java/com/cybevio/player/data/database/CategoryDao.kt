/*
 * Room DAO interface for categories; it declares no queries, and CybeVioDatabase hands it out.
 */
package com.cybevio.player.data.database

import androidx.room.Dao

@Dao
interface CategoryDao
