/*
 * Everything shown is read live from the held Playlist: row count from size, titles from getItem
 * and highlighting from isCurrentIndex. The adapter keeps no copy of its own. Taps and context
 * menu requests go back to the two listeners with the row's position at the moment of the event.
 */
package com.prilato.KatyPerry.bestsong;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Lists the tracks of a playlist, one row per track showing its title; the current track's row is
 * bold and activated. A tap reports the row's position, a long press opens the row's context menu.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.RowHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ItemContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ItemContextMenuListener contextMenuListener;
    private final int rowLayoutRes;
    /**
     * Null means an empty list; setPlaylist may replace it at any time.
     */
    private Playlist playlist;

    /** rowLayoutRes: a row layout holding a TextView R.id.title. */
    public AudioListAdapter(Context context, ItemClickListener clickListener,
            ItemContextMenuListener contextMenuListener, Playlist playlist, int rowLayoutRes) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // A full refresh, as nothing says which rows changed.
        notifyDataSetChanged();
    }

    /** The track at position, or null when there is none. */
    public AudioItem getItem(int position) {
        // Only the null playlist is guarded; the position goes to the playlist unchecked.
        return playlist == null ? null : playlist.getItem(position);
    }

    @Override
    public int getItemCount() {
        return playlist == null ? 0 : playlist.size();
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false: RecyclerView adds the row itself, and the parent only supplies
        // layout params.
        return new RowHolder(inflater.inflate(rowLayoutRes, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = getItem(position);
        // playlist is used unchecked here; with a null playlist getItemCount is 0, so no row is
        // bound.
        boolean current = playlist.isCurrentIndex(position);
        // Text, typeface and activated state are all set on every bind, since a reused holder
        // still carries the last row's.
        holder.title.setText(item == null ? null : item.title);
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        holder.itemView.setActivated(current);
    }

    /** One row; its listeners report the holder's current adapter position. */
    class RowHolder extends RecyclerView.ViewHolder {
        final TextView title;

        RowHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.title);
            // getAdapterPosition gives NO_POSITION (-1) while the adapter is updating, and the
            // listener receives that value as is.
            itemView.setOnClickListener(v -> clickListener.onItemClick(getAdapterPosition()));
            // Setting this listener also makes the row long-clickable; the activity receives the
            // chosen item in onContextItemSelected.
            itemView.setOnCreateContextMenuListener((menu, v, menuInfo) ->
                    contextMenuListener.onCreateItemContextMenu(menu, getAdapterPosition()));
        }
    }
}
