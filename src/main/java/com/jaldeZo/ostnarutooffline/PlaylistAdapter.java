package com.jaldeZo.ostnarutooffline;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.view.ViewGroup;

/** SKELETON: the rows of a playlist screen. */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {
	public interface OnItemClickListener {
		void onTrackClick(int position);
	}

	public interface OnItemLongClickListener {
		void onCreateTrackContextMenu(ContextMenu contextMenu, int position);
	}

	static class ViewHolder extends RecyclerView.ViewHolder {
		ViewHolder(View itemView) {
			super(itemView);
		}
	}

	PlaylistAdapter(Context context, OnItemClickListener clickListener, OnItemLongClickListener longClickListener, Playlist playlist, int rowLayoutRes) { }

	void setPlaylist(Playlist playlist) { throw new UnsupportedOperationException("TODO"); }
	AudioItem getItem(int position) { throw new UnsupportedOperationException("TODO"); }

	@Override public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) { throw new UnsupportedOperationException("TODO"); }
	@Override public void onBindViewHolder(ViewHolder holder, int position) { throw new UnsupportedOperationException("TODO"); }
	@Override public int getItemCount() { throw new UnsupportedOperationException("TODO"); }
}
