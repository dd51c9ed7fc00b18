package com.prilato.KatyPerry.bestsong;

import android.widget.Toast;

final class Audio581901UnableToastRunnable implements Runnable {

	/**
	 * The activity that requested the track info.
	 */
	final Audio581901 activity;

	Audio581901UnableToastRunnable(Audio581901 audio581901) {
		activity = audio581901;
	}

	@Override
	public final void run() {
		// Removes dialog 3, then reports the failure with a long toast.
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
