/*
 * Binds each playlist item to a row showing its title. While playback is not stopped, the current
 * track's row also shows a mark: a pause mark when paused and a play mark otherwise. Each
 * ViewHolder remembers the position it was last bound to and passes it to the click or
 * context-menu listener. setPlaylist replaces the data and redraws every row.
 */
package com.brabevio.Hi4MusicStudio;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Shows a playlist's tracks as rows: the title, and a play or pause mark on the current track.
 * A tap plays the row's track, a long press opens its context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    public interface OnItemClickListener {
        void onItemClick(int index);
    }

    public interface OnItemContextMenuListener {
        void onCreateItemContextMenu(ContextMenu contextMenu, int item);
    }

    private final LayoutInflater inflater;
    private final OnItemClickListener clickListener;
    private final OnItemContextMenuListener contextMenuListener;
    /**
     * May be null; getItemCount then reports no rows, so onBindViewHolder is never reached with a
     * null playlist.
     */
    Playlist playlist;

    public PlaylistAdapter(Context context, OnItemClickListener clickListener,
                           OnItemContextMenuListener contextMenuListener, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // All rows are redrawn, since the new playlist may differ in size and in current track.
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(inflater.inflate(R.layout.audio_playlist_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // get returns null past the end, which shows as an empty title.
        AudioItem item = playlist.get(position);
        holder.position = position;
        holder.title.setText((item != null) ? item.title : "");
        // playerState is read from the playlist, so a state change shows only after the rows are
        // bound again.
        if (playlist.isCurrent(position) && (playlist.playerState != AudioService.PlaybackState.Stopped)) {
            holder.state.setImageResource(playlist.playerState == AudioService.PlaybackState.Paused
                    ? R.drawable.ic_pause : R.drawable.ic_play);
            holder.state.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the mark's space in the row.
            holder.state.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public int getItemCount() {
        return (playlist != null) ? playlist.size() : 0;
    }

    class ViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {

        final TextView title;
        final ImageView state;
        /**
         * Set on every bind, since recycled holders move between positions.
         */
        int position;

        ViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.item_title);
            state = (ImageView) itemView.findViewById(R.id.item_state);
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            clickListener.onItemClick(position);
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            contextMenuListener.onCreateItemContextMenu(menu, position);
        }
    }
}
