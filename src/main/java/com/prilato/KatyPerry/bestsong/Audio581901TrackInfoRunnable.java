package com.prilato.KatyPerry.bestsong;

final class Audio581901TrackInfoRunnable implements Runnable {

	/**
	 * The activity that requested the track info.
	 */
	final Audio581901 activity;

	/**
	 * The track the info is requested for.
	 */
	final AudioItem item;

	Audio581901TrackInfoRunnable(
		Audio581901 audio581901,
		AudioItem audioitem
	) {
		activity = audio581901;
		item = audioitem;
	}

	@Override
	public final void run() {
		// Shows dialog 2 with only the item's own title and description. Unlike the listener, it
		// prepares the dialog before the fields are set.
		activity.removeDialog(3);
		activity.clearTrackInfoRequest();
		activity.prepareTrackInfoDialog();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.applyTrackInfo();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
