/*
 * Routes the outcome of a RemoteTrackTask load for one item: listener stats go with that item to
 * Audio581704.showTrackInfo, and a failing stream uri is kept in the activity's lastBadHtml.
 */
package com.prilato.KatyPerry.bestsong;

final class Audio581704TrackLoadCallback
  implements RemoteTrackTask.LoadCallback
{
  final Audio581704 activity;
  final AudioItem item;
  
  Audio581704TrackLoadCallback(Audio581704 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void onError(String streamUri, int errorCode)
  {
    // Only error codes -3 and -1 keep the stream's uri. All other codes are ignored.
    if ((errorCode == -3) || (errorCode == -1)) {
      // A later failure with these codes overwrites the earlier uri.
      this.activity.lastBadHtml = streamUri;
    }
  }
  
  @Override
  public final void onTrackInfo(ListenerStats listenerStats)
  {
    // The item captured at construction goes with the stats, not whatever item is current when the
    // callback runs.
    Audio581704.showTrackInfo(this.activity, this.item, listenerStats);
  }
}
