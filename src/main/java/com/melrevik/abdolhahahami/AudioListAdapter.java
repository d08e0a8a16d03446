package com.melrevik.abdolhahahami;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Rows of a playlist screen, one per track, from the screen's row layout (row_icon, row_title,
 * row_description). The current track's row is activated, and its icon shows whether that track
 * is playing or paused. A tap goes to the click listener and a long press asks the context
 * listener for the row's context menu, both with the row's position.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.RowHolder> {

	public interface OnTrackClickListener {
		void onTrackSelected(int position);
	}
	
	public interface OnTrackContextListener {
		void onCreateTrackContextMenu(ContextMenu menu, int position);
	}
	
	static class RowHolder extends RecyclerView.ViewHolder {
		final TintableImageView icon;
		final TextView title;
		final TextView description;
		
		RowHolder(View row) {
			super(row);
			icon = (TintableImageView) row.findViewById(R.id.row_icon);
			title = (TextView) row.findViewById(R.id.row_title);
			description = (TextView) row.findViewById(R.id.row_description);
		}
	}
	
	private final LayoutInflater inflater;
	private final OnTrackClickListener clickListener;
	private final OnTrackContextListener contextListener;
	private final int rowLayoutRes;
	private Playlist playlist;
	
	public AudioListAdapter(Context context,
		OnTrackClickListener clickListener,
		OnTrackContextListener contextListener,
		Playlist playlist,
		int rowLayoutRes)
	{
		this.inflater = LayoutInflater.from(context);
		this.clickListener = clickListener;
		this.contextListener = contextListener;
		this.playlist = playlist;
		this.rowLayoutRes = rowLayoutRes;
	}
	
	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}
	
	/** The track at the position, or null when there is none. */
	public AudioItem getItem(int position) {
		return (playlist != null ? playlist.getItem(position) : null);
	}
	
	@Override
	public int getItemCount() {
		return (playlist != null ? playlist.size() : 0);
	}
	
	@Override
	public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		final RowHolder holder = new RowHolder(inflater.inflate(rowLayoutRes, parent, false));
		holder.itemView.setOnClickListener(new View.OnClickListener() {
			public final void onClick(View v) {
				if(clickListener != null) {
					clickListener.onTrackSelected(holder.getAdapterPosition());
				}
			}
		});
		holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			public final void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
				if(contextListener != null) {
					contextListener.onCreateTrackContextMenu(menu, holder.getAdapterPosition());
				}
			}
		});
		return holder;
	}
	
	@Override
	public void onBindViewHolder(RowHolder holder, int position) {
		AudioItem item = getItem(position);
		if(holder.title != null) {
			holder.title.setText(item != null ? item.title : "");
		}
		if(holder.description != null) {
			String description = (item != null ? item.description : null);
			holder.description.setText(description);
			holder.description.setVisibility(description != null && description.length() > 0 ? View.VISIBLE : View.GONE);
		}
		boolean current = playlist.isCurrentIndex(position);
		holder.itemView.setActivated(current);
		if(holder.icon != null) {
			// The current track shows what the player does with it; the other rows show a plain
			// track icon.
			int icon = R.drawable.ic_track;
			if(current && playlist.playerState == AudioService.PlaybackState.Playing) {
				icon = R.drawable.ic_play;
			} else if(current && playlist.playerState == AudioService.PlaybackState.Paused) {
				icon = R.drawable.ic_pause;
			}
			holder.icon.setImageResource(icon);
		}
	}
}
