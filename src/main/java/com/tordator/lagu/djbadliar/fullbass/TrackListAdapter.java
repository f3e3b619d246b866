/*
 * Adapts a track list for a RecyclerView, drawing each track as a platform one-line row holding
 * its title and handing the tapped track to the listener. setItems swaps the whole list and
 * redraws every row.
 */
package com.tordator.lagu.djbadliar.fullbass;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Collections;
import java.util.List;

/**
 * Shows the titles of a playlist's tracks and tells which one was picked.
 */
final class TrackListAdapter extends RecyclerView.Adapter<TrackListAdapter.TrackHolder> {
    interface OnTrackPickedListener {
        void onTrackPicked(AudioItem item);
    }

    private final OnTrackPickedListener listener;
    /**
     * Starts empty, so getItemCount is 0 and nothing shows until a playlist is set.
     */
    private List<AudioItem> items = Collections.emptyList();

    TrackListAdapter(final OnTrackPickedListener listener) {
        this.listener = listener;
    }

    void setItems(final List<AudioItem> items) {
        // The list is held, not copied. Later changes by the caller show up only after another
        // notify.
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public TrackHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        return new TrackHolder(LayoutInflater.from(parent.getContext())
                .inflate(android.R.layout.simple_list_item_1, parent, false));
    }

    @Override
    public void onBindViewHolder(final TrackHolder holder, final int position) {
        final AudioItem item = items.get(position);
        holder.title.setText(item.title);
        // The item is captured at bind time, so a tap reports the track that the row was last
        // bound to.
        holder.itemView.setOnClickListener(view -> listener.onTrackPicked(item));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static final class TrackHolder extends RecyclerView.ViewHolder {
        final TextView title;

        TrackHolder(final View view) {
            super(view);
            // text1 is the TextView inside simple_list_item_1.
            title = view.findViewById(android.R.id.text1);
        }
    }
}
