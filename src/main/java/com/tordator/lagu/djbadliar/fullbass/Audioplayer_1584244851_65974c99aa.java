package com.tordator.lagu.djbadliar.fullbass;

import android.app.Dialog;
import android.app.Service;
import android.content.Intent;

/**
 * A player screen whose track info shows the year and the track's description.
 */
public class Audioplayer_1584244851_65974c99aa extends TrackListActivity
{
  String lastErrorMessage;
  String trackInfoTitle;
  String trackInfoArtist;
  String trackInfoAlbum;
  String trackInfoYear;
  String trackInfoComment;
  String trackInfoDescription;
  boolean trackInfoReady;
  
  /**
   * No track shows the failure, a track with no file the details without its info, and a file
   * the details with the info read from it.
   */
  void onTrackFileResolved(AudioItem item, ResolvedTrack track)
  {
    readTrackInfo(track, new Audioplayer_1584244851_65974c99aa_TrackInfoFailedRunnable(this),
        new Audioplayer_1584244851_65974c99aa_TrackInfoReadyRunnable(this, item),
        new Audioplayer_1584244851_65974c99aa_TrackInfoLoadedCallback(this, item));
  }
  
  /**
   * Shows the message that the resolver kept, then forgets it.
   */
  void makeToast()
  {
    showMessage(this.lastErrorMessage);
    this.lastErrorMessage = null;
  }
  
  @Override
  Intent createLoadIntent(String filename)
  {
    return Audioplayer_1584244851_65974c99aa_PlaylistManager.buildLoadIntent(this, filename);
  }
  
  @Override
  String getActionPrefix()
  {
    return Audioplayer_1584244851_65974c99aa_PlaylistManager.getActionPrefix();
  }
  
  @Override
  Class<? extends Service> getManagerClass()
  {
    return Audioplayer_1584244851_65974c99aa_PlaylistManager.class;
  }
  
  @Override
  Playlist getCurrentPlaylist()
  {
    return Audioplayer_1584244851_65974c99aa_PlaylistManager.getCurrentPlaylist();
  }
  
  @Override
  void setCurrentPlaylist(Playlist playlist)
  {
    Audioplayer_1584244851_65974c99aa_PlaylistManager.setCurrentPlaylist(playlist);
  }
  
  @Override
  TrackResolver.ResultCallback createResolveCallback(AudioItem item)
  {
    this.lastErrorMessage = null;
    return new Audioplayer_1584244851_65974c99aa_ResolveTrackCallback(this, item);
  }
  
  @Override
  Dialog onCreateTrackInfoDialog()
  {
    if (!this.trackInfoReady) {
      return null;
    }
    return trackInfoDialog(this.trackInfoTitle, () -> this.trackInfoReady = false,
        new int[] { R.string.track_artist, R.string.track_album, R.string.track_year,
            R.string.track_comment, R.string.track_description },
        this.trackInfoArtist, this.trackInfoAlbum, this.trackInfoYear, this.trackInfoComment, this.trackInfoDescription);
  }
}
