/*
 * Closes the wait dialog and tells the user, with a long toast, that the track info could not be
 * got.
 */
package com.prilato.KatyPerry.bestsong;

import android.widget.Toast;

final class Audio581704UnableToastRunnable
  implements Runnable
{
  final Audio581704 activity;
  
  Audio581704UnableToastRunnable(Audio581704 activity)
  {
    this.activity = activity;
  }
  
  @Override
  public final void run()
  {
    this.activity.removeDialog(Audio581704.DIALOG_PROGRESS_PLEASE_WAIT);
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
