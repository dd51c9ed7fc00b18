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

	Audio581901TrackLoadCallback(Audio581901 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(ListenerStats listenerStats) {
		activity.showTrackInfo(item, listenerStats);
	}

	@Override
	public final void onError(String streamUri, int errorCode) {
		// Only codes -3 and -1 store the uri on the activity. Any other code is ignored.
		if (errorCode == -3 || errorCode == -1) {
			activity.lastBadHtml = streamUri;
		}
	}
}
