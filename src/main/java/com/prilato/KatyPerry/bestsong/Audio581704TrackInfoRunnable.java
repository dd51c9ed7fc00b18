/*
 * Shows the track info dialog for an item with no loaded track details: the wait dialog is
 * removed, only the item's title and description are filled in, and artist, album, year and
 * shoutcast are blanked.
 */
package com.prilato.KatyPerry.bestsong;

final class Audio581704TrackInfoRunnable
  implements Runnable
{
  final Audio581704 activity;
  final AudioItem item;
  
  Audio581704TrackInfoRunnable(Audio581704 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void run()
  {
    this.activity.removeDialog(Audio581704.DIALOG_PROGRESS_PLEASE_WAIT);
    Audio581704.resetTrackViews(this.activity);
    // Here the dialog is prepared before the fields are assigned, unlike in
    // Audio581704TrackInfoListener.
    Audio581704.prepareTrackInfoDialog(this.activity);
    this.activity.trackTitle = this.item.title;
    this.activity.trackArtist = "";
    this.activity.trackAlbum = "";
    this.activity.trackYear = "";
    this.activity.trackShoutcast = "";
    this.activity.trackDescription = this.item.description;
    // The fields are assigned before the views are updated, so the views show this item.
    Audio581704.updateTrackViews(this.activity);
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(Audio581704.DIALOG_TRACK_INFO);
  }
}
