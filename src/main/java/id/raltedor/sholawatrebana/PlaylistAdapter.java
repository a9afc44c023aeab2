/*
 * The RecyclerView asks getItemCount and onBindViewHolder for rows. Each row's TrackHolder passes
 * taps and context-menu creation to the two listeners, along with the row's adapter position. The
 * adapter reads the shared playlist directly, so after the playlist or its current track changes,
 * the owner must call setPlaylist or a notify method to redraw.
 */
package id.raltedor.sholawatrebana;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * One row per track of the playlist, showing its title; the current track's row is highlighted.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackHolder> {
	interface ItemClickListener {
		void onItemClick(int position);
	}

	interface ContextMenuListener {
		void onCreateItemContextMenu(ContextMenu menu, int position);
	}

	private final Context				context;
	private final ItemClickListener		clickListener;
	private final ContextMenuListener	menuListener;
	Playlist							playlist;

	PlaylistAdapter(final Context context, final ItemClickListener clickListener, final ContextMenuListener menuListener,
			final Playlist playlist) {
		this.context = context;
		this.clickListener = clickListener;
		this.menuListener = menuListener;
		this.playlist = playlist;
	}

	void setPlaylist(final Playlist playlist) {
		this.playlist = playlist;
		this.notifyDataSetChanged();
	}

	@Override
	public int getItemCount() {
		// With no playlist the list shows no rows, so onBindViewHolder is never reached with a
		// null playlist.
		return (this.playlist != null) ? this.playlist.getCount() : 0;
	}

	@Override
	public TrackHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
		return new TrackHolder(LayoutInflater.from(this.context).inflate(R.layout.audio_list_item, parent, false));
	}

	@Override
	public void onBindViewHolder(final TrackHolder holder, final int position) {
		final AudioItem item = this.playlist.getItem(position);
		holder.titleView.setText(item.title);
		// A colour of 0 is transparent, which clears a highlight left on a recycled row.
		holder.itemView.setBackgroundColor(this.playlist.isCurrentIndex(position)
				? ContextCompat.getColor(this.context, R.color.current_track) : 0);
	}

	/**
	 * A tap reports the row to the click listener; a long press opens the context menu.
	 */
	final class TrackHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
			View.OnCreateContextMenuListener {
		final TextView	titleView;

		TrackHolder(final View view) {
			super(view);
			this.titleView = (TextView) view.findViewById(R.id.item_title);
			view.setOnClickListener(this);
			view.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(final View view) {
			// getAdapterPosition is RecyclerView.NO_POSITION, -1, while the row is being removed
			// or rebound, so listeners can receive -1.
			PlaylistAdapter.this.clickListener.onItemClick(this.getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(final ContextMenu menu, final View view, final ContextMenu.ContextMenuInfo info) {
			PlaylistAdapter.this.menuListener.onCreateItemContextMenu(menu, this.getAdapterPosition());
		}
	}
}
