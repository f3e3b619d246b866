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
  
  static void access$3300(Audioplayer_1584244851_65974c99aa paramActivity, AudioItem paramAudioItem, ResolvedTrack paramResolvedTrack)
  {
    paramActivity.readTrackInfo(paramResolvedTrack, new Audioplayer_1584244851_65974c99aa$19(paramActivity),
        new Audioplayer_1584244851_65974c99aa$18(paramActivity, paramAudioItem),
        new Audioplayer_1584244851_65974c99aa$17(paramActivity, paramAudioItem));
  }
  
  static void access$5100(Audioplayer_1584244851_65974c99aa paramActivity)
  {
    paramActivity.showMessage(paramActivity.lastErrorMessage);
    paramActivity.lastErrorMessage = null;
  }
  
  static void access$5300(Audioplayer_1584244851_65974c99aa paramActivity)
  {
    paramActivity.dismissDialog();
  }
  
  static void access$5500(Audioplayer_1584244851_65974c99aa paramActivity)
  {
    paramActivity.getTrackInfoFinished();
  }
  
  @Override
  Intent createLoadIntent(String paramString)
  {
    return Audioplayer_1584244851_65974c99aa_PlaylistManager.buildLoadIntent(this, paramString);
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
  void setCurrentPlaylist(Playlist paramPlaylist)
  {
    Audioplayer_1584244851_65974c99aa_PlaylistManager.setCurrentPlaylist(paramPlaylist);
  }
  
  @Override
  TrackResolver.ResultCallback createResolveCallback(AudioItem paramAudioItem)
  {
    this.lastErrorMessage = null;
    return new Audioplayer_1584244851_65974c99aa$16(this, paramAudioItem);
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
