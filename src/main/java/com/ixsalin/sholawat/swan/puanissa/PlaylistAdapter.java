/*
 * Binds a RecyclerView's rows to a Playlist that the adapter holds by reference and reads at each
 * bind, so a change of current track shows only once rows are rebound. Each TrackHolder handles
 * its own row's taps and context menus and hands the holder's adapter position to the listeners;
 * positions equal Playlist indexes.
 */
package com.ixsalin.sholawat.swan.puanissa;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a Playlist's tracks in a screen's row layout, the current track's row activated. A tap on
 * a row selects its track; a long press builds the row's context menu through the TrackMenuListener.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackHolder> {

    public interface TrackSelectListener {
        void onTrackSelected(int position);
    }

    public interface TrackMenuListener {
        void onCreateTrackMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final TrackSelectListener selectListener;
    private final TrackMenuListener menuListener;
    private final int rowLayoutRes;
    /**
     * May be null, which shows no rows.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, TrackSelectListener selectListener, TrackMenuListener menuListener,
                           Playlist playlist, int rowLayoutRes) {
        inflater = LayoutInflater.from(context);
        this.selectListener = selectListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Rebinds every row, so each row's activated state is recomputed from the list's current
        // index.
        notifyDataSetChanged();
    }

    /** The AudioItem at a position. */
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        // With no playlist there are no rows, so onBindViewHolder is never called with a null
        // playlist and needs no check.
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Not attached here: the RecyclerView adds the row itself, while the parent still supplies
        // the layout params of the row's root.
        return new TrackHolder(inflater.inflate(rowLayoutRes, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        // A row with no description collapses to its title.
        holder.description.setVisibility(TextUtils.isEmpty(item.description) ? View.GONE : View.VISIBLE);
        // When no track is current (index -1), no row is activated.
        holder.itemView.setActivated(playlist.isCurrentIndex(position));
    }

    class TrackHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title, description;

        TrackHolder(View row) {
            super(row);
            // The rowLayoutRes layout must hold both ids, since binding sets text on these views
            // unchecked.
            title = row.findViewById(R.id.row_title);
            description = row.findViewById(R.id.row_description);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // NO_POSITION while the row is removed or the data changed before the next layout;
            // then the tap is ignored.
            if (getAdapterPosition() != RecyclerView.NO_POSITION)
                selectListener.onTrackSelected(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            if (getAdapterPosition() != RecyclerView.NO_POSITION)
                menuListener.onCreateTrackMenu(menu, getAdapterPosition());
        }
    }
}
