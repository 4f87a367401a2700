/*
 * Binds a Playlist to a RecyclerView. getItemCount, getItem and onBindViewHolder all read the
 * playlist field, and setPlaylist swaps that list and redraws every row. Each row's listeners are
 * attached once, when its holder is created. They ask the holder for its position only when the
 * event fires, so a recycled or moved row reports where it is now. A null playlist gives an empty
 * list, not an error.
 */
package com.jaldeZo.ostnarutooffline;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a playlist screen, in playlist order, so a row position is the track index. Each row
 * shows the title and description; the current track's row also shows the player state. A tap
 * reports the position to the click listener; a long press opens the context menu that the long
 * click listener fills.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {
	public interface OnItemClickListener {
		/** The position may be RecyclerView.NO_POSITION (-1). */
		void onTrackClick(int position);
	}

	public interface OnItemLongClickListener {
		/** The position may be RecyclerView.NO_POSITION (-1). */
		void onCreateTrackContextMenu(ContextMenu contextMenu, int position);
	}

	/**
	 * Looks the three text views up once per inflated row, so binding does no view search. The row
	 * layout must contain all three ids, because every bind writes to each of them.
	 */
	static class ViewHolder extends RecyclerView.ViewHolder {
		final TextView title;
		final TextView description;
		final TextView state;

		ViewHolder(View itemView) {
			super(itemView);
			title = (TextView) itemView.findViewById(R.id.row_title);
			description = (TextView) itemView.findViewById(R.id.row_description);
			state = (TextView) itemView.findViewById(R.id.row_state);
		}
	}

	private final Context context;
	private final OnItemClickListener clickListener;
	private final OnItemLongClickListener longClickListener;
	private final int rowLayoutRes;
	private Playlist playlist;

	PlaylistAdapter(Context context, OnItemClickListener clickListener, OnItemLongClickListener longClickListener, Playlist playlist, int rowLayoutRes) {
		this.context = context;
		this.clickListener = clickListener;
		this.longClickListener = longClickListener;
		this.playlist = playlist;
		this.rowLayoutRes = rowLayoutRes;
	}

	/** Shows another list and redraws the rows. */
	void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	/** Null when there is no item at the position. */
	AudioItem getItem(int position) {
		return playlist != null ? playlist.getItem(position) : null;
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// attachToRoot is false because the RecyclerView adds the row itself; the parent is still
		// passed so its layout params apply to the row.
		final ViewHolder holder = new ViewHolder(LayoutInflater.from(context).inflate(rowLayoutRes, parent, false));
		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The position is read when the tap happens, not when the row is created, so a
				// reused holder reports its current row.
				clickListener.onTrackClick(holder.getAdapterPosition());
			}
		});
		holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			@Override
			public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
				longClickListener.onCreateTrackContextMenu(menu, holder.getAdapterPosition());
			}
		});
		return holder;
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {
		AudioItem item = getItem(position);
		holder.title.setText(item != null ? item.title : null);
		holder.description.setText(item != null ? item.description : null);
		// Only the row at the current index gets a mark. Every other row gets null, which also
		// clears a mark that a recycled holder still shows.
		String mark = playlist != null && position == playlist.getCurrentIndex() ? stateMark(playlist.playerState) : null;
		holder.state.setText(mark);
		// GONE rather than INVISIBLE, so rows without a mark take no space for it.
		holder.state.setVisibility(mark != null ? View.VISIBLE : View.GONE);
	}

	@Override
	public int getItemCount() {
		return playlist != null ? playlist.size() : 0;
	}

	private String stateMark(AudioService.PlaybackState state) {
		switch (state) {
			case Preparing:
				return context.getString(R.string.playlist_state_preparing);
			case Playing:
				return context.getString(R.string.playlist_state_playing);
			case Paused:
				return context.getString(R.string.playlist_state_paused);
			// Every state other than the three named ones, Stopped included, shows the stopped
			// text.
			default:
				return context.getString(R.string.playlist_state_stopped);
		}
	}
}
