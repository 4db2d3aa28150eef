/*
 * Binds a Playlist to a RecyclerView. onCreateViewHolder inflates one row layout, and
 * onBindViewHolder fills a row's title, description and status marker and highlights the
 * playlist's current index. On the current row the status comes from the playlist's playerState.
 * On other rows it comes from the hosting Audio600804's cache service, but only when the context
 * is that activity and its cache is bound. Each ViewHolder forwards clicks and context menu
 * requests to the two callbacks with its adapter position. setPlaylist swaps the data and rebinds
 * every row.
 */
package com.bellaria.laguevietamala;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows one row per track of a playlist, with the current track marked.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder>
{
	public interface OnItemClickListener
	{
		void onItemClick(int position);
	}

	public interface ContextMenuCreator
	{
		void onCreateItemContextMenu(ContextMenu menu, int position);
	}

	/**
	 * Background of the current row; every other row gets 0, which is fully transparent.
	 */
	private static final int CURRENT_ROW_COLOR = 0xFFFFE082;

	/**
	 * Also read in status() to reach the activity's cache and to turn string resource ids into
	 * text.
	 */
	private final Context context;
	private final LayoutInflater inflater;
	private final OnItemClickListener clickListener;
	private final ContextMenuCreator menuCreator;
	/**
	 * Replaced by setPlaylist and may be null; getItemCount then reports 0, so no row is bound
	 * without a playlist.
	 */
	Playlist playlist;

	public PlaylistAdapter(Context context, OnItemClickListener clickListener, ContextMenuCreator menuCreator, Playlist playlist)
	{
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		this.clickListener = clickListener;
		this.menuCreator = menuCreator;
		this.playlist = playlist;
	}

	public void setPlaylist(Playlist playlist)
	{
		this.playlist = playlist;
		// The change carries no detail, so every row is rebound and the highlight can move.
		notifyDataSetChanged();
	}

	@Override
	public int getItemCount()
	{
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		// attachToRoot is false because the RecyclerView adds the row itself; the parent only
		// supplies layout params.
		return new ViewHolder(inflater.inflate(R.layout.audio_list_row, parent, false));
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position)
	{
		// A null item leaves the row's title and description empty.
		AudioItem item = playlist.getItem(position);
		holder.title.setText(item != null ? item.title : "");
		holder.description.setText(item != null ? item.description : "");
		holder.status.setText(status(position, item));
		// An empty marker hides the view so it takes no space in the row.
		holder.status.setVisibility(holder.status.length() > 0 ? View.VISIBLE : View.GONE);
		boolean current = playlist.isCurrentIndex(position);
		holder.itemView.setActivated(current);
		// Holders are recycled, so the background is always set, including 0 for rows that are not
		// current; otherwise a reused row would keep an old highlight.
		holder.itemView.setBackgroundColor(current ? CURRENT_ROW_COLOR : 0);
	}

	/**
	 * The row's marker: the player's state on the current row, else the state of the row's
	 * download while the screen has the cache service bound.
	 */
	private String status(int position, AudioItem item)
	{
		// 0 means no marker; any other value is a string resource id.
		int text = 0;
		if (playlist.isCurrentIndex(position))
		{
			// Any other player state leaves text at 0, so the current row shows no marker.
			if (playlist.playerState == AudioService.State.Playing)
				text = R.string.status_playing;
			else if (playlist.playerState == AudioService.State.Paused)
				text = R.string.status_paused;
			else if (playlist.playerState == AudioService.State.Stopped)
				text = R.string.status_stopped;
		}
		else if (item != null && context instanceof Audio600804 && ((Audio600804)context).cacheBound)
		{
			AudioCacheService cache = ((Audio600804)context).cacheService;
			CacheItem.Status cached = cache.getItem(item.url).status;
			// Queued and downloading are checked before isDownloaded, so an active download is
			// shown even when isDownloaded would also be true.
			if (cached == CacheItem.Status.QUEUED)
				text = R.string.status_queued;
			else if (cached == CacheItem.Status.DOWNLOADING)
				text = R.string.status_downloading;
			else if (cache.isDownloaded(item.url))
				text = R.string.status_downloaded;
		}
		// E.g. the current row while Paused gives the text of status_paused; a row matching no
		// case gives "".
		return text != 0 ? context.getString(text) : "";
	}

	/**
	 * Inner rather than static, so it reaches the adapter's two callbacks.
	 */
	class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener
	{
		final TextView title;
		final TextView description;
		final TextView status;

		ViewHolder(View itemView)
		{
			super(itemView);
			title = (TextView)itemView.findViewById(R.id.row_title);
			description = (TextView)itemView.findViewById(R.id.row_description);
			status = (TextView)itemView.findViewById(R.id.row_status);
			itemView.setOnClickListener(this);
			// A long press opens the row's context menu.
			itemView.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View v)
		{
			// getAdapterPosition can be RecyclerView.NO_POSITION (-1) while an adapter change is
			// pending; the value is passed on unchanged.
			clickListener.onItemClick(getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
		{
			menuCreator.onCreateItemContextMenu(menu, getAdapterPosition());
		}
	}
}
