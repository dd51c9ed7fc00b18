/*
 * Fills the Audio581704 screen's track fields once track info has loaded, and swaps the wait
 * dialog for the track info dialog. Title and description always come from the item captured at
 * construction, while artist, album and year come from the TrackInfo. The shoutcast field is
 * always blanked.
 */
package com.prilato.KatyPerry.bestsong;

final class Audio581704TrackInfoListener
  implements TrackInfoListener
{
  final Audio581704 activity;
  final AudioItem item;
  
  Audio581704TrackInfoListener(Audio581704 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfoLoaded(TrackInfo trackInfo)
  {
    // The progress dialog is removed before the track info dialog is shown, so both are never up
    // at once.
    this.activity.removeDialog(Audio581704.DIALOG_PROGRESS_PLEASE_WAIT);
    Audio581704.resetTrackViews(this.activity);
    // The title is taken from the item even when a TrackInfo is present.
    this.activity.trackTitle = this.item.title;
    // A null result blanks artist, album and year, so values from a previously shown item do not
    // linger.
    if (trackInfo != null)
    {
      this.activity.trackArtist = trackInfo.artist;
      this.activity.trackAlbum = trackInfo.album;
      this.activity.trackYear = trackInfo.year;
    }
    else
    {
      this.activity.trackArtist = "";
      this.activity.trackAlbum = "";
      this.activity.trackYear = "";
    }
    // Cleared whether or not a TrackInfo arrived.
    this.activity.trackShoutcast = "";
    this.activity.trackDescription = this.item.description;
    // The views are refreshed only after every field is assigned, and the flag is set before the
    // dialog is prepared and shown.
    Audio581704.updateTrackViews(this.activity);
    this.activity.showingTrackInfo = true;
    Audio581704.prepareTrackInfoDialog(this.activity);
    this.activity.showDialog(Audio581704.DIALOG_TRACK_INFO);
  }
}
