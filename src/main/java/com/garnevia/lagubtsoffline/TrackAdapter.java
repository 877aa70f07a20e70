/*
 * Binds a Playlist to RecyclerView rows. Each holder gets its click and context-menu listeners
 * once, in onCreateViewHolder, and reads its index only when the event fires, so a recycled holder
 * reports the row it shows now. Rows are re-styled on every bind because holders are reused.
 */
package com.garnevia.lagubtsoffline;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Rows of the playlist: each track's title and description, the current track on the
 * current_track colour with a bold title. A tap goes to the ItemClickListener and a long press
 * builds the row's context menu through the ContextMenuListener, both with the row's index.
 */
public class TrackAdapter extends RecyclerView.Adapter<TrackAdapter.ViewHolder> {

    public interface ItemClickListener {
        void onTrackClick(int trackIndex);
    }

    public interface ContextMenuListener {
        void onCreatePlaylistContextMenu(ContextMenu menu, int trackIndex);
    }

    /**
     * setPlaylist also redraws every row. With null, getItemCount gives 0, so no row is bound.
     */
    public Playlist playlist;
    private final Context context;
    private final ItemClickListener itemClickListener;
    private final ContextMenuListener contextMenuListener;

    public TrackAdapter(Context context, ItemClickListener itemClickListener,
                        ContextMenuListener contextMenuListener, Playlist playlist) {
        this.context = context;
        this.itemClickListener = itemClickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Every row is redrawn, since the new playlist may differ anywhere.
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The view is not attached to parent here because RecyclerView adds it itself.
        final ViewHolder holder = new ViewHolder(LayoutInflater.from(context).inflate(R.layout.audio_track_row, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                itemClickListener.onTrackClick(holder.getAdapterPosition());
            }
        });
        // Also makes the row long-clickable, so a long press opens its context menu.
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
                contextMenuListener.onCreatePlaylistContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        // A null item leaves both texts empty rather than showing another row's text.
        holder.title.setText(item != null ? item.title : null);
        holder.description.setText(item != null ? item.description : null);
        boolean current = playlist.isCurrentIndex(position);
        // The style is set for both cases: a reused holder may still be bold from the current
        // track it showed before.
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        // When the theme lacks selectableItemBackground, resolveResourceId gives 0, and
        // setBackgroundResource(0) clears the background.
        holder.itemView.setBackgroundResource(current ? R.color.current_track
                : ThemeUtils.resolveResourceId(context, android.R.attr.selectableItemBackground));
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;

        ViewHolder(View itemView) {
            super(itemView);
            // The views are looked up once per holder, not on each bind.
            title = (TextView) itemView.findViewById(R.id.track_row_title);
            description = (TextView) itemView.findViewById(R.id.track_row_description);
        }
    }
}
