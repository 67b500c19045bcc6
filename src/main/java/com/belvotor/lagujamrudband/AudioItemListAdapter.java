/*
 * Shows a Playlist in a RecyclerView, one row per item with its title and description. The row at
 * the playlist's current index gets a leading mark and a bold title. Taps and long presses pass
 * the row's layout position to the two listeners, and setPlaylist swaps the list and redraws every
 * row.
 */
package com.belvotor.lagujamrudband;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a playlist. The current track is marked; a tap selects a track and a long press opens
 * its context menu.
 */
public class AudioItemListAdapter extends RecyclerView.Adapter<AudioItemListAdapter.ViewHolder> {
    static final String CURRENT_MARK = "\u25B6 ";

    public interface OnTrackSelectedListener {
        void onTrackSelected(int listIndex);
    }

    public interface OnTrackContextMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int layoutPosition);
    }

    private final LayoutInflater inflater;
    private final OnTrackSelectedListener selectedListener;
    private final OnTrackContextMenuListener contextMenuListener;
    private Playlist playlist;

    public AudioItemListAdapter(Context context, OnTrackSelectedListener selectedListener,
                                OnTrackContextMenuListener contextMenuListener, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.selectedListener = selectedListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Redraws all rows, since any item or the current index may differ.
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        // A null playlist gives no rows, so onBindViewHolder never runs without a playlist.
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(inflater.inflate(R.layout.audio_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = getItem(position);
        // The mark follows the current index only when rows are bound again, so a change of
        // current track shows after a notify call.
        boolean current = playlist.isCurrentIndex(position);
        holder.title.setText(current ? CURRENT_MARK + item.title : item.title);
        // The typeface is set in both cases because recycled rows keep the style of the track they
        // showed before.
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        holder.description.setText(item.description);
    }

    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;

        ViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.item_title);
            description = itemView.findViewById(R.id.item_description);
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getLayoutPosition gives the row as it is shown now, which can differ from the
            // adapter position while changes are pending.
            selectedListener.onTrackSelected(getLayoutPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            contextMenuListener.onCreateTrackContextMenu(menu, getLayoutPosition());
        }
    }
}
