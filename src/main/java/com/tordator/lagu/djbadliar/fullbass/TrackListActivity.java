package com.tordator.lagu.djbadliar.fullbass;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.widget.Toast;

import java.io.IOException;

/**
 * A player screen: the current playlist's tracks in a grid, loaded through the screen's own
 * playlist manager, or expanded from the bundled playlist and saved when there is no playlist
 * file. Picking a track shows dialog 3 while its info is got, then dialog 2 with the info.
 */
abstract class TrackListActivity extends Activity {
    static final String PLAYLIST_FILENAME = "playlist";

    private TrackListAdapter adapter;
    /**
     * The track whose info is being got, until the request is over.
     */
    private AudioItem trackInfoItem;

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            if ((getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED").equals(intent.getAction())) {
                expandBundledPlaylist();
            } else {
                adapter.setItems(getCurrentPlaylist().items);
            }
        }
    };

    abstract Intent createLoadIntent(String filename);

    abstract String getActionPrefix();

    abstract Class<? extends Service> getManagerClass();

    abstract Playlist getCurrentPlaylist();

    abstract void setCurrentPlaylist(Playlist playlist);

    /**
     * The screen's resolver callback for the picked track.
     */
    abstract TrackResolver.ResultCallback createResolveCallback(AudioItem item);

    /**
     * Dialog 2 with the track info, or null when there is none to show.
     */
    abstract Dialog onCreateTrackInfoDialog();

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final RecyclerView list = new RecyclerView(this);
        list.setLayoutManager(new ColumnGridLayoutManager(this, 1));
        adapter = new TrackListAdapter(this::getTrackInfo);
        list.setAdapter(adapter);
        setContentView(list);

        final IntentFilter filter = new IntentFilter();
        filter.addAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
        filter.addAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        startService(createLoadIntent(PLAYLIST_FILENAME));
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        super.onDestroy();
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        if (id == 2) {
            return onCreateTrackInfoDialog();
        }
        if (id == 3) {
            final ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.getting_track_info,
                    trackInfoItem != null ? trackInfoItem.title : ""));
            return dialog;
        }
        return super.onCreateDialog(id);
    }

    /**
     * Drops dialog 2, so that it is built again with the next track's info.
     */
    void dismissDialog() {
        removeDialog(2);
    }

    /**
     * The track info request is over; a later one may start at any time.
     */
    void getTrackInfoFinished() {
        trackInfoItem = null;
    }

    /**
     * Shows the message that the resolver kept, if there is one.
     */
    final void showMessage(final String message) {
        if (message != null) {
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Hands a resolved track on: no track to failed, no file to noFile, else the file's info,
     * read off the main thread, to loaded on it.
     */
    final void readTrackInfo(final ResolvedTrack track, final Runnable failed, final Runnable noFile,
                             final TrackInfoCallback loaded) {
        if (track == null) {
            runOnUiThread(failed);
        } else if (track.file == null) {
            runOnUiThread(noFile);
        } else {
            new Thread(() -> {
                try {
                    final TrackInfo info = TrackInfo.read(track.file);
                    runOnUiThread(() -> loaded.onTrackInfo(info));
                } catch (IOException | RuntimeException e) {
                    runOnUiThread(failed);
                }
            }).start();
        }
    }

    /**
     * Dialog 2: the title, then one line per label with its value.
     */
    final Dialog trackInfoDialog(final String title, final Runnable onDismiss, final int[] labels,
                                 final String... values) {
        final StringBuilder details = new StringBuilder();
        for (int i = 0; i < labels.length; i++) {
            details.append(i > 0 ? "\n" : "").append(getString(labels[i], values[i] != null ? values[i] : ""));
        }
        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(details)
                .setPositiveButton(android.R.string.ok, null)
                .create();
        dialog.setOnDismissListener(shown -> onDismiss.run());
        return dialog;
    }

    private void getTrackInfo(final AudioItem item) {
        trackInfoItem = item;
        showDialog(3);
        TrackResolver.resolve(this, item, createResolveCallback(item));
    }

    private void expandBundledPlaylist() {
        final Playlist playlist = new Playlist();
        playlist.id = PLAYLIST_FILENAME;
        playlist.title = getString(R.string.app_name);
        setCurrentPlaylist(playlist);
        // The extras' names are the same for every playlist manager.
        startService(new Intent(getActionPrefix() + "action.EXPAND", null, this, getManagerClass())
                .putExtra(Audioplayer_1584201581_14f2534644_PlaylistManager.EXTRA_FILES_RES_ID, R.array.playlist_files)
                .putExtra(Audioplayer_1584201581_14f2534644_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.playlist_titles)
                .putExtra(Audioplayer_1584201581_14f2534644_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID,
                        R.array.playlist_descriptions)
                .putExtra(Audioplayer_1584201581_14f2534644_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID,
                        R.array.playlist_track_types)
                .putExtra(Audioplayer_1584201581_14f2534644_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true)
                .putExtra(Audioplayer_1584201581_14f2534644_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILENAME));
    }
}
