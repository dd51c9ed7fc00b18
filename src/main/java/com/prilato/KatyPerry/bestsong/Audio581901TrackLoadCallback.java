package com.prilato.KatyPerry.bestsong;

final class Audio581901TrackLoadCallback implements RemoteTrackTask.LoadCallback {

	/**
	 * The activity that requested the track info.
	 */
	final Audio581901 activity;

	/**
	 * The track the info is requested for.
	 */
	final AudioItem item;

	Audio581901TrackLoadCallback(Audio581901 audio581901, AudioItem audioitem) {
		activity = audio581901;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(ListenerStats listenerstats) {
		activity.showTrackInfo(item, listenerstats);
	}

	@Override
	public final void onError(String errorMessage, int errorCode) {
		// Only codes -3 and -1 store the message on the activity. Any other code is ignored.
		if (errorCode == -3 || errorCode == -1) {
			activity.lastBadHtml = errorMessage;
		}
	}
}
