package com.renmelin.maneledemanele;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a station's track list: each shows a track's title and description, the current
 * track's row is marked activated, a tap goes to the ItemClickListener and a long press opens the
 * track's context menu through the ContextMenuListener.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder>
{
    public interface ItemClickListener
    {
        void onItemClick(int position);
    }

    public interface ContextMenuListener
    {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    private final int rowLayout;
    private Playlist playlist;

    /** rowLayout holds android.R.id.text1 for the title and, if it shows one, text2 for the description. */
    public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener, Playlist playlist, int rowLayout)
    {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist)
    {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /** The AudioItem at position, or null when there is none. */
    public Object getItem(int position)
    {
        // Returns null while no playlist is set or the position is out of range.
        return playlist == null ? null : playlist.getItem(position);
    }

    @Override
    public int getItemCount()
    {
        return playlist == null ? 0 : playlist.size();
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        return new RowHolder(inflater.inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position)
    {
        // getItemCount is 0 while the playlist is null, so binding only happens with a playlist
        // set and a position in range.
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        if (holder.description != null)
        {
            holder.description.setText(item.description);
            // A missing or empty description is hidden so the row shows no blank line.
            holder.description.setVisibility(item.description == null || item.description.length() == 0 ? View.GONE : View.VISIBLE);
        }
        // Set only when a row is bound, so a cursor move shows once the rows are notified of a
        // change.
        holder.itemView.setActivated(playlist.isCurrentIndex(position));
    }

    class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener
    {
        final TextView title;
        final TextView description;

        RowHolder(View row)
        {
            super(row);
            title = (TextView) row.findViewById(android.R.id.text1);
            // Null when the row layout has no text2; onBindViewHolder then sets only the title.
            description = (TextView) row.findViewById(android.R.id.text2);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view)
        {
            // getAdapterPosition is RecyclerView.NO_POSITION (-1) while the data is changing; the
            // listeners get it as is.
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
        {
            menuListener.onCreateItemContextMenu(menu, getAdapterPosition());
        }
    }
}
