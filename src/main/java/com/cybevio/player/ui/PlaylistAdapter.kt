/*
 * Feeds a RecyclerView whose first row is always an "add playlist" entry, followed by one row per
 * saved playlist. getItemViewType chooses the row kind from the position, onCreateViewHolder
 * inflates the matching layout, and onBindViewHolder wires touch clicks and Enter/D-pad-center
 * presses. The add row calls its callback directly. A playlist row opens a dialog whose buttons
 * route to the connect or remove callbacks. Because of the leading row, adapter positions run one
 * ahead of list indices, and updatePlaylists swaps the whole list and redraws every row.
 */
package com.cybevio.player.ui

import android.graphics.Color
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.cybevio.player.R
import com.cybevio.player.utils.AppLanguageManager
import com.cybevio.player.utils.SecurePreferencesManager

class PlaylistAdapter(
    private var playlists: List<SecurePreferencesManager.XtreamPlaylist>,
    private val onAddPlaylistClick: () -> Unit,
    private val onConnectClick: (SecurePreferencesManager.XtreamPlaylist) -> Unit,
    private val onRemoveClick: (SecurePreferencesManager.XtreamPlaylist) -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Only position 0 ever gets VIEW_TYPE_ADD_PLAYLIST; every later row uses VIEW_TYPE_PLAYLIST.
     */
    companion object {
        private const val VIEW_TYPE_PLAYLIST = 1
        private const val VIEW_TYPE_ADD_PLAYLIST = 0
    }

    /**
     * With two playlists the item count is 3: position 0 is the add row, and positions 1 and 2
     * show list indices 0 and 1.
     */
    override fun getItemViewType(position: Int): Int {
        return if (position == 0) VIEW_TYPE_ADD_PLAYLIST else VIEW_TYPE_PLAYLIST
    }

    class PlaylistViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val playlistName: TextView = view.findViewById(R.id.playlist_name)
        val playlistStatus: TextView = view.findViewById(R.id.playlist_status)
        val playlistType: TextView = view.findViewById(R.id.playlist_type)
    }

    class AddPlaylistViewHolder(view: View) : RecyclerView.ViewHolder(view)

    /**
     * Falls back to the username when the name is null or empty, so a playlist saved with name ""
     * is shown by its username.
     */
    private fun displayName(playlist: SecurePreferencesManager.XtreamPlaylist): String {
        val name = playlist.name
        return if (!name.isNullOrEmpty()) name else playlist.username
    }

    /**
     * The positive label reads "open dashboard" for the active playlist and "connect" otherwise,
     * but both call onConnectClick. Each callback gets the playlist captured when the row was
     * bound. AlertDialog dismisses itself after the positive and negative buttons run.
     */
    private fun showPlaylistDialog(context: android.content.Context, playlist: SecurePreferencesManager.XtreamPlaylist) {
        android.util.Log.d("PlaylistAdapter", "Showing dialog for playlist: ${playlist.username}")
        AlertDialog.Builder(context)
            .setTitle(displayName(playlist))
            .setMessage(AppLanguageManager.getString(R.string.l10n_choose_playlist_action))
            .setPositiveButton(
                AppLanguageManager.getString(
                    if (playlist.isActive) R.string.l10n_open_dashboard else R.string.l10n_connect_action
                )
            ) { _, _ ->
                android.util.Log.d("PlaylistAdapter", "Connect/Open clicked for: ${playlist.username}")
                onConnectClick(playlist)
            }
            .setNegativeButton(AppLanguageManager.getString(R.string.l10n_remove)) { _, _ ->
                android.util.Log.d("PlaylistAdapter", "Remove clicked for: ${playlist.username}")
                onRemoveClick(playlist)
            }
            .setNeutralButton(AppLanguageManager.getString(R.string.l10n_cancel)) { dialog, _ ->
                android.util.Log.d("PlaylistAdapter", "Cancel clicked")
                dialog.dismiss()
            }
            .show()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == VIEW_TYPE_ADD_PLAYLIST) {
            AddPlaylistViewHolder(
                LayoutInflater.from(parent.context).inflate(R.layout.item_add_playlist, parent, false)
            )
        } else {
            PlaylistViewHolder(
                LayoutInflater.from(parent.context).inflate(R.layout.item_playlist, parent, false)
            )
        }
    }

    /**
     * The holder type decides the branch, so the add row never indexes into playlists.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is AddPlaylistViewHolder) {
            holder.itemView.isFocusable = true
            holder.itemView.isFocusableInTouchMode = true
            holder.itemView.setOnClickListener { onAddPlaylistClick() }
            // Only ACTION_DOWN events act; the matching key-up returns false, so one press
            // triggers a single callback rather than two.
            holder.itemView.setOnKeyListener { _, keyCode, event ->
                if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
                
                when (keyCode) {
                    KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_DPAD_CENTER -> {
                        onAddPlaylistClick()
                        true
                    }
                    else -> false
                }
            }
        } else if (holder is PlaylistViewHolder) {
            // Subtracts one for the add row at position 0, so position 1 maps to playlists[0].
            val playlist = playlists[position - 1]
            holder.playlistName.text = displayName(playlist)
            // A null type yields false and gets the Xtream label; the comparison ignores case, so
            // "M3U" also counts as M3U.
            val isM3u = playlist.type?.equals("m3u", ignoreCase = true) == true
            holder.playlistType.text = AppLanguageManager.getString(
                if (isM3u) R.string.l10n_m3u_playlist else R.string.l10n_xtream_playlist
            )

            if (playlist.isActive) {
                holder.playlistStatus.text = AppLanguageManager.getString(R.string.l10n_account_connected)
                holder.playlistStatus.setTextColor(Color.parseColor("#2196F3"))
            } else {
                holder.playlistStatus.text = AppLanguageManager.getString(R.string.l10n_saved)
                holder.playlistStatus.setTextColor(Color.parseColor("#2196F3"))
            }
            
            // Focus and listeners are set again on every bind because holders are recycled. This
            // keeps D-pad navigation working and points the handlers at the playlist now shown.
            holder.itemView.isFocusable = true
            holder.itemView.isFocusableInTouchMode = true
            holder.itemView.setOnClickListener { 
                showPlaylistDialog(holder.itemView.context, playlist)
            }
            holder.itemView.setOnKeyListener { _, keyCode, event ->
                if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
                
                when (keyCode) {
                    KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_DPAD_CENTER -> {
                        showPlaylistDialog(holder.itemView.context, playlist)
                        true
                    }
                    else -> false
                }
            }
        }
    }

    /**
     * The extra row is the add entry, so an empty list still shows one item.
     */
    override fun getItemCount(): Int = playlists.size + 1
    
    /**
     * Replaces the list reference and rebinds every row with no diffing, which also renumbers the
     * offset positions.
     */
    fun updatePlaylists(newPlaylists: List<SecurePreferencesManager.XtreamPlaylist>) {
        android.util.Log.d("PlaylistAdapter", "Updating playlists: old count=${playlists.size}, new count=${newPlaylists.size}")
        playlists = newPlaylists
        notifyDataSetChanged()
        android.util.Log.d("PlaylistAdapter", "Adapter updated with ${playlists.size} playlists")
    }
}
