package com.prilato.KatyPerry.bestsong;

final class Audio581704TrackInfoRunnable
  implements Runnable
{
  final Audio581704 activity;
  final AudioItem item;
  
  Audio581704TrackInfoRunnable(Audio581704 audio581704, AudioItem FaveItem)
  {
    this.activity = audio581704;
    this.item = FaveItem;
  }
  
  @Override
  public final void run()
  {
    // Dialog 3 is removed before dialog 2 is shown.
    this.activity.removeDialog(3);
    Audio581704.resetTrackViews(this.activity);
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
    this.activity.showDialog(2);
  }
}
