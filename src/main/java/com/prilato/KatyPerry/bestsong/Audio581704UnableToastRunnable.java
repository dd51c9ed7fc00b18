package com.prilato.KatyPerry.bestsong;

import android.widget.Toast;

final class Audio581704UnableToastRunnable
  implements Runnable
{
  final Audio581704 activity;
  
  Audio581704UnableToastRunnable(Audio581704 audio581704)
  {
    this.activity = audio581704;
  }
  
  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    // Duration 1 is Toast.LENGTH_LONG.
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
  }
}
