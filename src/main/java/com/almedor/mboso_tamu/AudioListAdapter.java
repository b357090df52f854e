/*
 * Binds a Playlist to RecyclerView rows and forwards taps and context-menu requests to the screen
 * through two listener interfaces. setPlaylist swaps the list and redraws all rows, and with no
 * playlist the list is empty. Context menu item ids carry the row position, so the selected group
 * id and item id together tell the screen which action applies to which track.
 */
package com.almedor.mboso_tamu;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The playlist's rows (title and description, the current track in bold and selected). A tap
 * plays the row; a long press opens its context menu: the screen's entries, then the download
 * and playback groups 11 to 19 with the row position as item id.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.RowHolder> {

    interface ItemClickListener {
        void onItemClick(int position);
    }

    interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener itemClickListener;
    private final ContextMenuListener contextMenuListener;
    private final int rowLayoutRes;
    private Playlist playlist;

    AudioListAdapter(Context context, ItemClickListener itemClickListener, ContextMenuListener contextMenuListener,
                     Playlist playlist, int rowLayoutRes) {
        inflater = LayoutInflater.from(context);
        this.itemClickListener = itemClickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // The whole list is redrawn, including the bold current row, since the adapter cannot tell
        // what changed between playlists.
        notifyDataSetChanged();
    }

    Object getItem(int position) {
        // Returns Object, so callers cast; null when no playlist is set. Row binding reads the
        // playlist directly.
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(inflater.inflate(rowLayoutRes, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        // Assumes a playlist is set, which holds because getItemCount is 0 without one.
        AudioItem item = playlist.getItem(position);
        boolean current = playlist.isCurrentIndex(position);
        holder.title.setText(item.title);
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        holder.description.setText(item.description);
        // Typeface and selected state are set on every bind, true or false, because row views are
        // recycled and would otherwise keep another row's look.
        holder.itemView.setSelected(current);
    }

    class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title, description;

        RowHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.row_title);
            description = (TextView) view.findViewById(R.id.row_description);
            view.setOnClickListener(this);
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition is NO_POSITION (-1) while a layout change is pending, and the
            // listener receives that value as is.
            itemClickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            int position = getAdapterPosition();
            // The screen's own entries are added first, so they appear above the download and
            // playback entries.
            contextMenuListener.onCreateItemContextMenu(menu, position);
            AudioItem item = (AudioItem) getItem(position);
            if (item == null) {
                return;
            }
            // Example: a FILE row at position 3 gets groups 11, 12, 13, 19, 14, 16, 17 and 18, all
            // with item id 3, while a STREAM or ASSET row gets only 14, 16, 17 and 18.
            if (item.isDownloadable() && !item.type.isLiveStream()) {
                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, position, 0, R.string.audio_context_menu_download);
                menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
            }
            menu.add(14, position, 0, R.string.audio_context_menu_play);
            menu.add(16, position, 0, R.string.audio_context_menu_pause);
            menu.add(17, position, 0, R.string.audio_context_menu_stop);
            menu.add(18, position, 0, R.string.audio_context_menu_reset_position);
        }
    }
}
