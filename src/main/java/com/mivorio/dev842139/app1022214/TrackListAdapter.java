/*
 * Binds a Playlist to RecyclerView rows inflated from the layout the caller gives. Each holder
 * forwards taps and context-menu creation to the two listeners as adapter positions, which are the
 * playlist indices. getItem and getItemCount treat a missing playlist as empty. setPlaylist swaps
 * the list and redraws every row, and each bind recomputes the current-track highlight.
 */
package com.mivorio.dev842139.app1022214;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Lists a playlist, one row per track with its title and description. The row position is the
 * playlist index, and the playlist's current track is shown activated with a bold title.
 */
public class TrackListAdapter extends RecyclerView.Adapter<TrackListAdapter.TrackViewHolder>
{
	public interface OnTrackClickListener
	{
		void onTrackSelected(int position);
	}

	public interface OnTrackContextMenuListener
	{
		void onCreateTrackContextMenu(ContextMenu menu, int position);
	}

	class TrackViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener
	{
		final TextView title;
		final TextView description;

		TrackViewHolder(View view)
		{
			super(view);
			// Both views are looked up once per holder and then reused on every bind.
			title = view.findViewById(com.mivorio.dev842139.app1022214.R.id.row_title);
			description = view.findViewById(com.mivorio.dev842139.app1022214.R.id.row_description);
			view.setOnClickListener(this);
			// A long press opens the row's context menu; its items reach the activity's
			// onContextItemSelected.
			view.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View view)
		{
			// getAdapterPosition is -1 for a row that is being removed; the listener ignores it.
			clickListener.onTrackSelected(getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
		{
			// The position is read when the menu opens, so it names the row's place at that moment
			// even if rows above it have moved.
			contextMenuListener.onCreateTrackContextMenu(menu, getAdapterPosition());
		}
	}

	private final LayoutInflater inflater;
	private final OnTrackClickListener clickListener;
	private final OnTrackContextMenuListener contextMenuListener;
	private final int layoutResId;
	private Playlist playlist;

	public TrackListAdapter(Context context, OnTrackClickListener clickListener, OnTrackContextMenuListener contextMenuListener,
			Playlist playlist, int layoutResId)
	{
		inflater = LayoutInflater.from(context);
		this.clickListener = clickListener;
		this.contextMenuListener = contextMenuListener;
		this.playlist = playlist;
		this.layoutResId = layoutResId;
	}

	public void setPlaylist(Playlist playlist)
	{
		this.playlist = playlist;
		// A new playlist can differ in size and order, so every row is rebound rather than a
		// range.
		notifyDataSetChanged();
	}

	/**
	 * The track at a playlist index, or null without a playlist.
	 */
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
	public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		// attachToRoot is false because RecyclerView adds the row itself. The parent is still
		// passed so that the row's layout params are read.
		return new TrackViewHolder(inflater.inflate(layoutResId, parent, false));
	}

	@Override
	public void onBindViewHolder(TrackViewHolder holder, int position)
	{
		AudioItem track = getItem(position);
		// Rows are bound only for positions below getItemCount, which is 0 without a playlist, so
		// playlist is not null here.
		boolean current = playlist.getCurrentIndex() == position;
		holder.title.setText(track != null ? track.title : null);
		// The typeface and the activated state are set in both cases, because a recycled holder
		// may still carry the previous current row's style.
		holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
		holder.description.setText(track != null ? track.description : null);
		holder.itemView.setActivated(current);
	}
}
