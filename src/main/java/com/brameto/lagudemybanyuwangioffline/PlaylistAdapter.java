/*
 * Shows a Playlist in a RecyclerView using the platform's one-line item layout, one row per track,
 * and passes taps and context-menu requests on as adapter positions. Rows read the playlist live:
 * getItemCount and onBindViewHolder ask it for the size, the titles and the current index. For
 * that reason, after the tracks or the current track change, setPlaylist must be called or the
 * adapter notified before rows redraw.
 */
package com.brameto.lagudemybanyuwangioffline;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * A row per track: its title, in bold on a tinted background for the current track.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder>
{
	public interface OnItemClickListener
	{
		void onItemClick(int position);
	}

	public interface OnItemContextMenuListener
	{
		void onCreateItemContextMenu(ContextMenu menu, int position);
	}

	static class ViewHolder extends RecyclerView.ViewHolder
	{
		final TextView titleView;

		ViewHolder(View itemView)
		{
			super(itemView);
			titleView = itemView.findViewById(android.R.id.text1);
		}
	}

	private final LayoutInflater inflater;
	private final OnItemClickListener clickListener;
	private final OnItemContextMenuListener contextMenuListener;
	private Playlist playlist;

	public PlaylistAdapter(Context context, OnItemClickListener clickListener,
			OnItemContextMenuListener contextMenuListener, Playlist playlist)
	{
		this.inflater = LayoutInflater.from(context);
		this.clickListener = clickListener;
		this.contextMenuListener = contextMenuListener;
		this.playlist = playlist;
	}

	public void setPlaylist(Playlist playlist)
	{
		this.playlist = playlist;
		// Rebinds every row, which also moves the current-track highlight.
		notifyDataSetChanged();
	}

	public AudioItem getItem(int position)
	{
		return playlist != null ? playlist.getItem(position) : null;
	}

	@Override
	public int getItemCount()
	{
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		// Listeners are attached once per holder, not on each bind. getAdapterPosition is read
		// when the event fires, so a recycled row reports its present position; this can be
		// RecyclerView.NO_POSITION while the list is changing.
		final ViewHolder holder = new ViewHolder(
				inflater.inflate(android.R.layout.simple_list_item_1, parent, false));
		holder.itemView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				clickListener.onItemClick(holder.getAdapterPosition());
			}
		});
		holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener()
		{
			@Override
			public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info)
			{
				contextMenuListener.onCreateItemContextMenu(menu, holder.getAdapterPosition());
			}
		});
		return holder;
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position)
	{
		AudioItem item = getItem(position);
		// Both the typeface and the background are set on every bind, because recycled holders
		// keep the look of the row they last showed; a background of 0 clears the tint.
		boolean current = playlist.getCurrentIndex() == position;
		holder.titleView.setText(item != null ? item.title : "");
		holder.titleView.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
		holder.itemView.setBackgroundColor(current ? 0x331565C0 : 0);
	}
}
