/*
 * Dismisses the activity's please-wait dialog and shows a long toast saying the track info could
 * not be obtained.
 */
package com.prilato.KatyPerry.bestsong;

import android.widget.Toast;

final class Audio581901UnableToastRunnable implements Runnable {

	/**
	 * The activity that requested the track info.
	 */
	final Audio581901 activity;

	Audio581901UnableToastRunnable(Audio581901 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(Audio581901.DIALOG_PROGRESS_PLEASE_WAIT);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
